/*
 * Tool that builds a vertical line through a point, drawing a live preview while the point is
 * chosen. After any mouse action in the first step, the second step picks a point. Meanwhile
 * buildPreview, through createVerticalLine, shows a line glued to the fixed vertical direction
 * through a free preview point. When finished, that same line is rewired to the chosen point, the
 * preview point is removed if unused, and the line is moved to the point's owner.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.undo.Transaction2;

import java.awt.event.MouseEvent;

import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.lines.FixedTangentLineGlue;
import rus.sketchpad.model.impl.geom.lines.LineVariant;

public class VerticalLineController extends PreviewStep {

    /**
     * Direction (0, 1) given to every FixedTangentLineGlue built here.
     */
    private static final Vector2D VERTICAL_DIRECTION = new Vector2D(0, 1);

    private final rus.sketchpad.control.impl.fsm.steps.AnyMouseStep firstStep = new rus.sketchpad.control.impl.fsm.steps.AnyMouseStep("first-point", "controllers.verticalline.firstPoint", "cursors.verticalline.step1");
    /**
     * Both steps share the same name, message and cursor keys; this one also filters out existing
     * arguments and gets its preview from StepPreview.
     */
    private final rus.sketchpad.control.impl.fsm.steps.SmartPointTool secondStep = new rus.sketchpad.control.impl.fsm.steps.SmartPointTool("first-point", "controllers.verticalline.firstPoint", "cursors.verticalline.step1", new StepPreview(), notInArguments) {
        {
            setTreatReleaseAsPressed(false);
        }
    };

    public VerticalLineController() {
        super("verticalline", "undo.create.verticalline", true);
        setSteps(firstStep, secondStep);
        addTransition(firstStep, AbstractStep.COMPLETED_EVENT, secondStep);
        addFinalTransition(secondStep, AbstractStep.COMPLETED_EVENT);
        setArity(1);
    }

    /**
     * Reached through buildPreview: in the second step it returns a new preview line, once
     * finished it completes target, and in any other state it returns target unchanged.
     */
    protected ILineObject createVerticalLine(ILineObject target) {
        ISheet sheet = getSheet();
        if (this.getCurrentState() == secondStep) {
            // while picking the point, show a vertical line through a free preview point
            IPointObject anchorPoint = SheetObjects.createEmptyPoint(sheet);
            SheetObjects.glueToFreePosition(anchorPoint, (Vector2D) null);
            setCurrentStepPreview(anchorPoint);
            ILineObject previewLine = SheetObjects.createLine(sheet, LineVariant.LINE);
            FixedTangentLineGlue tangentGlue = new FixedTangentLineGlue(VERTICAL_DIRECTION, anchorPoint);
            previewLine.setGlue(tangentGlue);
            return previewLine;
        } else if (isFinished()) {
            final IPointObject preview = (IPointObject) getCurrentStepPreview();
            final IPointObject point = (IPointObject) getArgument(1, 0);
            // When the picked point is not the preview point, parent 0 of the line is switched to
            // it and the preview removed; otherwise the preview point itself becomes the line's
            // anchor.
            if (preview != point) {
                target.setParent(0, point);
                removeObject(preview);
            }
            // Keeps the line in the same owner as its anchor point.
            if (point.getOwner() != target.getOwner()) {
                moveObject(target, point.getOwner());
            }
        }
        return target;
    }

    /**
     * Sends a synthetic mouse-moved event with all coordinates zero to the current step, which
     * must be an IInteractiveStep, before a tuple of arguments is processed.
     */
    @Override
    protected void beforeTuple(Object[] arguments) {
        ((IInteractiveStep) this.getCurrentState()).mouseMoved(new MouseEvent(getViewCanvas().getComponent(), 0, 0, 0, 0, 0, 0, false));
    }

    @Override
    public void cancel() {
        // Resets only when the transaction already holds changes, while the dispatcher is told of
        // the cancellation in every case.
        Transaction2 transaction2 = getTransaction();
        if (transaction2 != null && !transaction2.isEmpty()) {
            reset();
        }
        getActionDispatcher().constructionCanceled();
    }

    @Override
    protected ICanvasObject buildPreview(ICanvasObject preview) {
        return createVerticalLine((ILineObject) preview);
    }
}
