/*
 * Lets the user pick one circle or arc and then creates a text expression that measures the arc's
 * angle. The picking step's completed event is the only transition, and it is final, so enterState
 * does all its work on the first finished entry. It builds an angle script from the arc's uid, may
 * stick a label on the arc, and takes suffix and number format from the workbook's expression
 * template. It then adds the expression to the root frame, pushes it as an argument and places it.
 * The undo text computed there is what getTransactionName returns.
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
import rus.sketchpad.model.AngleMU;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.storage.ConstructionDefaults;

public class ArcValueController extends AbstractFsmController {
    /**
     * The last constructor argument is the class filter, so this step only accepts objects that
     * are IArcObject instances.
     */
    private final FilteredTool arcStep = new FilteredTool
            ("circle-or-arc",
                    "controllers.arc-value.arc",
                    "cursors.arc-value.step1",
                    IArcObject.class
            );

    /**
     * This is only assigned in enterState once the controller is finished, so getTransactionName
     * returns null before the expression is built.
     */
    private String undoText;

    public ArcValueController() {
        super("arc-value", "undo.create.arc-value", true);
        setSteps(arcStep);
        // With a single step, completing it finishes the machine, and isFinished becomes true in
        // the following enterState call.
        addFinalTransition(arcStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(Object event) {
        if (isFinished()) {
            final ISheet sheet = getActiveSheet();
            final Transaction2 tx = getTransaction();
            final TextObject expression = SheetObjects.createExpression(sheet);
            final ExpressionGlue glue = (ExpressionGlue) expression.getGlue();
            final ConstructionDefaults settings = getApplication().getConstructionDefaults();
            // The first element of the first tuple is the picked arc; the cast relies on the
            // step's IArcObject filter.
            final IArcObject arc = (IArcObject)getArgument(0, 0);
            final String arcuid = arc.getUid();
            final TextComponent2.ExpressionTemplate template = sheet.getWorkbook().getConstructionDefaults().getExpressionTemplate();
            // The angle units of the template pick the pattern: radians give "angle( X )", and any
            // other unit gives "toDegrees( angle(X) )", where X is the arc uid.
            final String script = String.format(
                    (AngleMU.RADIAN == template.getAngleUnits() ? "angle( %s )" : "toDegrees( angle(%s) )"),
                    arcuid);
            try {
                glue.setScriptAndFormula(ScriptSource.ofExpression(script));
            } catch (CantTransformSource cantTransformSource) {
                // The script comes only from a fixed pattern and an object uid, so a failed
                // transform is rethrown unchecked instead of being handled.
                throw new RuntimeException("Code bug", cantTransformSource);
            }
            // create label
            if (settings.getLabelTemplate().isAutoLabelMeasured()) {
                // A second element in the first tuple is cast to Vector2D and used as the label
                // position; without it the label is stuck with a null position.
                if (getArguments(0).size() > 1) {
                    ModelHelpers.stickLabel(arc, (Vector2D)getArgument(0, 1), Visibility.VISIBLE, sheet, tx);
                } else {
                    ModelHelpers.stickLabel(arc, null, Visibility.VISIBLE, sheet, tx);
                }
            }
            // The undo description is formatted with the arc as its argument, and
            // getTransactionName reports the result.
            undoText = ResourceHelper.formatMessage(undoDescription, arc);
            glue.setShowSuffix(true);
            glue.setSuffix(template.getAngleUnits().getLocalizedNotation());
            glue.setResultFormatPattern(template.getAngleFormat());
            // The glue is fully configured before the expression is added to the root frame and
            // pushed as the controller's newest argument.
            addObject(expression, sheet.getRootFrame());
            pushArgument(expression);
            // position expression
            sheet.getRootFrame().getPositioner()
                    .place(getViewCanvas(), expression);
        }
    }

    @Override
    protected String getTransactionName() {
        return undoText;
    }
}
