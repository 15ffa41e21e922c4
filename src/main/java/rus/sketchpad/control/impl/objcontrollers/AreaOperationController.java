/*
 * Combines areas picked on the sheet into one result area by the CAG operation given at
 * construction. The user picks a first area, then any number of further areas through a step that
 * loops on COMPLETED until Enter fires BREAK_EVENT, which finishes the command. After each pick,
 * enterState gathers all picked areas except the result itself and rebuilds the result's glue over
 * them. The result is created on the first pass and pushed as an argument only once.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.steps.BreakWrapperStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.IAreaObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.geom.cag.AreaGlue;
import rus.sketchpad.model.impl.geom.cag.CAGOperation;
import rus.sketchpad.model.impl.geom.cag.CagOperationGlue;

import filter.Filter;

public class AreaOperationController extends AbstractFsmController {

  private static final Log log = LogFactory.getLog(AreaOperationController.class);

  private final FilteredTool selectAreaStep = new FilteredTool("select-area", 
      "", "", IAreaObject.class);

  /**
   * Later picks must be areas that pass notInArguments and are not the result area being built.
   */
  private final FilteredTool selectAreaStep2 = new FilteredTool("select-area-2",
      "", "", new Filter() {

    public boolean evaluate(ICanvasObject cao) {
      return cao instanceof IAreaObject && notInArguments.evaluate(cao) && cao != resultArea;
    }
  });

  /**
   * Wraps the second pick step so that Enter ends the loop of picks.
   */
  private final IInteractiveStep confirmStep = new BreakWrapperStep(this.selectAreaStep2, KeyStroke.getKeyStroke("ENTER"), false);

  private final CAGOperation operation;

  /**
   * Result of the current run; it is kept across picks so the same object is updated, and reset
   * clears it.
   */
  private transient AreaGlue resultArea;

  public AreaOperationController(String kontrollerType, CAGOperation operation, String step1Icon, String step2Icon, String step1Cursor, String step2Cursor) {
    super(kontrollerType, "undo.add.description");
    this.setClearSelection(true);
    this.setCommandAtomicy(true);
    this.operation = operation;

    this.selectAreaStep.setCursorId(step1Icon);
    this.selectAreaStep.setTitleId(step1Cursor);
    this.selectAreaStep2.setCursorId(step2Icon);
    this.selectAreaStep2.setTitleId(step2Cursor);

    this.setSteps(this.selectAreaStep, this.confirmStep);
    this.addTransition(this.selectAreaStep, AbstractStep.COMPLETED_EVENT, this.confirmStep);
    // Self-transition: every completed pick re-enters the confirm step, so enterState runs again
    // with the new area.
    this.addTransition(this.confirmStep, AbstractStep.COMPLETED_EVENT, this.confirmStep);
    this.addFinalTransition(this.confirmStep, BreakWrapperStep.BREAK_EVENT);
  }

  @Override
  protected void enterState(Object step) {

    if(step == confirmStep)
      this.fixTargetFrame();
    // Nothing to combine until more than one argument level exists, that is, after the first pick.
    if(this.getArgumentsDepth() > 1) {

      List areas = new ArrayList();
      this.collectArgumentsOfType(IAreaObject.class, areas);
      // After its first push the result area is itself an argument, so it is taken out of the
      // inputs.
      areas.remove(this.resultArea);

      ISheet sheet = this.getSheet();

      if(this.resultArea == null)
        this.resultArea = SheetObjects.createArea(sheet);
      else
        areas.remove(this.resultArea);

      // Example: after picking A and B the glue covers [A, B]; after C it is replaced by one over
      // [A, B, C], while the result is pushed only the first time. With fewer than two inputs the
      // command resets.
      if(areas.size() >= 2) {
        resultArea.setGlue(new CagOperationGlue(areas, this.operation));
        if(!this.containsArgument(this.resultArea))
          this.pushArgument(this.resultArea);
      } else
        this.reset();
    }
  }

  @Override
  protected void reset() {
    super.reset();
    this.resultArea = null;
  }

  @Override
  protected String getTransactionName() {
    return ResourceHelper.formatVarargMessage(this.undoDescription, this.resultArea);
  }

  @Override
  protected Collection getTuples(List arguments) {
    // One tuple holds all the arguments in order, so the operation is built once over the whole
    // selection.
    return Collections.singletonList(arguments.toArray(new Object[arguments.size()]));
  }

  @Override
  protected void postArgumentEvent(boolean added, ICanvasObject node) {
    super.postArgumentEvent(added, node);
  }
}
