/*
 * Builds the intersection points of two parametric curves in two steps: the user picks a first
 * curve, then a second curve that passes the inherited notInArguments filter. enterState runs on
 * each state change. Once the construction is finished, it reads both curves from their argument
 * slots and asks GlueFactory for the intersection points. It then pushes those points as extra
 * arguments, so getTransactionName can list them in the undo entry.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.util.List;

import filter.AndFilter;
import filter.ExactTypeFilter;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.GlueFactory;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;

public class IntersectionPointController extends AbstractFsmController {
  private final IInteractiveStep firstCurveStep = new FilteredTool("select-first-curve",
                                                     "controllers.curveintersection.Curve1",
                                                     "cursors.intersection.curve1",
                                                     IParametricCurveObject.class);
  /**
   * The second pick must be exactly a parametric curve and must also pass notInArguments, which is
   * combined with the type check through AndFilter.
   */
  private final IInteractiveStep secondCurveStep = new FilteredTool("select-second-curve",
                                                     "controllers.curveintersection.Curve2",
                                                     "cursors.intersection.curve2",
                                                     new AndFilter(new ExactTypeFilter(IParametricCurveObject.class), notInArguments));

  public IntersectionPointController() {
    super("intersection-point", "undo.create.point", true);
    setSteps(firstCurveStep, secondCurveStep);
    addTransition(firstCurveStep, AbstractStep.COMPLETED_EVENT, secondCurveStep);
    addFinalTransition(secondCurveStep, AbstractStep.COMPLETED_EVENT);
  }

  @Override
  protected void enterState(Object fromState) {
    // The target frame is fixed when enterState is called with the second-curve step as fromState,
    // before the finished branch below adds any points.
    if(fromState == secondCurveStep) {
      fixTargetFrame();
    }
    if(isFinished()) {
      final IParametricCurveObject c1 = (IParametricCurveObject)getArgument(0, 0);
      final IParametricCurveObject c2 = (IParametricCurveObject)getArgument(1, 0);
      IPointObject[] newPoints = GlueFactory.createIntersectionPoints(getActiveSheet(), c1, c2);
      // With no intersection, the controller is reset and no point is pushed.
      if(newPoints.length == 0) {
        reset();
      } else {
        for(IPointObject newPoint : newPoints) {
          pushArgument(newPoint);
        }
      }
    }
  }

  @Override
  protected String getTransactionName() {
    // The list holds the second curve at index 0, followed by the pushed points. subList(1, size)
    // keeps only the points, so [c2, p1, p2] gives [p1, p2].
    final List arguments = getArguments(1);
    final List items = arguments.subList(1, arguments.size());
    return ResourceHelper.formatCollectionMessage(undoDescription, items);
  }
}
