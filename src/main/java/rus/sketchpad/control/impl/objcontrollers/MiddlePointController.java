/*
 * Tool that constructs a midpoint either of two points or of a segment. The first step accepts a
 * point or, through a segment filter, a curve; picking a curve ends the tool at once, while
 * picking a point moves on to the second step. During the second step a preview point tracks the
 * cursor, and a middle point is already glued with equal weights between the first point and that
 * preview, so the result is visible live. On finish the midpoint is either rewired to the real
 * second point, built fresh, or fixed at parameter 0.5 on the chosen curve, and is then pushed as
 * the result.
 */
package rus.sketchpad.control.impl.objcontrollers;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.IPreviewProvider;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;

import filter.Filter;
import filter.SegmentFilter;

import glue.CenterOfInertiaGlue;
import glue.CurveFixedPointGlue;

public class MiddlePointController extends AbstractFsmController {

    private final SmartPointStep firstStep =
            new SmartPointStep("segment-or-point", "controllers.middlepoint.Point1", "cursors.middlepoint");
    /**
     * Built in the constructor because its preview provider and filter are anonymous classes that
     * read the transient fields below.
     */
    private final IInteractiveStep secondStep;

    /**
     * Both points exist only during one run of the tool and are cleared in reset.
     */
    private transient IPointObject previewPoint;
    private transient IPointObject middlePoint;

    public MiddlePointController() {
        super("middle-point", "undo.create.middlepoint", true);
        firstStep.setAdditionalCurveFilter(SegmentFilter.SEGMENT);
        secondStep = new SmartPointTool("second-point", "controllers.middlepoint.Point2", "cursors.middlepoint",
                new IPreviewProvider() {
                    public ICanvasObject getPreview() {
                        return previewPoint;
                    }
                },
                new Filter() {
                    public boolean evaluate(ICanvasObject candidate) {
                        // Besides excluding objects already used as arguments, the filter keeps
                        // the live midpoint itself from being picked as the second point.
                        return notInArguments.evaluate(candidate) && candidate != middlePoint;
                    }
                }
        );
        setSteps(firstStep, secondStep);
        addTransition(firstStep, SmartPointStep.DONE_EVENT, secondStep);
        addFinalTransition(firstStep, SmartPointStep.CURVE_FOUND_EVENT);
        addFinalTransition(secondStep, AbstractStep.COMPLETED_EVENT);
        setArity(1);
    }

    @Override
    protected void enterState(Object newState) {
        if (newState == secondStep) {
            fixTargetFrame();
            ISheet sheet = getActiveSheet();
            IPointObject pa = (IPointObject) getArgument(0, 0);
            // temporary point that follows the cursor until the second point is chosen
            previewPoint = SheetObjects.createEmptyPoint(sheet);
            addObject(previewPoint);
            middlePoint = SheetObjects.createEmptyPoint(sheet);
            // Weights 1 and 1 make the centre of inertia a plain average: with pa at (0, 0) and
            // the preview at (4, 2) the midpoint sits at (2, 1).
            CenterOfInertiaGlue glue = new CenterOfInertiaGlue(new IPointObject[]{pa, previewPoint}, new double[]{1, 1});
            middlePoint.setGlue(glue);
            addObject(middlePoint);
        }
        if (isFinished()) {
            ISheet sheet = getActiveSheet();
            Object shape1 = getArgument(0, 0);
            if (shape1 instanceof IPointObject) {
                IPointObject pa = (IPointObject) shape1;
                IPointObject pb = (IPointObject) getArgument(1, 0);
                // When no live midpoint exists, one is built directly from both picked points with
                // the same equal weights.
                if (middlePoint == null) {
                    middlePoint = SheetObjects.createEmptyPoint(sheet);
                    CenterOfInertiaGlue glue = new CenterOfInertiaGlue(new IPointObject[]{pa, pb}, new double[]{1, 1});
                    middlePoint.setGlue(glue);
                    addObject(middlePoint);
                } else if (pb != previewPoint) {
                    middlePoint.setParent(1, pb);
                    removeObject(previewPoint);
                }
            } else {
                // Otherwise the first argument is a curve, reached through CURVE_FOUND_EVENT, and
                // the point is fixed at parameter .5 on it.
                ILineObject curve = (ILineObject) shape1;
                middlePoint = SheetObjects.createEmptyPoint(sheet);
                CurveFixedPointGlue glue = new CurveFixedPointGlue(curve, .5);
                middlePoint.setGlue(glue);
                addObject(middlePoint);
            }
            pushArgument(middlePoint);
        }
    }

    @Override
    protected void reset() {
        // Cleared before super.reset so a new run does not see stale points through the preview
        // provider or the second-step filter.
        previewPoint = null;
        middlePoint = null;
        super.reset();
    }

    @Override
    protected String getTransactionName() {
        // Depth 2 means a second point was picked; the curve case has only one argument level, so
        // the second placeholder is filled with an empty string.
        if (getArgumentsDepth() == 2) {
            return ResourceHelper.formatMessage(undoDescription, getArgument(0, 0), getArgument(1, 0));
        } else {
            return ResourceHelper.formatMessage(undoDescription, getArgument(0, 0), "");
        }
    }
}
