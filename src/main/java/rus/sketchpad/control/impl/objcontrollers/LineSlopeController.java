/*
 * Measures the slope of a picked straight line and shows it on the sheet as a TeX-labelled
 * expression. A single step accepts only full lines. Once it completes, enterState creates the
 * expression object, configures it through applyFormula, adds it to the root frame and pushes it
 * as an extra argument. enterState then optionally attaches a label to the line and positions the
 * text. The undo name is computed at that point and returned later by getTransactionName.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.uid.LabelUidGenerator;
import app.uid.UidGenerator;
import app.undo.Transaction2;
import filter.Filter;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.view.TextMode;
import richtext.RichText;

public class LineSlopeController extends AbstractFsmController {
    /**
     * Produces successive label texts from the base letter "k" and the TeX pattern. enterState
     * casts each result to RichText and uses its text as the formula that is shown.
     */
    public static final UidGenerator slopeLabelTemplate = new LabelUidGenerator("k", "\\begin{document}$\\textit{%1$s}_{%2$s}$\\end{document}",
            TextMode.TEX);
    private final FilteredTool lineStep = new FilteredTool("line",
            "controllers.line-slope.line", "cursors.line-slope.step1", new Filter() {
        public boolean evaluate(ICanvasObject element) {
            // Only ILineObject instances whose variant is LineVariant.LINE pass; line objects of
            // any other variant cannot be picked.
            return (element instanceof ILineObject) && ((ILineObject) element).getLineVariant() == LineVariant.LINE;
        }
    });
    /**
     * Stays null until the construction finishes, so getTransactionName returns null before that.
     */
    private String transactionName;

    /**
     * Создать контроллер
     */
    public LineSlopeController() {
        super("line-slope", "undo.create.line-slope", true);
        setSteps(lineStep);
        addFinalTransition(lineStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(final Object state) {
        if (isFinished()) {
            final ISheet sheet = getActiveSheet();
            final Transaction2 transaction = getTransaction();
            final ILineObject line = (ILineObject) getArgument(0, 0);
            final ConstructionDefaults constructionDefaults = getApplication().getConstructionDefaults();
            final TextObject label = SheetObjects.createExpression(sheet);
            // The scriptlet divides the y component of the line's tangent by its x component, both
            // reached through the line uid. For a tangent (2, 1) the result is 0.5.
            applyFormula(label,
                    String.format("%1$s.tangent().y/%1$s.tangent().x", line.getUid()),
                    ((RichText) slopeLabelTemplate.next()).getText(), constructionDefaults);
            ((ExpressionGlue) label.getGlue()).setSuffix("");
            ((ExpressionGlue) label.getGlue()).setShowSuffix(false);
            addObject(label, sheet.getRootFrame());
            pushArgument(label);
            // The line gets its own label only when the construction defaults enable automatic
            // labels for measured objects.
            if (constructionDefaults.getLabelTemplate().isAutoLabelMeasured()) {
                ModelHelpers.stickLabel(line, null, Visibility.VISIBLE, sheet, transaction);
            }
            transactionName = ResourceHelper.formatMessage(undoDescription, line);
            sheet.getRootFrame().getPositioner().position(getViewCanvas(), label);
        }
    }

    private void applyFormula(final TextObject label, final String scriptlet, final String formula,
            final ConstructionDefaults constructionDefaults) {
        final ExpressionGlue glue = (ExpressionGlue) label.getGlue();
        glue.setFormula(formula);
        glue.setShowFormula(true);
        glue.setShowPrefix(false);
        glue.setShowSuffix(false);
        glue.setShowResult(true);
        // The visible formula is the fixed label text and is not derived from the scriptlet. The
        // shown value comes from the scriptlet and is formatted with the calculation format from
        // the defaults.
        glue.setFormulaByExpression(false);
        glue.setScriptletSource(ScriptSource.ofScript(scriptlet));
        glue.setResultFormatPattern(constructionDefaults.getExpressionTemplate().getCalculationFormat());
    }

    @Override
    protected String getTransactionName() {
        return transactionName;
    }
}
