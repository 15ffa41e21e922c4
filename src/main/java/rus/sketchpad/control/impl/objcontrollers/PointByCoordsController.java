/*
 * Creates a point whose coordinates are given by two picked value objects, and places it in a
 * picked frame. The three steps choose the x value, the y value and the frame. The frame step
 * completes by itself when the sheet's root frame has no nested frames: enterState stores the root
 * as pendingFrame, and the frame step's start pushes it and posts COMPLETED_EVENT. On finish, the
 * new point has movement disallowed, and its glue.x and glue.y expressions name the value objects
 * by uid, so its coordinates come from those values and not from dragging.
 */
package rus.sketchpad.control.impl.objcontrollers;

import glue.EmptyPointGlue;

import filter.ValueFilter;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.IExpressions;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.IValueObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;

/**
 * Контроллер, создающий точку по введенным координатам
 */
public class PointByCoordsController extends AbstractFsmController {

    private final FilteredTool xCoordStep = new FilteredTool("x-coord", "controllers.point-by-coords.coordX", "cursors.point-by-coords.step1", ValueFilter.INSTANCE);
    private final FilteredTool yCoordStep = new FilteredTool("y-coord", "controllers.point-by-coords.coordY", "cursors.point-by-coords.step2", ValueFilter.INSTANCE);
    /**
     * Frame step that can finish without user input when only one frame exists.
     */
    private final FilteredTool frameStep = new FilteredTool("frame", "controllers.point-by-coords.frame", "cursors.point-by-coords.step2", IFrameObject.class) {
        {
            setMayChooseFrame(true);
        }

        @Override
        public void start() {
            super.start();
            // the only frame is chosen automatically
            if (pendingFrame != null) {
                pushArgument(pendingFrame);
                postEvent(AbstractStep.COMPLETED_EVENT);
            }
        }
    };
    /**
     * Root frame to pick automatically, or null when the user must choose; it is cleared on each
     * state entry.
     */
    private transient IFrameObject pendingFrame = null;
    private transient IPointObject resultPoint;

    public PointByCoordsController() {
        super("point-by-coords", "undo.create.point-by-coords", true);

        setSteps(xCoordStep, yCoordStep, frameStep);

        addTransition(xCoordStep, AbstractStep.COMPLETED_EVENT, yCoordStep);
        addTransition(yCoordStep, AbstractStep.COMPLETED_EVENT, frameStep);
        addFinalTransition(frameStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(Object argument) {
        // Cleared first, so a root frame remembered from an earlier entry is never pushed into a
        // later step.
        pendingFrame = null;
        if (getCurrentState() == frameStep) {
            IFrameObject rootFrame = getSheet().getRootFrame();
            // With no nested frames the root is the only choice, so it is preselected.
            if (rootFrame.getFrames().isEmpty()) {
                pendingFrame = rootFrame;
            }
        }
        if (isFinished()) {
            ISheet sheet = getActiveSheet();
            IValueObject xCoord = (IValueObject) getArgument(0, 0);
            IValueObject yCoord = (IValueObject) getArgument(1, 0);
            // Step 2 yields the frame, whether it was picked by the user or pushed automatically.
            IFrameObject container = (IFrameObject) getArgument(2, 0);

            this.resultPoint = SheetObjects.createEmptyPoint(sheet);

            // The cast requires createEmptyPoint to give the point an EmptyPointGlue; disallowing
            // movement stops the point from being dragged away from its expressions.
            EmptyPointGlue resultPointGlue = (EmptyPointGlue) resultPoint.getGlue();
            resultPointGlue.setAllowMovement(false);

            // Zero is only the starting position; the expressions set next supply the actual
            // coordinates.
            SheetObjects.glueToFreePosition(resultPoint, Vector2D.ZERO);

            IExpressions expressions = resultPoint.getExpressions();
            // Each coordinate is an expression of just the value object's uid, for example glue.x
            // naming the x value.
            expressions.setExpression("glue.x", ScriptSource.ofExpression(xCoord.getUid()));
            expressions.setExpression("glue.y", ScriptSource.ofExpression(yCoord.getUid()));

            // The point is added to the chosen frame rather than to the sheet's default place.
            addObject(resultPoint, container);

            // Pushed as an argument so it is part of the result, and it is what getTransactionName
            // reports.
            pushArgument(resultPoint);
        }
    }

    @Override
    protected void reset() {
        // Cleared before the base reset, so a finished point is not carried into the next run.
        resultPoint = null;
        super.reset();
    }

    @Override
    protected String getTransactionName() {
        return ResourceHelper.formatVarargMessage(undoDescription, resultPoint);
    }
}
