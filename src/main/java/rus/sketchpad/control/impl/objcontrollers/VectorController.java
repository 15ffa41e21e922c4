/*
 * Builds a vector between two picked points, with a live preview. On the end-point step,
 * buildPreview takes the first picked point and makes a temporary free point at that point's
 * current position. It registers that point as the step preview and returns a new vector glued
 * from the start point to it. On any other call it returns the passed vector unchanged, except
 * that once the tool is finished it swaps the vector's second parent from the temporary point to
 * the picked end point and removes the temporary point.
 */
package rus.sketchpad.control.impl.objcontrollers;

import geom.vector.TwoPointsVectorGlue;

import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.IVectorObject;
import rus.sketchpad.model.SheetObjects;

public class VectorController extends PreviewStep {
    private final SmartPointTool startPointStep = new SmartPointTool("first-point", "controllers.vector.point-1", "cursors.vector.step1");
    /**
     * The end point's preview comes from StepPreview, which supplies the temporary point set in
     * buildPreview.
     */
    private final SmartPointTool endPointStep = new SmartPointTool("second-point", "controllers.vector.point-2", "cursors.vector.step2",
            new StepPreview(), notInArguments);

    public VectorController() {
        super("vector", "undo.create.vector", true);
        setSteps(startPointStep, endPointStep);
        addTransition(startPointStep, AbstractStep.COMPLETED_EVENT, endPointStep);
        addFinalTransition(endPointStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected ICanvasObject buildPreview(ICanvasObject obj) {
        ISheet sheet = getSheet();
        if (getCurrentState() == endPointStep) {
            fixTargetFrame();

            IPointObject argument0 = (IPointObject) getArgument(0, 0);

            IPointObject p = SheetObjects.createEmptyPoint(sheet);
            // The temporary point starts at the start point's position, so the preview vector has
            // zero length until the temporary point moves.
            SheetObjects.glueToFreePosition(p, argument0.getVector());
            setCurrentStepPreview(p);

            IVectorObject v = SheetObjects.createVector(sheet);
            v.setGlue(new TwoPointsVectorGlue(argument0, p));
            return v;
        } else {
            IVectorObject v = (IVectorObject) obj;
            if (isFinished()) {
                IPointObject previewPoint = (IPointObject) getCurrentStepPreview();
                IPointObject finalPoint = (IPointObject) getArgument(1, 0);

                // If the temporary point itself was accepted as the end, it is kept; otherwise
                // parent slot 1 moves to the picked point and the temporary point is deleted.
                if (previewPoint != finalPoint) {
                    v.setParent(1, finalPoint);
                    removeObject(previewPoint);
                }
            }

            return v;
        }
    }
}
