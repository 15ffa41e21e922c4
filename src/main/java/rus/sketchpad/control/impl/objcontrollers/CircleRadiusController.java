/*
 * Tool that, once the user picks a circle or arc, creates an expression on the sheet showing that
 * object's radius. A single filtered step accepts any IArcObject, and completing it ends the tool,
 * so all construction work happens in enterState once the controller reports it is finished. The
 * expression is built from the arc's uid and formatted with the workbook's distance units and
 * format. It may be accompanied by a label stuck to the arc, and is then added to the root frame,
 * recorded as an argument and placed by the root frame's positioner.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.undo.Transaction2;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.storage.ConstructionDefaults;

public class CircleRadiusController extends AbstractFsmController {

    private final FilteredTool circleOrArcStep = new FilteredTool("circle-or-arc", "controllers.circle-radius.circle", "cursors.circle-radius.step1", IArcObject.class);
    /**
     * Undo text computed in enterState once the arc is known; getTransactionName returns it, so it
     * is null until the finished state has been entered.
     */
    private String description;

    public CircleRadiusController() {
        super("circle-radius", "undo.create.circle-radius", true);
        setSteps(circleOrArcStep);
        addFinalTransition(circleOrArcStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(Object newState) {
        // Only the final state does work; entering any other state leaves the sheet untouched.
        if (isFinished()) {
            ISheet sheet = getActiveSheet();
            Transaction2 trans = getTransaction();
            TextObject expr = SheetObjects.createExpression(sheet);
            ExpressionGlue glue = (ExpressionGlue) expr.getGlue();
            ConstructionDefaults d = getApplication().getConstructionDefaults();
            // Argument (0, 0) is the picked object; the step filter admits only IArcObject, which
            // is what lets this cast hold.
            IArcObject arc = (IArcObject) getArgument(0, 0);
            String uid = arc.getUid();
            // For an arc whose uid is c3 the text becomes "radius( c3 )".
            String expression = String.format("radius( %s )", uid);
            try {
                glue.setScriptAndFormula(ScriptSource.ofExpression(expression));
            } catch (CantTransformSource e) {
                throw new RuntimeException("Code bug", e);
            }
            // The label depends on the auto-label setting; when the step recorded a second value
            // in slot 0 it is used as the label displacement, otherwise null is passed.
            if (d.getLabelTemplate().isAutoLabelMeasured()) {
                if (getArguments(0).size() > 1) {
                    Vector2D disp = (Vector2D) getArgument(0, 1);
                    ModelHelpers.stickLabel(arc, disp, Visibility.VISIBLE, sheet, trans);
                } else {
                    ModelHelpers.stickLabel(arc, null, Visibility.VISIBLE, sheet, trans);
                }
            }
            description = ResourceHelper.formatMessage(undoDescription, arc);
            TextComponent2.ExpressionTemplate template = sheet.getWorkbook().getConstructionDefaults().getExpressionTemplate();
            // The result is shown with the distance units as a visible suffix and the configured
            // distance format.
            glue.setShowSuffix(true);
            glue.setSuffix(template.getDistanceUnits());
            glue.setResultFormatPattern(template.getDistanceFormat());
            addObject(expr, sheet.getRootFrame());
            pushArgument(expr);
            sheet.getRootFrame().getPositioner().placeObject(getViewCanvas(), expr);
        }
    }

    @Override
    protected String getTransactionName() {
        return description;
    }
}
