/*
 * Builds a new object by combining picked objects with one operator given to the constructor. The
 * first pick chooses the branch. Value expressions are joined into a formula on a new expression
 * object. Vectors are summed or differenced into a new vector, or for "*" put into a dotprod
 * formula. Areas are merged by a constructive area operation. Each second-phase step loops on
 * itself, so every further pick re-enters enterState and rebuilds the result from all arguments;
 * Enter ends the loop, and the vector branch then asks for an origin point.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.KeyStroke;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.FsmEvent;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.steps.BreakWrapperStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.control.impl.fsm.steps.MultiFilterStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.SourceType;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.model.IAreaObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.IValueObject;
import rus.sketchpad.model.IVectorObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.geom.cag.AreaGlue;
import rus.sketchpad.model.impl.geom.cag.CAGOperation;
import rus.sketchpad.model.impl.geom.cag.CagOperationGlue;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.styles.ComponentStyle;
import app.undo.PropertyChange;
import geom.vector.AbstractVectorGlue;
import geom.vector.SumVectorGlue;
import geom.vector.VectorObject;
import filter.AndFilter;
import filter.ExactTypeFilter;
import filter.Filter;
import filter.ValueFilter;

public class ExpressionArithmeticController extends AbstractFsmController {
    /**
     * Events raised by the first MultiFilterStep to choose the branch; the constructor registers
     * one transition for each of these instances.
     */
    private static final FsmEvent expressionState = new FsmEvent("EXPRESSION");
    private static final FsmEvent vectorState = new FsmEvent("VECTOR");
    private static final FsmEvent vectorOrAreaState = new FsmEvent("VECTOR");

    /**
     * Accepts value operands, both for the first pick in division mode and, combined with
     * notInArguments, for later expression picks.
     */
    public static final Filter expressionFilter = ValueFilter.INSTANCE;
    /**
     * Used only when the operator is "/"; its empty title and cursor ids are replaced in the
     * constructor.
     */
    private final FilteredTool firstExpressionStep=
        new FilteredTool("select-expression-1", "", "", expressionFilter);
    private final IInteractiveStep initialStep;
    private final FilteredTool vectorStep =
            new FilteredTool("select-vector-2", "controllers.expression.arithmetic", "cursors.expression.vector-origin", new Filter() {
                public boolean evaluate(ICanvasObject obj) {
                    // vectorObject is read each time the filter runs, so the sum vector being
                    // built cannot be picked as its own operand; notInArguments also rejects
                    // objects already chosen.
                    return obj instanceof IVectorObject && obj != vectorObject && notInArguments.evaluate(obj);
                }
            });

    private final FilteredTool areaStep =
            new FilteredTool("select-area-2", "controllers.expression.arithmetic", "cursors.expression", new Filter() {
                public boolean evaluate(ICanvasObject obj) {
                    // The same rule for areas: the area under construction is excluded along with
                    // anything already an argument.
                    return obj instanceof IAreaObject && obj != areaObject && notInArguments.evaluate(obj);
                }
            });
    private final FilteredTool expressionStep =
            new FilteredTool("select-expression-2", "controllers.expression.arithmetic", "cursors.expression", new AndFilter(expressionFilter, notInArguments));
    /**
     * These wrappers make each second-phase tool end on the Enter key, raising
     * BreakWrapperStep.BREAK_EVENT, which the transitions treat as the end of the repeated
     * selection.
     */
    private final BreakWrapperStep expressionEnterStep =
            new BreakWrapperStep(expressionStep, KeyStroke.getKeyStroke("ENTER"), false);
    private final BreakWrapperStep vectorEnterStep =
            new BreakWrapperStep(vectorStep, KeyStroke.getKeyStroke("ENTER"), false);
    private final BreakWrapperStep areaEnterStep =
            new BreakWrapperStep(areaStep, KeyStroke.getKeyStroke("ENTER"), false);

    /**
     * Picks the origin point of the resulting vector after the vector loop breaks.
     */
    private final SmartPointTool originStep =
        new SmartPointTool("select-vector-origin", "", "");

    /**
     * Result state of the current run. Each branch fills its own pair, and the glue is kept so
     * that later picks can extend it.
     */
    private transient TextObject expressionObject;
    private transient ExpressionGlue expressionGlue;

    private transient VectorObject vectorObject;
    private transient SumVectorGlue vectorSumGlue;

    private transient AreaGlue areaObject;
    private transient IGlue areaGlue;

    /**
     * The area code handles "+", "*", "/" and "-", and the vector code handles "+", "-" and "*".
     * createExpression inserts the operator verbatim between formula terms.
     */
    private final String operator;

    public ExpressionArithmeticController(String type, String aOperator, String firstCursor, String firstTitle, String secondCursor, String secondTitle) {
        super(type, "undo.add.description");
        this.operator = aOperator;
        setClearSelection(true);
        setCommandAtomicy(true);
        // Division has no vector or area branch: the first pick must be an expression, and only
        // the expression loop is wired.
        boolean divide = "/".equals(aOperator);
        if (divide) {
            firstExpressionStep.setCursorId(firstCursor);
            firstExpressionStep.setTitleId(firstTitle);
            initialStep = firstExpressionStep;
        } else {
            // Filter order maps to event order. An exact IVectorObject raises vectorState, a value
            // raises expressionState, and an exact IAreaObject raises vectorOrAreaState.
            initialStep = new MultiFilterStep("select-expression-or-vector", firstTitle, firstCursor,
                new Filter[]{
						new ExactTypeFilter(IVectorObject.class),
						expressionFilter,
						new ExactTypeFilter(IAreaObject.class)}, new FsmEvent[]{vectorState, expressionState, vectorOrAreaState});
        }
		// All three second-phase tools share the second cursor and title, since only one branch
		// runs per command.
		vectorStep.setCursorId(secondCursor);
		vectorStep.setTitleId(secondTitle);
        expressionStep.setCursorId(secondCursor);
        expressionStep.setTitleId(secondTitle);
        areaStep.setCursorId(secondCursor);
        areaStep.setTitleId(secondTitle);

        setSteps(initialStep, expressionEnterStep, vectorEnterStep, areaEnterStep, originStep);
        if (!divide) {
            addTransition(initialStep, vectorState, vectorEnterStep);
            addTransition(initialStep, expressionState, expressionEnterStep);
            addTransition(initialStep, vectorOrAreaState, areaEnterStep);
            // COMPLETED_EVENT leads back into the same step, so each extra vector pick re-enters
            // enterState and updates the sum; only the break event moves on to originStep.
            addTransition(vectorEnterStep, AbstractStep.COMPLETED_EVENT, vectorEnterStep);
            addTransition(vectorEnterStep, BreakWrapperStep.BREAK_EVENT, originStep);
            addFinalTransition(originStep, AbstractStep.COMPLETED_EVENT);

            // Areas finish directly on the break event, with no origin point to pick.
            addTransition(areaEnterStep, AbstractStep.COMPLETED_EVENT, areaEnterStep);
            addFinalTransition(areaEnterStep, BreakWrapperStep.BREAK_EVENT);
        } else {
            // In division mode, completing the first pick goes straight to the expression loop.
            addTransition(initialStep, AbstractStep.COMPLETED_EVENT, expressionEnterStep);
        }
        addTransition(expressionEnterStep, AbstractStep.COMPLETED_EVENT, expressionEnterStep);
        addFinalTransition(expressionEnterStep, BreakWrapperStep.BREAK_EVENT);
    }

    @Override
    protected void enterState(Object param) {
        // enterState runs on every entry, including each loop re-entry, so the builders see a
        // growing argument stack. When the vector branch finishes, the last argument is the point
        // from originStep, and it becomes the new vector's origin.
        if (param == expressionEnterStep) {
            createExpression();
        } else if (param == vectorEnterStep) {
            fixTargetFrame();
            combineVectors();
        } else if (param == areaEnterStep) {
            fixTargetFrame();
            combineAreas();
        } else if (isFinished() && vectorObject != null) {
            // Точка начала вектора - последний выбранный аргумент
            IPointObject p = (IPointObject) getArgument(getArgumentsDepth()-1, 0);
            ((AbstractVectorGlue) vectorObject.getGlue()).setOriginPoint(p);
        }
    }

    private void combineAreas() {
        // Nothing is built until a second area has been picked, that is, until the depth is above
        // 1.
        int depth = getArgumentsDepth();
        if (depth > 1) {
            boolean create = false;
            // The result area is created and pushed only once; later entries only replace its
            // glue.
            if (areaObject == null) {
                areaObject = SheetObjects.createArea(getActiveSheet());
                create = true;
            }
            List<IAreaObject> lst = new ArrayList<IAreaObject>();
            collectArgumentsOfType(IAreaObject.class, lst);
            // After its first push the result is itself an argument, so it is removed to keep it
            // out of its own operand list.
            lst.remove(areaObject);
            // The glue is rebuilt from the full list each time. With "+", picking A and B gives
            // union(A, B), and a third pick C makes it union(A, B, C).
            if (operator.equals("+")) {
                areaGlue = new CagOperationGlue(lst, CAGOperation.UNION);
            } else if (operator.equals("*")) {
                areaGlue = new CagOperationGlue(lst, CAGOperation.INTERSECT);
            } else if (operator.equals("/")) {
                areaGlue = new CagOperationGlue(lst, CAGOperation.EXCLUSIVE_OR);
            } else if (operator.equals("-")) {
                areaGlue = new CagOperationGlue(lst, CAGOperation.SUBTRUCTIONS);
            } else {
                throw new UnsupportedOperationException("Operation not implemented for areas yet");
            }
            areaObject.setGlue(areaGlue);
            if (create) {
                pushArgument(areaObject);
            }
        }
    }

    private void combineVectors() {
        int argsDepth=getArgumentsDepth();
        // Both "+" and "-" use the sum glue; "-" differs only in subtracting the later vectors.
        boolean plusMinus = "+-".indexOf(operator)>=0;
        boolean mult = operator.equals("*");
        // Depth 1 means only the first vector is picked, so the result object is created here;
        // later depths only extend it.
        if (argsDepth==1) {
			ISheet sheet = getActiveSheet();
			ViewCanvas canvas = getViewCanvas();
            IVectorObject source = (IVectorObject) getArgument(0, 0);
            if (plusMinus) {
                // Создаем новый вектор, который является сложением.
                vectorObject = SheetObjects.createVector(sheet);
                vectorObject.setOrigin(source.getOrigin());

                // The sum starts at the source vector's origin point and holds the source as its
                // first term, so after one pick it equals that vector.
                vectorSumGlue = new SumVectorGlue(((AbstractVectorGlue) source.getGlue()).getOriginPoint());
                vectorObject.setGlue(vectorSumGlue);
                vectorSumGlue.addVector(source);
                addObject(vectorObject, getTargetFrame());
                pushArgument(vectorObject);
            } else if (mult) {
                // For "*" the result is an expression object that shows formula and result,
                // without prefix or suffix; its dotprod formula is written when the second vector
                // arrives.
                expressionObject = SheetObjects.createExpression(sheet);
				((ComponentStyle) expressionObject.getStyle()).setResizeByContent(true);
                final TextComponent2.ExpressionTemplate template = sheet.getWorkbook().getConstructionDefaults().getExpressionTemplate();
                expressionGlue = (ExpressionGlue) expressionObject.getGlue();
                expressionGlue.setResultFormatPattern(template.getCalculationFormat());
                expressionGlue.setShowFormula(true);
                expressionGlue.setShowResult(true);
                expressionGlue.setShowSuffix(false);
                expressionGlue.setShowPrefix(false);
                expressionGlue.setSuffix("");

                expressionObject.setOrigin(Vector2D.ZERO);
				addObject(expressionObject, getTargetFrame());
				getTargetFrame().getPositioner().position(canvas, expressionObject);
				pushArgument(expressionObject);
				canvas.ensureVisible(expressionObject);
            } else {
                // Any other operator, such as "/", has no vector branch and fails here.
                throw new IllegalStateException("");
            }
        } else if (argsDepth>1) {
            if (plusMinus) {
                if ("+".equals(operator)) {
                    // Only the newest argument, at depth argsDepth-1, is added or subtracted,
                    // because earlier terms are already in the glue.
                    vectorSumGlue.addVector((IVectorObject) getArgument(argsDepth-1, 0));
                } else {
                    vectorSumGlue.subtractVector((IVectorObject) getArgument(argsDepth-1, 0));
                }
            } else if (mult) {
                // Здесь $dotprod$
                StringBuilder buf = new StringBuilder();
                // Collects every vector across all argument levels in pick order, separated by
                // ";". The expression object is not a vector and is skipped. For vectors whose
                // terms are a and b, the formula becomes "dotprod(a;b)".
                for (int i=0; i<argsDepth; i++) {
                    for (Object obj : getArguments(i)) {
                        if (obj instanceof IVectorObject) {
                            IVectorObject vo = (IVectorObject) obj;
                            if (buf.length() > 0) {
                                buf.append(";").append(formulaTermOf(vo));
                            } else {
                                buf.append(formulaTermOf(vo));
                            }
                        }
                    }
                }
                buf.insert(0, "dotprod(").append(")");
                String s = buf.toString();
                // Both properties go through the transaction as PropertyChange entries, so the
                // edit belongs to the same undoable command.
                getTransaction().addChange(new PropertyChange(expressionObject, "glue.scriptletSource", ScriptSource.ofExpression(s)));
                getTransaction().addChange(new PropertyChange(expressionObject, "glue.formula", String.format("<formula formula=\"%1$s\"></formula>", s) ));
                // Posting the break at once limits the dot product to two vectors: the second pick
                // ends the loop.
                postEvent(BreakWrapperStep.BREAK_EVENT);
            }
        }
    }

    /**
     * On the first pick, copies the operand into a new expression object. Each later pick rebuilds
     * the whole formula from all value arguments joined by the operator.
     */
    private void createExpression() {
        int argsDepth=getArgumentsDepth();
        if (argsDepth==1) {
			ISheet sheet = getActiveSheet();
			ViewCanvas canvas = getViewCanvas();
            ICanvasObject source = (ICanvasObject) getArgument(0, 0);
            // Создаем новый объект-выражение.
            expressionObject = SheetObjects.createExpression(sheet);
			((ComponentStyle) expressionObject.getStyle()).setResizeByContent(true);
            final TextComponent2.ExpressionTemplate template = sheet.getWorkbook().getConstructionDefaults().getExpressionTemplate();
            expressionGlue = (ExpressionGlue) expressionObject.getGlue();
            expressionGlue.setResultFormatPattern(template.getCalculationFormat());

            expressionGlue.setShowFormula(true);
            expressionGlue.setShowResult(true);
            expressionGlue.setShowSuffix(true);
            expressionGlue.setShowPrefix(false);

            // When the operand is itself an expression, its suffix visibility is copied. The
            // suffix text is copied only if that expression shows its result; otherwise it is set
            // to empty.
            if (source.getGlue() instanceof ExpressionGlue) {
                ExpressionGlue sourceGlue = (ExpressionGlue) source.getGlue();
                expressionGlue.setShowSuffix(sourceGlue.isShowSuffix());
                if (sourceGlue.isShowResult()) {
                    expressionGlue.setSuffix(sourceGlue.getSuffix());
                } else {
                    expressionGlue.setSuffix("");
                }
            }
            // With one operand, the formula is just that operand's term, so the new object mirrors
            // its value.
            try {
                expressionGlue.setScriptAndFormula(ScriptSource.ofExpression(formulaTermOf(source)));
            } catch (CantTransformSource cantTransformSource) {
                throw new RuntimeException(cantTransformSource);
            }
			expressionObject.setOrigin(Vector2D.ZERO);
			addObject(expressionObject, getTargetFrame());
			getTargetFrame().getPositioner().position(canvas, expressionObject);
			pushArgument(expressionObject);
			canvas.ensureVisible(expressionObject);
        } else if (argsDepth>1) {
            // Соединяем выражения оператором
            // Также проверяем на одинаковые суффиксы

            StringBuilder buf = new StringBuilder();
            // commonSuffix stays null until the first operand with an expression glue is seen.
            String commonSuffix = null;
            // Suffixes survive only addition and subtraction. For "*" or "/", sameSuffix starts
            // false, so the result never shows a suffix.
            boolean sameSuffix = "+-".indexOf(operator)>=0;
            for (int i=0; i<argsDepth; i++) {
                for (Object obj : getArguments(i)) {
                    // The result object is also an argument, so it is skipped to keep it out of
                    // its own formula.
                    if (obj instanceof IValueObject && obj != expressionObject) {
                        if (obj instanceof TextObject) {
                            TextObject to = (TextObject) obj;
                            IGlue glue = to.getGlue();
                            if (glue instanceof ExpressionGlue) {
                                ExpressionGlue eg = (ExpressionGlue) glue;
                                // A hidden suffix counts as "". Two operands both showing "cm"
                                // keep "cm"; "cm" with a hidden suffix or with "m" drops it.
                                String suffix = eg.isShowSuffix()?eg.getSuffix():"";
                                if (commonSuffix == null) {
                                    commonSuffix = suffix;
                                } else {
                                    sameSuffix &= IoUtils.nullSafeEquals(suffix, commonSuffix);
                                }
                            } else {
                                // A text object without an expression glue disables the common
                                // suffix. Value objects that are not text objects do not affect
                                // it.
                                sameSuffix = false;
                            }
                        }
                        // Terms are joined in pick order with no added grouping, so picks a, b, c
                        // with "-" give "a-b-c"; formulaTermOf brackets compound operands.
                        if (buf.length() > 0) {
                            buf.append(operator).append(formulaTermOf((IValueObject) obj));
                        } else {
                            buf.append(formulaTermOf((IValueObject) obj));
                        }
                    }
                }
            }
            String s = buf.toString();
            getTransaction().addChange(new PropertyChange(expressionObject, "glue.scriptletSource", ScriptSource.ofExpression(s)));
            getTransaction().addChange(new PropertyChange(expressionObject, "glue.formula", String.format("<formula formula=\"%1$s\"></formula>", s) ));
            // An empty common suffix is also hidden.
            if (commonSuffix != null && commonSuffix.length() > 0 && sameSuffix) {
                // Устанавливаем общий суффикс
                getTransaction().addChange(new PropertyChange(expressionObject, "glue.showSuffix", true));
                getTransaction().addChange(new PropertyChange(expressionObject, "glue.suffix", commonSuffix));
            } else {
                // Убираем суффикс
                getTransaction().addChange(new PropertyChange(expressionObject, "glue.showSuffix", false));
                getTransaction().addChange(new PropertyChange(expressionObject, "glue.suffix", ""));
            }
        }
    }

    /**
     * Returns the token for an object in a formula. A compound expression is wrapped as "(uid)" to
     * keep its grouping, so an operand defined as "x+y" used with "*" stays bracketed.
     */
    private String formulaTermOf(ICanvasObject object) {
        if (object instanceof TextObject) {
            TextObject source = (TextObject) object;
            IGlue sourceGlue = source.getGlue();
            if (sourceGlue instanceof ExpressionGlue) {
                ExpressionGlue eg = (ExpressionGlue) sourceGlue;
                ScriptSource src = eg.getScriptletSource();
                if (src.getType() == SourceType.EXPRESSION) {
                    // Составное выражение берем в скобки
                    String s = src.getSource();
                    // Any of + - * / ^ anywhere in the source makes it count as compound.
                    if (s.indexOf('+')>=0 || s.indexOf('-')>=0
                            || s.indexOf('*')>=0 || s.indexOf('/')>=0
                            || s.indexOf('^')>=0) {
                        return "("+object.getUid()+")";
                    }
                }
            }
        }
        // Every other object, including simple expressions, is referenced by the uid of
        // ModelHelpers.standartSubstitution rather than by its own uid.
        return ModelHelpers.standartSubstitution(object).getUid();
    }

	@Override
	protected void reset() {
		// The builders test these fields, and combineAreas creates an area only when areaObject is
		// null. Clearing them makes the next run create fresh objects instead of extending the old
		// ones.
		expressionObject = null;
		expressionGlue = null;
		vectorObject = null;
		vectorSumGlue = null;
        areaObject = null;
        areaGlue = null;
		super.reset();
	}

    @Override
    protected void postArgumentEvent(boolean add, ICanvasObject argument) {
        // Removing an argument while more than two levels are on the stack ends the current loop,
        // just as Enter does.
        if (!add && getArgumentsDepth()>2) {
            postEvent(BreakWrapperStep.BREAK_EVENT);
        }
    }

    @Override
    protected String getTransactionName() {
        // The undo name refers to whichever result object exists, checked in the order expression,
        // vector, area. With none, the name is formatted without an argument.
        if (expressionObject != null) {
            return ResourceHelper.formatVarargMessage(undoDescription, expressionObject);
        }
        else if (vectorObject != null) {
            return ResourceHelper.formatVarargMessage(undoDescription, vectorObject);
        }
        else if (areaObject != null) {
            return ResourceHelper.formatVarargMessage(undoDescription, areaObject);
        }
        return ResourceHelper.formatVarargMessage(undoDescription);
    }

    @Override
    protected Collection getTuples(List args) {
        // Every argument goes into one tuple in selection order, with no filtering or reordering.
        return Collections.singletonList(args.toArray(new Object[args.size()]));
    }
}
