/*
 * Lets the user replace one object with another as the parent of dependent objects, using two
 * picking steps. Step one accepts an IPointObject and step two a point filtered by notInArguments.
 * Once both are picked, enterState collects the descendants of the sheet root that list the first
 * object among their parents and shows them in a chooser dialog. For each chosen object it rewires
 * the matching parent slots to the second object inside the controller's transaction, adjusting
 * labels on the way. An empty candidate list, cancel, an empty choice or a SubstituteException
 * resets the controller.
 */
package rus.sketchpad.control.impl.controllers;

import app.UiUtils;
import app.undo.PropertyChange;
import app.undo.RemoveObjectsAction;
import app.undo.ReplaceParentChange;
import app.undo.Transaction2;
import richtext.RichText;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.ObjectChooserDialog;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.view.ErrorReporter;

public class SubstituteController extends AbstractFsmController {
  private static final Log log = LogFactory.getLog(SubstituteController.class);

  /**
   * The object picked here is read back as getArgument(0, 0), the object being replaced.
   */
  private final FilteredTool fromStep = new FilteredTool("substitute-from",// ////////////////////FROM STEP
      "controllers.substitute.step1", "cursors.substitute.step1", IPointObject.class);

  /**
   * The object picked here is read back as getArgument(1, 0), the replacement.
   */
  private final SmartPointTool toStep = new SmartPointTool("substitute-to",// ////////////////////TO STEP
      "controllers.substitute.step2", "cursors.substitute.step2", notInArguments);

  public SubstituteController() {
    super("substitute", "undo.substitution.description");
    setSteps(fromStep, toStep);

    // Completing step one moves to step two, and completing step two ends the machine, which is
    // when enterState sees isFinished() and does the substitution.
    addTransition(fromStep, AbstractStep.COMPLETED_EVENT, toStep);
    addFinalTransition(toStep, AbstractStep.COMPLETED_EVENT);
  }

  @Override
  protected void enterState(final Object state) {
    // Entering any state before the final one does nothing here.
    if (isFinished()) {
      final ICanvasObject whatReplace = (ICanvasObject) getArgument(0, 0);
      final ICanvasObject withWhat = (ICanvasObject) getArgument(1, 0);
      final ISheet sheet = getActiveSheet();

      // Candidates are descendants of the root frame that hold whatReplace as a parent. Objects
      // that withWhat already depends on are left out, because pointing them at withWhat would
      // make a dependency cycle, and so are the two picked objects themselves.
      List candidates = new ArrayList();
      List<ICanvasObject> descendants = ModelHelpers.descendants(sheet.getRootFrame());

      for (ICanvasObject obj : descendants) {
        List<Object> parents = obj.getParents();
        if (parents.contains(whatReplace)) { // object has WhatReplace among
          // its
          // parents
          if (!ModelHelpers.doesDependsOn(withWhat, obj)) {
            if (obj != whatReplace && obj != withWhat) {
              // When the owners differ, an object is kept only if the parent slot holding
              // whatReplace allows a foreign owner; indexOf checks only the first slot that holds
              // it.
              if (whatReplace.getOwner() != withWhat.getOwner()) {
                if (obj.getFactory().getMetadata().getParentMetadata(obj, parents.indexOf(whatReplace))
                    .allowsForeignOwner()) {
                  candidates.add(obj);
                } else {
                  log.info("" + obj + " skipped");
                }
              } else {
                candidates.add(obj);
              }
            }
          }
        }
      }

      ILabelObject oldLabel = null;
      ILabelObject newLabel = null;

      // The old object's label is never offered in the dialog; it is handled separately once the
      // user confirms.
      if (whatReplace instanceof ILabelable) {
        oldLabel = ModelHelpers.findLabel((ILabelable) whatReplace);
        candidates.remove(oldLabel);
      }

      if (withWhat instanceof ILabelable) {
        newLabel = ModelHelpers.findLabel((ILabelable) withWhat);
      }

      // Nothing depends on whatReplace, so report an error naming it and start over.
      if (candidates.isEmpty()) {
        ErrorReporter.showError(ResourceHelper.formatMessage("error.substitute.children-missed",
            whatReplace.toString(FormatType.STRICT_PLAIN).getText()));
        reset();
      } else {
        ObjectChooserDialog dialog = new ObjectChooserDialog(UiUtils.getRootFrame(), candidates, candidates);
        dialog.setVisible(true);

        if (dialog.wasOkPressed()) {
          List chosen = (List) dialog.getReturnValue();

          if (!chosen.isEmpty()) {
            try {
              final Transaction2 t = getTransaction();

              // If both objects have labels, the old label is removed. If only whatReplace has
              // one, its text moves to withWhat, whatReplace's label is cleared, and the old label
              // joins the chosen list so its parent link is rewired to withWhat as well. If
              // whatReplace has no label, labels are untouched.
              if (oldLabel != null && newLabel != null) {
                t.execute(new RemoveObjectsAction(oldLabel));
              } else if (oldLabel != null && newLabel == null) {
                chosen.add(oldLabel);
                t.execute(new PropertyChange(withWhat, "label", oldLabel.getLabelText()));
                t.execute(new PropertyChange(whatReplace, "label", RichText.EMPTY));
              }

              // Every parent slot equal to whatReplace is replaced, not only the first, so an
              // object using it twice gets both slots pointed at withWhat; all changes run in the
              // same transaction t.
              for (ICanvasObject toModify : (List<ICanvasObject>) chosen) {
                final List<Object> parents = toModify.getParents();

                for (int i = 0; i < parents.size(); i++) {
                  if (parents.get(i) == whatReplace) {
                    // next replace
                    t.execute(new ReplaceParentChange(toModify, i, withWhat));
                  }
                }
              }
            } catch (SubstituteException e) {
              // Changes already executed in t before the failure are not undone by this handler;
              // it only logs, reports the message and resets.
              log.error("Error in substitute", e);
              ErrorReporter.showError(ResourceHelper.formatMessage("error.substitute.general", e.getMessage()));
              reset();
            }
          } else {
            reset();
          }
        } else {
          reset();
        }
      }
    }
  }

  @Override
  protected String getTransactionName() {
    // Fills the undo description with the replaced object as the first argument and the
    // replacement as the second.
    return ResourceHelper.formatMessage(undoDescription, getArgument(0, 0), getArgument(1, 0));
  }
}
