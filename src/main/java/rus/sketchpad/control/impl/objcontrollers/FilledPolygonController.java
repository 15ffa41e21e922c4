/*
 * Reuses the polygon picking steps with its own step chain and registers two selectable actions.
 * setup chains the first step, the next step and the alternate next step, then the Enter trigger,
 * which loops on COMPLETED and finishes the command on BREAK_EVENT.
 */
package rus.sketchpad.control.impl.objcontrollers;

import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.BreakWrapperStep;

import action.SelectableAction;

public class FilledPolygonController extends PolygonController {

  private SelectableAction filledPolygonWithBorder, filledPolygon;

  public FilledPolygonController() {
    super("filled-polygon", "undo.create.polygon");
  }

  @Override
  protected void setup() {
    setSteps(firstStep, nextStep, nextStepAlt, enterKeyTrigger);

    addTransition(firstStep, AbstractStep.COMPLETED_EVENT, nextStep);
    addTransition(nextStep, AbstractStep.COMPLETED_EVENT, nextStepAlt);
    addTransition(nextStepAlt, AbstractStep.COMPLETED_EVENT, enterKeyTrigger);

    addTransition(enterKeyTrigger, AbstractStep.COMPLETED_EVENT, enterKeyTrigger);
    addFinalTransition(enterKeyTrigger, BreakWrapperStep.BREAK_EVENT);
  }

  @Override
  protected void register() {
    filledPolygon = SelectableAction.createWithLabel(getActionDispatcher(), "component-filledpolygon", "filled-polygon", Boolean.FALSE);
    // Both actions use the "filled-polygon" label and differ only in their ids and the Boolean
    // flag.
    filledPolygonWithBorder = SelectableAction.createWithLabel(getActionDispatcher(), "component-filledpolygon-w-border", "filled-polygon", Boolean.TRUE);
  }

}
