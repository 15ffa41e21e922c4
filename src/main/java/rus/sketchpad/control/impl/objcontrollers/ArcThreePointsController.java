/*
 * Builds a circular arc through three points picked in turn, and shows a live arc while the third
 * point is being chosen. The constructor chains the three point steps and ends the construction
 * after the third one. buildPreview hands each refresh to updateArc. updateArc creates the preview
 * arc once the third step begins, and when the construction finishes it swaps the temporary cursor
 * point for the point actually chosen.
 */
package rus.sketchpad.control.impl.objcontrollers;

import circle.ThreePointArcGlue2;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IState;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;

/**
 * Контроллер дуги по трем точкам
 *
 */
public class ArcThreePointsController extends PreviewStep {
    private final SmartPointTool firstStep = new SmartPointTool("first-point",
            "controllers.arc3point.firstPoint", "cursors.arc3point.step1");

    /**
     * The second and third steps apply excludeFilter; the first step is built without any filter.
     */
    private final SmartPointTool secondStep = new SmartPointTool("second-point",
            "controllers.arc3point.secondPoint", "cursors.arc3point.step2", excludeFilter);

    private final SmartPointTool thirdStep = new SmartPointTool("third-point",
            "controllers.arc3point.thirdPoint", "cursors.arc3point.step3", new StepPreview(), excludeFilter);

    /**
     * Констурктор контроллера
     */
    public ArcThreePointsController() {
        super("arc-three-points", "undo.create.arc", true);
        setSteps(firstStep, secondStep, thirdStep);
        addTransition(firstStep, AbstractStep.COMPLETED_EVENT, secondStep);
        addTransition(secondStep, AbstractStep.COMPLETED_EVENT, thirdStep);
        addFinalTransition(thirdStep, AbstractStep.COMPLETED_EVENT);
    }

    /**
     * Returns a new arc only when the third step is the current state. In every other state it
     * returns existing, after fixing the target frame in the second step and re-parenting on
     * finish.
     */
    protected IArcObject updateArc(final IArcObject existing) {
        final ISheet sheet = getSheet();
        final IState currentState = getCurrentState();
        if (currentState == secondStep) {
            fixTargetFrame();
        } else if (currentState == thirdStep) {
            IPointObject first = (IPointObject) getArgument(0, 0);
            IPointObject second = (IPointObject) getArgument(1, 0);
            IPointObject cursor = SheetObjects.createEmptyPoint(sheet);
            // The cursor point starts at the second point's position and is registered as the step
            // preview; it becomes the arc's third parent.
            SheetObjects.glueToFreePosition(cursor, second.getVector());
            setCurrentStepPreview(cursor);
            IArcObject arc = SheetObjects.createArc(sheet);
            arc.setGlue(new ThreePointArcGlue2(first, second, cursor));
            return arc;
        }

        if (isFinished()) {
            IPointObject currentPoint = (IPointObject) getCurrentStepPreview();
            IPointObject subject = (IPointObject) getArgument(2, 0);
            // If the third pick is a different object from the preview cursor, the arc's parent
            // slot 2 is rebound to that pick and the unused cursor point is removed. If the cursor
            // itself was accepted, it stays as the third point.
            if (currentPoint != subject) {
                existing.setParent(2, subject);
                removeObject(currentPoint);
            }

        }
        return existing;
    }

    @Override
    protected ICanvasObject buildPreview(final ICanvasObject existing) {
        return updateArc((IArcObject) existing);
    }
}
