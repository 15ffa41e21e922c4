/*
 * Builds a horizontal line in two steps: a first mouse step of any kind, then a point pick. During
 * the pick, the live preview is a line with the fixed direction (1, 0) through a temporary point.
 * updateLine makes that preview when the point step is entered, and on finish attaches the line to
 * the point actually picked. cancel rolls back only when the transaction already holds changes.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.undo.Transaction2;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.steps.AnyMouseStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.lines.FixedTangentLineGlue;
import rus.sketchpad.model.impl.geom.lines.LineVariant;

import java.awt.event.MouseEvent;

public class HorizontalLineController extends PreviewStep {
    /**
     * Direction handed to FixedTangentLineGlue for every preview line this controller creates.
     */
    private static final Vector2D unitX = new Vector2D(1.0, 0.0);
    private static final Vector2D maxVector = new Vector2D(Double.MAX_VALUE, Double.MAX_VALUE);
    private final AnyMouseStep firstStep = new AnyMouseStep("first-point",
            "controllers.horizontalline.firstPoint", "cursors.horizontalline.step1");
    private final SmartPointTool lineStep = new SmartPointTool("first-point",
            "controllers.horizontalline.firstPoint", "cursors.horizontalline.step1",
            new PreviewStep.StepPreview(), excludeFilter) {

        {
            setTreatReleaseAsPressed(false);
        }
    };

    /**
     * Инициализация контроллера горизонтальной прямой
     */
    public HorizontalLineController() {
        super("horizontalline", "undo.create.horizontalline");
        setSteps(firstStep, lineStep);
        addTransition(firstStep, AbstractStep.COMPLETED_EVENT, lineStep);
        addFinalTransition(lineStep, AbstractStep.COMPLETED_EVENT);
        setArity(1);
    }

    protected ILineObject updateLine(final ILineObject existing) {
        ISheet sheet = getSheet();
        Object state = getCurrentState();
        if (state == lineStep) {
            IPointObject temp = SheetObjects.createEmptyPoint(sheet);
            // The temporary point is glued to a free position with a null vector rather than being
            // seeded from an earlier point. It is both the step preview and the line's only
            // parent.
            SheetObjects.glueToFreePosition(temp, (Vector2D) null);
            setCurrentStepPreview(temp);
            ILineObject line = SheetObjects.createLine(sheet, LineVariant.LINE);
            line.setGlue(new FixedTangentLineGlue(unitX, temp));
            return line;
        } else if (isFinished()) {
            IPointObject currentPoint = (IPointObject) getCurrentStepPreview();
            IPointObject subject = (IPointObject) getArgument(1, 0);
            // When a different object from the temporary point was picked, the line's parent 0 is
            // rebound to it and the temporary point is removed.
            if (currentPoint != subject) {
                existing.setParent(0, subject);
                removeObject(currentPoint);
            }

        }
        return existing;
    }

    @Override
    protected void beforeTuple(final Object[] t) {
        // Before each tuple, the current step receives a synthetic mouse-move event on the view's
        // component, with zero coordinates and no modifiers. The current state must be an
        // IInteractiveStep, or the cast throws ClassCastException.
        IInteractiveStep state = (IInteractiveStep) getCurrentState();
        state.mouseMoved(new MouseEvent(getViewCanvas().getComponent(), 0, 0L, 0, 0, 0, 0, false));
    }

    @Override
    public void cancel() {
        Transaction2 changes = getTransaction();
        // reset runs only when the transaction is non-null and non-empty. The dispatcher is told
        // the construction was canceled in either case.
        if (changes != null && !changes.isEmpty()) {
            reset();
        }
        getActionDispatcher().constructionCanceled();
    }

    @Override
    protected ICanvasObject buildPreview(final ICanvasObject existing) {
        return updateLine((ILineObject) existing);
    }
}
