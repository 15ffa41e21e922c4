/*
 * Creates an angle object from three picked points, in the order first point, vertex, last point;
 * the steps are chained by COMPLETED events, and the last one finishes the command. When finished,
 * enterState builds the angle with a glue over the three points and pushes it as an argument.
 * getTuples prunes mirror-image triples from the tuples the base class yields.
 */
package rus.sketchpad.control.impl.objcontrollers;

import angles.ThreePointsAngleGlue;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.IAngleObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;

import filter.AndFilter;
import filter.ExactTypeFilter;

public class AngleController extends AbstractFsmController {

  private final IInteractiveStep firstPointStep = new FilteredTool("first-point",
      "controllers.angle.FirstPoint", "cursors.angle.step1",
      IPointObject.class);

  /**
   * Unlike the first step, the vertex and last steps require exactly IPointObject and also apply
   * notInArguments.
   */
  private final IInteractiveStep centerPointStep = new FilteredTool("center-point",
      "controllers.angle.CenterPoint", "cursors.angle.step2",
      new AndFilter(new ExactTypeFilter(IPointObject.class), notInArguments));

  private final IInteractiveStep lastPointStep = new FilteredTool("last-point",
      "controllers.angle.LastPoint", "cursors.angle.step3",
      new AndFilter(new ExactTypeFilter(IPointObject.class), notInArguments));

  public AngleController() {
    super("component-angle", "undo.create.angle", true);
    setCommandAtomicy(true);
    setOrderMakesSense(true);
    setSteps(firstPointStep, centerPointStep, lastPointStep);
    addTransition(firstPointStep, AbstractStep.COMPLETED_EVENT, centerPointStep);
    addTransition(centerPointStep, AbstractStep.COMPLETED_EVENT, lastPointStep);
    addFinalTransition(lastPointStep, AbstractStep.COMPLETED_EVENT);
  }

  @Override
  protected void enterState(Object step) {
    // Entering the vertex step means the first point is set, and the target frame is fixed at that
    // moment.
    if(step == centerPointStep)
      this.fixTargetFrame();
    if(this.isFinished()) {
      IPointObject point1 = (IPointObject)this.getArgument(0, 0);
      IPointObject point2 = (IPointObject)this.getArgument(1, 0);
      IPointObject point3 = (IPointObject)this.getArgument(2, 0);

      IAngleObject angle = SheetObjects.createAngle(this.getActiveSheet());
      // The middle point is the vertex passed to ThreePointsAngleGlue.
      angle.setGlue(new ThreePointsAngleGlue(point1, point2, point3));
      this.pushArgument(angle);
    }
  }

  @Override
  protected String getTransactionName() {
    List angles = this.getArguments(2);
    // Uses the last object in argument list 2 as the name's parameter.
    return ResourceHelper.formatMessage(this.undoDescription, this.getArgument(2, angles.size() - 1));
  }

  // Drops tuples that are mirror images (same center, swapped ends) of another tuple
  @Override
  protected Collection getTuples(List arguments) {
    Collection tuples = super.getTuples(arguments);
    
    for(Iterator it = tuples.iterator(); it.hasNext();) {
      Object[] tuple = (Object[])it.next();
      for(Iterator it2 = tuples.iterator(); it2.hasNext();) {
        Object[] tuple2 = (Object[])it2.next();
        // Example: with (A,B,C) and (C,B,A), the outer loop reaches (A,B,C) first, finds its
        // mirror and removes it, leaving (C,B,A). A tuple whose two ends are the same object
        // matches itself and is dropped.
        if(tuple[0] == tuple2[2] && tuple[2] == tuple2[0] && tuple[1] == tuple2[1]) {
          it.remove();
          // Leaving at once matters: after it.remove the inner iterator is not advanced again, and
          // each later outer step builds a fresh one.
          break;
        }
      }
    }
    return tuples;
  }

}
