/*
 * Builds a straight line through two points with a live preview. After the first point, the line
 * runs to a temporary point that follows the second step. On finish that point is replaced by the
 * chosen one, unless the chosen point is the temporary point itself. The base class calls
 * buildPreview with the current preview object, and buildPreview hands over to createLine.
 */
package rus.sketchpad.control.impl.objcontrollers;

import rus.sketchpad.control.impl.fsm.IState;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.model.impl.geom.lines.TwoPointsLineGlue;

/**
 * Controller for creating straight lines through two points.
 */
public class LineController extends PreviewStep {

    private final SmartPointTool firstPointStep =
            new SmartPointTool("first-point", "controllers.line.Point1", "cursors.line.step1");
    private final SmartPointTool secondPointStep =
            new SmartPointTool("second-point", "controllers.line.Point2", "cursors.line.step2", new StepPreview(), excludeFilter);

    public LineController() {
        super("component-line", "undo.create.line", true);
        setSteps(firstPointStep, secondPointStep);
        addTransition(firstPointStep, AbstractStep.COMPLETED_EVENT, secondPointStep);
        addFinalTransition(secondPointStep, AbstractStep.COMPLETED_EVENT);
    }

    protected ILineObject createLine(ILineObject object) {
        ISheet s = getSheet();
        IState state = getCurrentState();
        if (state == secondPointStep) {
            // Change drawing target frame before selecting the next point.
            fixTargetFrame();
            IPointObject p1 = (IPointObject) getArgument(0, 0);
            IPointObject p2 = SheetObjects.createEmptyPoint(s);
            // The temporary point starts on p1, so the preview line is degenerate until the cursor
            // moves away.
            SheetObjects.glueToFreePosition(p2, p1.getVector());
            setCurrentStepPreview(p2);
            ILineObject retval = SheetObjects.createLine(s, LineVariant.LINE);
            retval.setGlue(new TwoPointsLineGlue(p1, p2));
            return retval;
        }
        if (isFinished()) {
            IPointObject preview = (IPointObject) getCurrentStepPreview();
            IPointObject existingPoint = (IPointObject) getArgument(1, 0);
            // Parent index 1 is the second defining point; re-pointing it keeps the same line
            // object and drops the unused preview point.
            if (preview != existingPoint) {
                object.setParent(1, existingPoint);
                removeObject(preview);
            }
        }
        return object;
    }

    @Override
    protected ICanvasObject buildPreview(ICanvasObject object) {
        return createLine((ILineObject) object);
    }
}
