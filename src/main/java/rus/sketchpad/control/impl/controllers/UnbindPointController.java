/*
 * Runs a one-step controller in which the user picks a glued point, and its glue is replaced by an
 * EmptyPointGlue inside the controller's undo transaction; the selection is left as it was.
 */
package rus.sketchpad.control.impl.controllers;

import app.undo.PropertyChange;
import filter.ExactTypeFilter;
import glue.EmptyPointGlue;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;

public class UnbindPointController extends AbstractFsmController {

   private final IInteractiveStep selectPointStep;

   public UnbindPointController() {
      super("unbind-point", "undo.unbind-point.single", "undo.unbind-point.group", true);

      setCommandAtomicy(true);

      setClearSelection(false);

      selectPointStep = new FilteredTool("select-point", "controllers.unbind-point.select-point", "cursors.unbind-point", new ExactTypeFilter(IPointObject.class) {
         @Override
         public boolean evaluate(ICanvasObject object) {
            // Accepts only objects of exactly the IPointObject type whose glue has at least one
            // parent, so points that are already free cannot be picked.
            return super.evaluate(object) && !object.getGlue().getParents().isEmpty();}
      });

      setSteps(selectPointStep);

      addFinalTransition(selectPointStep, AbstractStep.COMPLETED_EVENT);
   }

   @Override
   protected void enterState(Object state) {
      if (isFinished()) {
         IPointObject point = (IPointObject) getArgument(0, 0);
         // Adds no change when the point already has an empty glue.
         if (!(point.getGlue() instanceof EmptyPointGlue)) {
            getTransaction().add(new PropertyChange(point, "glue", new EmptyPointGlue()));
         }
      }
   }

   @Override
   protected String getTransactionName() {
      // The picked point is the argument formatted into the undo description.
      return ResourceHelper.formatMessage(undoDescription, getArgument(0, 0));
   }
}
