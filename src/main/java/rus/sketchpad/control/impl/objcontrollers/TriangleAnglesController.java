/*
 * Tool that measures all three angles of a triangle given by three picked points. Three point
 * steps run in sequence, the second and third rejecting points already chosen, and the third
 * completes the tool. On finish each vertex gets a visible label. createAngleLabel then adds one
 * expression per vertex, formatted with the workbook's angle units, to the root frame and pushes
 * each as an argument.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.undo.Transaction2;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.AngleMU;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.TextObject;

public class TriangleAnglesController extends AbstractFsmController {

    private final SmartPointTool firstStep = new SmartPointTool("first-step", "controllers.triangleangles.firstPoint", "cursors.triangleangles.step1");
    private final SmartPointTool secondStep = new SmartPointTool("second-step", "controllers.triangleangles.secondPoint", "cursors.triangleangles.step2", notInArguments);
    private final SmartPointTool thirdStep = new SmartPointTool("third-step", "controllers.triangleangles.thirdPoint", "cursors.triangleangles.step3", notInArguments);

    public TriangleAnglesController() {
        super("triangleangles", "undo.create.triangleangles");
        setSteps(firstStep, secondStep, thirdStep);
        addTransition(firstStep, AbstractStep.COMPLETED_EVENT, secondStep);
        addTransition(secondStep, AbstractStep.COMPLETED_EVENT, thirdStep);
        addFinalTransition(thirdStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(Object newState) {
        if (newState == firstStep) {
            // The target frame is fixed when the first step is entered, before any point is
            // picked.
            fixTargetFrame();
        }
        if (isFinished()) {
            IPointObject point0 = (IPointObject) getArgument(0, 0);
            IPointObject point1 = (IPointObject) getArgument(1, 0);
            IPointObject point2 = (IPointObject) getArgument(2, 0);
            ISheet sheet = getActiveSheet();
            Transaction2 trans = getTransaction();
            ModelHelpers.stickLabel(point0, null, Visibility.VISIBLE, sheet, trans);
            ModelHelpers.stickLabel(point1, null, Visibility.VISIBLE, sheet, trans);
            ModelHelpers.stickLabel(point2, null, Visibility.VISIBLE, sheet, trans);
            // one angle measurement per triangle vertex
            createAngleLabel(sheet, point2, point0, point1);
            createAngleLabel(sheet, point0, point1, point2);
            createAngleLabel(sheet, point1, point2, point0);
        }
    }

    /**
     * Builds one angle readout at vertex point1 between point0 and point2, showing formula, result
     * and unit suffix but no prefix.
     */
    private TextObject createAngleLabel(ISheet sheet, IPointObject point0, IPointObject point1, IPointObject point2) {
        TextObject expr = SheetObjects.createExpression(sheet);
        ExpressionGlue glue = (ExpressionGlue) expr.getGlue();
        glue.setShowPrefix(false);
        glue.setShowFormula(true);
        glue.setShowSuffix(true);
        glue.setShowResult(true);

        TextComponent2.ExpressionTemplate tmpl = sheet.getWorkbook().getConstructionDefaults().getExpressionTemplate();
        glue.setSuffix(tmpl.getAngleUnits().getLocalizedNotation());
        glue.setResultFormatPattern(tmpl.getAngleFormat());

        // The uids go in reverse order (point2, point1, point0). Radians use angle and other units
        // use deg180, both wrapped in abs so the reading is non-negative; with uids a, b, c for
        // point0 to point2 in radians the text is "abs( angle ( c ; b ; a ) )".
        String expression = String.format(
                AngleMU.RADIAN == tmpl.getAngleUnits() ? "abs( angle ( %1$s ; %2$s ; %3$s ) )" : "abs( deg180 ( %1$s ; %2$s ; %3$s ) )",
                point2.getUid(), point1.getUid(), point0.getUid());
        try {
            glue.setScriptAndFormula(ScriptSource.ofExpression(expression));
        } catch (CantTransformSource e) {
            // The pattern is fixed, so a transform failure is a programming error and ends in an
            // Error.
            throw new Error("Code bug");
        }
        // Added to the root frame but placed by the target frame's positioner.
        addObject(expr, sheet.getRootFrame());
        pushArgument(expr);
        getTargetFrame().getPositioner().placeObject(getViewCanvas(), expr);
        return expr;
    }

    @Override
    protected String getTransactionName() {
        // The undo text names the three vertices in pick order.
        return ResourceHelper.formatMessage(undoDescription, getArgument(0, 0), getArgument(1, 0), getArgument(2, 0));
    }
}
