/*
 * Runs a mode where the user picks source geometric objects and then an existing transformation
 * component. The mode then adds one glued duplicate of each source, with a transformed copy of its
 * label. The source step loops until ENTER or a fed selection posts BREAK_EVENT. Picking the
 * transform completes the FSM, and enterState then does the copying. copyLabel is static and is
 * also used by AbstractTransformMode.
 */
package app.control.transform;

import app.transform.TransformedObjectGlue;

import richtext.RichText;

import app.transform3.TransformationComponent;

import app.types.AbstractObjectType;

import app.undo.Transaction2;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.KeyStroke;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.steps.BreakWrapperStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.ILabelableFactory;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;

public class TransformationMode extends AbstractFsmController {
  /**
   * The two steps accept only IGeomObject and TransformationComponent instances respectively.
   */
  protected final FilteredTool chooseSourceStep = new FilteredTool(
      "choose-source", "controllers.transformation.select-object", "cursors.transformation.sources", IGeomObject.class);

  protected final FilteredTool chooseTransformStep = new FilteredTool(
      "choose-transform", "controllers.transformation.select-transformation", "cursors.transformation.transformation",
      TransformationComponent.class);

  protected final IInteractiveStep acceptKeyStep = new BreakWrapperStep(
      chooseSourceStep,
      KeyStroke.getKeyStroke("ENTER"),
      true);

  /**
   * Number of duplicates made on the last completion. It feeds the undo message.
   */
  private transient int count = 0;

  public TransformationMode() {
    super("transformation", "undo.transform", true);
    setCommandModeMixed(true);
    setSteps(acceptKeyStep, chooseTransformStep);
    // The self-transition on COMPLETED_EVENT lets the user pick any number of sources. BREAK_EVENT
    // moves on to the transform step, and that step's completion finishes the mode.
    addTransition(acceptKeyStep, AbstractStep.COMPLETED_EVENT, acceptKeyStep);
    addTransition(acceptKeyStep, BreakWrapperStep.BREAK_EVENT, chooseTransformStep);
    addFinalTransition(chooseTransformStep, AbstractStep.COMPLETED_EVENT);
  }

  @Override
  protected void enterState(Object state) {
    if (isFinished()) {
      // The transform is the first argument of the last argument level, which is the one chosen in
      // chooseTransformStep.
      TransformationComponent transform = (TransformationComponent) getArgument(getArgumentsDepth() - 1, 0);
      List list = new ArrayList();
      collectArgumentsOfType(IGeomObject.class, list);
      // The transform is removed from the list in case it was collected too, so it is never
      // duplicated.
      list.remove(transform);

      ISheet activeSheet = getActiveSheet();

      getApplication().getConstructionDefaults();

      // Do transform arguments
      count = 0;
      for (Iterator it = list.iterator(); it.hasNext();) {
        Object object = it.next();
        if (object instanceof IGeomObject) {
          count++;
          IGeomObject parent = (IGeomObject) object;
          AbstractObjectType type = (AbstractObjectType) (parent).getFactory();
          // Each duplicate is glued to its parent and the transform, placed at the parent's
          // z-order under the parent's owner, and pushed as an argument.
          final IGeomObject duplicate = type.copy(parent, activeSheet);
          duplicate.setGlue(new TransformedObjectGlue(parent, transform));

          duplicate.setZOrder(parent.getZOrder());
          addObject(duplicate, parent.getOwner());
          copyLabel(activeSheet, transform, parent, duplicate, getTransaction());
          pushArgument(duplicate);
        }
      }
    }
  }

  /**
   * Works only when old is ILabelable and already has a label. n must then be ILabelable too, or
   * the cast fails.
   */
  public static void copyLabel(ISheet sheet, TransformationComponent t, IGeomObject old, IGeomObject n, Transaction2 t2) {
    AffineTransform at = t.getTransform();
    if (old instanceof ILabelable) {
      ILabelable labelOld = (ILabelable) old;
      ILabelObject l = ModelHelpers.findLabel(labelOld);
      if (l != null) {
        ILabelableFactory of = (ILabelableFactory) labelOld.getFactory();
        // The new text is derived from the old label's text using the generator of the old
        // object's factory.
        RichText text = ModelHelpers.deriveLabel(l.getLabelText(), sheet, of.getLabelGenerator());
        ILabelable labelN = (ILabelable) n;
        labelN.setLabel(text);
        Vector2D pos = l.getOrigin();
        // The label origin is mapped in place through the transform. For example, origin (2,3)
        // under a translation by (5,0) becomes (7,3), and the new label is stuck there.
        final double src[] = {pos.x, pos.y};
        at.transform(src, 0, src, 0, 1);
        Vector2D dest = new Vector2D(src[0], src[1]);
        ModelHelpers.stickLabel(labelN, dest, Visibility.VISIBLE, sheet, t2);
      }
    }
  }

  @Override
  protected String getTransactionName() {
    return ResourceHelper.formatMessage(undoDescription, count);
  }

  @Override
  protected boolean trySelection(ActionControllerEvent evt) {
    // Returns false on an empty selection or at the first object feedObject refuses. Otherwise it
    // posts BREAK_EVENT to move on to the transform step.
    ISheet sheet = getActiveSheet();
    List list = sheet.getSelection().list();
    if (list.isEmpty()) {
      return false;
    }

    try {
      setInteractiveMode(false);
      for (Iterator it = list.iterator(); it.hasNext();) {
        ICanvasObject object = (ICanvasObject) it.next();
        if (!feedObject(object)) {
          return false;
        }
      }
      setInteractiveMode(true);
      postEvent(BreakWrapperStep.BREAK_EVENT);
      return true;
    }
    catch (Throwable e) {
      // Any throwable resets the mode and is rethrown wrapped in a RuntimeException.
      reset();
      throw new RuntimeException(e);
    }
  }
}
