/*
 * Creates a circle through three points plus a labelled center point, and shows a live circle
 * while the third point is placed. The base class calls buildPreview, which hands over to
 * createCircle. On the third step createCircle returns a new circle glued to a temporary point.
 * Once finished, it swaps that point for the chosen one and adds the center.
 */
package rus.sketchpad.control.impl.objcontrollers;

import glue.CircleCenterGlue;
import glue.PointObject;

import circle.ThreePointCircleGlue;

import rus.sketchpad.control.impl.fsm.IState;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;

/**
 * {@code CanvasObjectController} for creating circles with three points on their arc.
 */
public class CircleThreePointsController extends PreviewStep {

    private final SmartPointTool firstPointStep =
            new SmartPointTool("first-point", "controllers.circle3point.firstPoint", "cursors.circle3point.step1");
    private final SmartPointTool secondPointStep =
            new SmartPointTool("second-point", "controllers.circle3point.secondPoint", "cursors.circle3point.step2", excludeFilter);
    private final SmartPointTool thirdPointStep =
            new SmartPointTool("third-point", "controllers.circle3point.thirdPoint", "cursors.circle3point.step3",
            new StepPreview(), excludeFilter);

    public CircleThreePointsController() {
        super("circle-three-points", "undo.create.circle.and.center", true);
        setSteps(firstPointStep, secondPointStep, thirdPointStep);
        addTransition(firstPointStep, AbstractStep.COMPLETED_EVENT, secondPointStep);
        addTransition(secondPointStep, AbstractStep.COMPLETED_EVENT, thirdPointStep);
        addFinalTransition(thirdPointStep, AbstractStep.COMPLETED_EVENT);
    }

    /**
     * Receives the current preview object and returns either a new preview circle on the third
     * step or the given object, completed when the machine has finished.
     */
    protected ICircleObject createCircle(ICircleObject object) {
        ISheet s = getSheet();
        IState state = getCurrentState();
        if (state == secondPointStep) {
            fixTargetFrame();
        } else if (state == thirdPointStep) {
            IPointObject p1 = (IPointObject) getArgument(0, 0);
            IPointObject p2 = (IPointObject) getArgument(1, 0);
            IPointObject p3 = SheetObjects.createEmptyPoint(s);
            // The temporary point starts at the second point's position, so the first preview
            // circle passes through p2 twice until the cursor moves.
            SheetObjects.glueToFreePosition(p3, p2.getVector());
            setCurrentStepPreview(p3);
            ICircleObject retval = SheetObjects.createCircle(s);
            retval.setGlue(new ThreePointCircleGlue(p1, p2, p3));
            return retval;
        }
        // On finish, argument (2, 0) is the point the user settled on; if that is the preview
        // itself, it stays as the third parent.
        if (isFinished()) {
            // Replace the preview point with the chosen one
            IPointObject preview = (IPointObject) getCurrentStepPreview();
            IPointObject existingPoint = (IPointObject) getArgument(2, 0);
            if (preview != existingPoint) {
                object.setParent(2, existingPoint);
                removeObject(preview);
            }
            // Create the center point
            PointObject center = (PointObject) SheetObjects.createEmptyPoint(s);
            center.setGlue(new CircleCenterGlue(object));
            addObject(center);
            // Create the label.
            CircleTwoPointsController.addCenterLabel(center, s, getTransaction());
        }
        return object;
    }

    @Override
    protected ICanvasObject buildPreview(ICanvasObject object) {
        return createCircle((ICircleObject) object);
    }
}
