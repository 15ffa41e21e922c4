/*
 * Drives the tool that measures a filled polygon's area. The user either picks an existing area
 * object or clicks polygon vertices as the inherited polygon tool does. When the state machine
 * finishes, a text expression computing area( uid ) of the chosen or newly built polygon is added
 * to the sheet's root frame. setup wires the states, postArgumentEvent ends vertex input,
 * buildPreview produces the result, and getTransactionName names the undo entry from the same
 * argument stack.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.FsmEvent;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.steps.BreakWrapperStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.control.impl.fsm.steps.StepGroup;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.IAreaObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.TextObject;

public class FilledPolygonAreaController extends PolygonController {
    /**
     * Event the first group raises when an existing area object was picked; setup maps it straight
     * to finishing, which skips vertex input.
     */
    private final static FsmEvent areaState = new FsmEvent("AREA");

    /**
     * Alternative first step that accepts only IAreaObject instances; inside one group it competes
     * with the polygon's own first-point step.
     */
    private final IInteractiveStep selectAreaStep = new FilteredTool("select-area", "",
            "cursors.filledpolygonarea.step1", IAreaObject.class);

   public FilledPolygonAreaController() {
        super("filledpolygonarea", "undo.create.filledpolygonarea");
    }

    @Override
    protected void setup() {
        // The group offers both first steps at once. Completing the point step re-emits
        // COMPLETED_EVENT, so the controller continues to vertex input, while completing the area
        // pick emits areaState instead.
        StepGroup firstGroup = new StepGroup("point-or-polygon", null,
                "cursors.filledpolygonarea.step1", selectAreaStep, super.firstStep);
        firstGroup.addTransition(super.firstStep, AbstractStep.COMPLETED_EVENT, AbstractStep.COMPLETED_EVENT);
        firstGroup.addTransition(selectAreaStep, AbstractStep.COMPLETED_EVENT, areaState);
        setSteps(firstGroup, nextStep, nextStepAlt, enterKeyTrigger);
        this.addFinalTransition(firstGroup, areaState);
        this.addTransition(firstGroup, AbstractStep.COMPLETED_EVENT, nextStep);
        this.addTransition(nextStep, AbstractStep.COMPLETED_EVENT, nextStepAlt);
        this.addTransition(nextStepAlt, AbstractStep.COMPLETED_EVENT, enterKeyTrigger);
        // enterKeyTrigger loops on itself so any number of further vertices can follow; leaving it
        // needs BREAK_EVENT, which postArgumentEvent posts.
        this.addTransition(enterKeyTrigger, AbstractStep.COMPLETED_EVENT, enterKeyTrigger);
        this.addFinalTransition(enterKeyTrigger, BreakWrapperStep.BREAK_EVENT);

        cursorLocked = true;
        firstStep.setCursorId("cursors.filledpolygonarea.step1");
        firstStep.setTitleId("controllers.filledpolygonarea.firstPoint");
        nextStep.setCursorId("cursors.filledpolygonarea.step1");
        nextStep.setTitleId("controllers.filledpolygonarea.nextPoint");
        nextStepAlt.setCursorId("cursors.filledpolygonarea.step1");
        nextStepAlt.setTitleId("controllers.filledpolygonarea.nextPoint");
        closingStep.setCursorId("cursors.filledpolygonarea.step1");
        closingStep.setTitleId("controllers.filledpolygonarea.nextPoint");
    }

    @Override
    protected ICanvasObject buildPreview(ICanvasObject preview) {
        // Only a finished construction gets the measurement; until then the inherited polygon
        // preview is returned as is.
        if (isFinished()) {
            ISheet sheet = getActiveSheet();
            IAreaObject area;
            // An area object at slot (0,0) means the user picked an existing object; otherwise the
            // parent builds the polygon from the collected vertices.
            if (getArgument(0, 0) instanceof IAreaObject)
                area = (IAreaObject) getArgument(0, 0);
            else
                area = (IAreaObject) super.buildPreview(preview);

            // The expression starts at the origin; the root frame's positioner moves it after it
            // has been added.
            Vector2D location = Vector2D.ZERO;
            TextObject expression = SheetObjects.createExpression(sheet);
            expression.setOrigin(location);
            // A label is attached to the measured object only when the label template asks for
            // automatic labels on measured objects.
            if (area instanceof ILabelable
                    && getApplication().getConstructionDefaults().getLabelTemplate().isAutoLabelMeasured()) {
                ModelHelpers.stickLabel((ILabelable)area, null, Visibility.VISIBLE, sheet, getTransaction());
            }

            String objectName = area.getUid();
            ExpressionGlue glue = (ExpressionGlue) expression.getGlue();
            // The formula refers to the area by its uid, so a uid P1 gives area( P1 ).
            String expressionText = String.format("area( %1$s )", objectName);
            try {
                glue.setScriptAndFormula(ScriptSource.ofExpression(expressionText));
            } catch (CantTransformSource cantTransformSource) {
                // The formula is generated here, so a transform failure is turned into an
                // unchecked exception rather than declared.
                throw new RuntimeException("Code bug");
            }

            // The units suffix and number format come from the workbook's expression template, not
            // from the application defaults used for the label check.
            TextComponent2.ExpressionTemplate expressionTemplate = sheet.getWorkbook().getConstructionDefaults().getExpressionTemplate();
            glue.setShowSuffix(true);
            glue.setSuffix(expressionTemplate.getAreaUnits());
            glue.setResultFormatPattern(expressionTemplate.getAreaFormat());
            // Pushing the expression keeps it on the controller's argument stack alongside the
            // polygon.
            addObject(expression, sheet.getRootFrame());
            pushArgument(expression);
            sheet.getRootFrame().getPositioner().positionObject(getViewCanvas(), expression);
            return area;
        } else
            return super.buildPreview(preview);
    }

    @Override
    protected void postArgumentEvent(boolean first, ICanvasObject peek) {
        // When a further point arrives that is not marked first and the stack is deeper than
        // three, BREAK_EVENT ends the looping enterKeyTrigger state and finishes the construction.
        if (peek instanceof IPointObject && !first && getArgumentsDepth() > 3)
            postEvent(BreakWrapperStep.BREAK_EVENT);
    }

    @Override
    protected String getTransactionName() {
        // Depth one means only the picked area object is on the stack, so that object names the
        // undo entry directly.
        if (getArgumentsDepth() == 1) {
            IAreaObject obj = (IAreaObject) getArgument(0, 0);
            return ResourceHelper.formatMessage(undoDescription, obj);
        } else {
            List args = new ArrayList();
            collectArguments(args);
            // A polygon closed on its first vertex repeats that vertex at the end; the duplicate
            // is dropped, so [A, B, C, A] becomes [A, B, C].
            if (args.get(0) == args.get(args.size() - 1))
                args.remove(args.size() - 1);
            StringBuilder sb = new StringBuilder();
            // Non-point arguments are removed, and each remaining vertex adds one formatted
            // fragment, concatenated in stack order.
            for (Iterator it = args.iterator(); it.hasNext(); ) {
                Object arg = it.next();
                if (!(arg instanceof IPointObject))
                    it.remove();
                else
                    sb.append(ResourceHelper.formatMessage("undo.create.polygon.vertex", arg));
            }
            return ResourceHelper.formatMessage(undoDescription, sb.toString());
        }
    }
}
