/*
 * Builds a circle from a center point and a radius, where the radius comes either from a segment
 * or from the distance between two points. The first step accepts a point or, through its extra
 * curve filter, a segment. A point leads to the second-point step, while a found segment jumps
 * straight to the center step. While the center step is current, createCircle makes a temporary
 * center at the mouse location and picks a glue by the type of the first argument. It creates the
 * circle on the first call and only re-glues it on later calls. On finish the temporary center is
 * swapped for a picked point if they differ, and getTuples turns a selection into (segment, point)
 * pairs or point triples.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.canvas.factory.MovableCanvasObject;
import app.uid.UidPresets;
import circle.CircleGlueCenterTwoPointsRadius;
import circle.CircleGluePointRadius;
import filter.Filter;
import filter.SegmentFilter;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.IState;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;

public class CirclePointRadiusController extends PreviewStep {
    /**
     * getTuples uses this filter to recognise which selected object is a radius segment.
     */
    private static final SegmentFilter circleFilter = SegmentFilter.SEGMENT;

    private final SmartPointStep radiusOneStep = new SmartPointStep
            ("segment-or-point-radius-1",
                    "controllers.circlepointsegment.Radius1",
                    "cursors.circle-point-segment.stepRadius1") {
                {
                    // The instance initializer of the anonymous subclass lets the first step also
                    // accept segments, which then raise CURVE_FOUND_EVENT instead of DONE_EVENT.
                    setAdditionalCurveFilter(SegmentFilter.SEGMENT);
                }
            };

    private final IInteractiveStep radiusTwoStep = new SmartPointTool
            ("select-point-2",
                    "controllers.circlepointsegment.Radius2",
                    "cursors.circle-point-segment.stepRadius2",
                    new Filter() {
                        public boolean evaluate(ICanvasObject object) {
                            return CirclePointRadiusController.this.notInArguments.evaluate(object);
                        }
                    }
            );

    private final SmartPointTool centerStep = new SmartPointTool
            ("center-point",
                    "controllers.circlepointsegment.Center",
                    "cursors.circle-point-segment.stepCenter",
                    new StepPreview());

    public CirclePointRadiusController() {
        super("circle-point-radius", "undo.create.circle", true);
        setSteps(radiusOneStep, radiusTwoStep, centerStep);
        // The first step can branch: DONE_EVENT, a point, needs a second radius point, while
        // CURVE_FOUND_EVENT, a segment, already defines the radius and goes to the center step.
        addTransition(radiusOneStep, SmartPointStep.DONE_EVENT, radiusTwoStep);
        addTransition(radiusOneStep, SmartPointStep.CURVE_FOUND_EVENT, centerStep);
        addTransition(radiusTwoStep, AbstractStep.COMPLETED_EVENT, centerStep);
        addFinalTransition(centerStep, AbstractStep.COMPLETED_EVENT);
        // Center points this step creates get their uids from the originUid preset.
        centerStep.setGenerator(UidPresets.originUid);
    }

    /**
     * A null circle means no circle exists yet, and one is created and registered. A non-null
     * circle is re-glued to the latest temporary center, and the same circle is returned.
     */
    protected ICircleObject createCircle(ICircleObject circle) {
        final ISheet sheet = getActiveSheet();
        final IState step = getCurrentState();
        if (step == centerStep) {
            final ICanvasObject radiusParent = (ICanvasObject)getArgument(0, 0);
            final IPointObject center = SheetObjects.createEmptyPoint(sheet);
            setCurrentStepPreview(center);
            // Without a last mouse location, the center is left as createEmptyPoint made it and is
            // not glued to a position.
            final Point mpos = getActionDispatcher().getLastMouseLocation();
            if (mpos != null) {
                // The screen location is turned into logical coordinates through the space of the
                // radius parent's owner.
                SheetObjects.glueToFreePosition(center, radiusParent.getOwner().getSpace().toLogical(mpos));
            }
            final MovableCanvasObject glue;
            // The center's place among the glue parents depends on the glue type: it is index 0
            // for CircleGluePointRadius and index 2 for CircleGlueCenterTwoPointsRadius, which the
            // finish branch relies on.
            if (radiusParent instanceof ILineObject) {
                final ILineObject line = (ILineObject) radiusParent;
                glue = new CircleGluePointRadius(center, line);
            } else if (radiusParent instanceof IPointObject) {
                final IPointObject p1 = (IPointObject) radiusParent;
                final IPointObject p2 = (IPointObject) getArgument(1, 0);
                glue = new CircleGlueCenterTwoPointsRadius(p1, p2, center);
            } else {
                throw new IllegalStateException("Unrecognized arg:"  + radiusParent);
            }

            if (circle == null) {
                circle = SheetObjects.createCircle(sheet);
                circle.setGlue(glue);
                // The circle goes into the same frame that owns the temporary center, and
                // pushArgument records it on the first call only.
                addObject(circle, center.getOwner());
                pushArgument(circle);
            } else {
                circle.setGlue(glue);
            }
        }

        if (isFinished()) {
            final IPointObject realPointC = (IPointObject)getCurrentStepPreview();
            // The center is the last argument tuple, which is index 2 after a point radius or
            // index 1 after a segment radius.
            final IPointObject newParamPoint = (IPointObject) getArgument(getArgumentsDepth() - 1, 0);
            if (realPointC != newParamPoint) {
                // The re-parenting index follows the glue: with a segment the center is parent 0,
                // and with two radius points it is parent 2.
                if (circle.getGlue() instanceof CircleGluePointRadius) {
                    circle.setParent(0, newParamPoint);
                } else {
                    circle.setParent(2, newParamPoint);
                }
                removeObject(realPointC);
            }
            // create label
            CircleTwoPointsController.addCenterLabel(realPointC, sheet, getTransaction());
        }

        return circle;
    }

    @Override
    protected Collection getTuples(List selection) {
        final int size = selection.size();
        if (size < 2) return Collections.EMPTY_LIST;
        final List tuples = new ArrayList();

        for (int i = 0; i < size; i++) {
            // Пара (точка, отрезок)
            if (size - i >= 2) {
                final ICanvasObject parent1 = (ICanvasObject) selection.get(i);
                final ICanvasObject parent2 = (ICanvasObject) selection.get(i + 1);
                if (parent1 instanceof IPointObject && circleFilter.evaluate(parent2)) {
                    tuples.add(new Object[]{parent2, parent1});
                    // Together with the loop's own i++, this skips both elements of the pair.
                    i++;
                    continue;
                }
                if (parent2 instanceof IPointObject && circleFilter.evaluate(parent1)) {
                    tuples.add(new Object[]{parent1, parent2});
                    i++;
                    continue;
                }
            }
            // Три точки
            if (size - i >= 3) {
                final ICanvasObject arg0 = (ICanvasObject) selection.get(i);
                final ICanvasObject arg1 = (ICanvasObject) selection.get(i + 1);
                final ICanvasObject arg2 = (ICanvasObject) selection.get(i + 2);
                if(arg0 instanceof IPointObject &&
                   arg1 instanceof IPointObject &&
                   arg2 instanceof IPointObject) {
                    tuples.add(new Object[]{arg0, arg1, arg2});
                    // Together with the loop increment, this moves past all three points.
                    i+=2;
                } else {
                    return Collections.EMPTY_LIST;
                }
            }
            else {
                return Collections.EMPTY_LIST;
            }
        }
        return tuples;
    }

    @Override
    protected ICanvasObject buildPreview(ICanvasObject object) {
        return createCircle((ICircleObject) object);
    }
}
