/*
 * Draws the graph of a one-variable function as a curve of (x, f(x)) points for the owning
 * LocusObject, and finds where a line segment crosses that graph. validate clips the function's
 * definition interval to the current borders. When the function is a UnivariateScalarFunction with
 * an analyzed form, validate splits that range into its domain pieces, then rasterizes
 * ClampedXSampler over the segments. attach registers a presentation dependency on the function's
 * tracker and a style listener; detach removes both, and setParent moves the dependency to a
 * replacement function. intersection uses a lazily built Rational form of expression sources,
 * which objectChanged drops on math changes, to solve line crossings as polynomial roots.
 */
package locus;

import gnu.trove.TDoubleArrayList;

import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jscience.mathematics.function.Constant;
import org.jscience.mathematics.function.Polynomial;
import org.jscience.mathematics.function.Variable;
import org.jscience.mathematics.number.Float64;

import functions.AnalyticFunction;
import app.math.interval.Interval;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.ParametricCurve;
import rus.sketchpad.helpers.PointMeasure;
import rus.sketchpad.helpers.expressions.Operator;
import rus.sketchpad.helpers.expressions.analyze.algorithms.ElementCollector;
import rus.sketchpad.helpers.expressions.analyze.util.IntervalSolver;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.Polynomials;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.Rational;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.SingleVariableEvaluator;
import rus.sketchpad.helpers.expressions.parser.ParseException;
import rus.sketchpad.helpers.rasterizing.CurveFactory;
import rus.sketchpad.helpers.rasterizing.Rasterizer;
import rus.sketchpad.helpers.rasterizing.Locus;
import rus.sketchpad.helpers.runtime.FunctionNotMonotonousException;
import rus.sketchpad.helpers.scripting.ScriptException;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.SourceType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFunction1DObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;
import rus.sketchpad.model.impl.decorative.components.functions.UnivariateScalarFunction;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.styles.LocusStyle;

import expr.BinaryNode;
import expr.ExpressionNode;
import expr.FunctionCall;
import expr.Group;
import expr.VariableNode;

import app.derive.RuleSimplifier;

public class PlotGlue extends BoundedPlot implements IntersectionSource {
    private static final Log log = LogFactory.getLog(PlotGlue.class);

    private IFunction1DObject function;

    /**
     * Cached rational form of the function; it is null when the source is not an expression or
     * parsing failed, and rationalReady tells "not yet computed" apart from "computed as null", so
     * a failed parse is not retried until objectChanged resets both.
     */
    private transient Rational rational;
    private transient boolean rationalReady = false;

    /**
     * Kept in a final field so that detach removes exactly the instance attach registered; on any
     * style change it propagates a presentation invalidation through the owner's tracker.
     */
    private final ChangeListener presentationListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            ((LocusObject) getOwner()).getDependencyTracker().propagateInvalidation(DependencyType.PRESENTATION, null);
        }
    };

    /**
     * New plots start with a frame of -1000 to 1000 on both axes; the storage constructor leaves
     * the bounds to BoundedPlot's own loading.
     */
    public PlotGlue(IFunction1DObject function) {
        super("locus-glue:plot");
        addParent(function);
        this.function = function;
        minX = -1000;
        minY = -1000;
        maxX = 1000;
        maxY = 1000;
    }

    public PlotGlue(StorageReadNode node) throws StorageException {
        super(node, "locus-glue:plot");
        function = (IFunction1DObject) node.getChild("function").getObject();
        addParent(function);
    }

    public Class getParentType(int index) {
        // The only parent is the function at index 0; any other index throws.
        if (index == 0)
            return AbstractFunctionComponent.class;
        throw new IllegalArgumentException("Index can be 0 only (FunctionObject) but got " + index);
    }

    @Override
    public void attach(LocusObject owner) {
        // The base attach runs first, then this plot's dependency on the function and its style
        // listener are registered; detach undoes these in reverse before calling the base detach,
        // so the owner is still reachable while they are removed.
        super.attach(owner);

        DependencyTracker tracker = owner.getDependencyTracker();
        DependencyTracker parentTracker = function.getDependencyTracker();

        tracker.addDependency(DependencyType.PRESENTATION, parentTracker);

        ((LocusStyle) owner.getStyle()).addChangeListener(presentationListener);
    }

    @Override
    public void detach() {
        LocusObject owner = (LocusObject) getOwner();
        ((LocusStyle) owner.getStyle()).removeChangeListener(presentationListener);

        DependencyTracker tracker = owner.getDependencyTracker();
        DependencyTracker parentTracker = function.getDependencyTracker();

        tracker.removeDependency(DependencyType.PRESENTATION, parentTracker);

        super.detach();
    }

    @Override
    public void validate(InvalidationFlags lastChangeFlags) {
        super.validate(lastChangeFlags);

        Rectangle2D border = getActualBorders();

        LocusObject owner = (LocusObject) getOwner();
        // Nothing is redone while the inherited dirty flag is clear, so a clean plot keeps its
        // existing curve.
        if (!dirty) return;
        // The curve is cleared first so that every early exit below leaves the owner with no
        // curve.
        owner.setCurve(null);
        if (border.isEmpty()) {
            owner.markInvalid();
            return;
        }

        Interval definitionInterval = function.getDefinitionInterval();
        // The sampled x range is the definition interval cut to the border; for example, a domain
        // of [0, 10] and a border from -5 to 5 give [0, 5], while no overlap gives null and marks
        // the owner invalid.
        Interval restriction = definitionInterval.intersect(Interval.of(border.getMinX(), border.getMaxX()));
        if (restriction == null) {
            owner.markInvalid();
            return;
        }

        Rasterizer rasterizer = CurveFactory.create(restriction.getLeft(), restriction.getRight(), border.getMinY(), border.getMaxY(), getResolution(), getMinStep(), getMaxPoints(), getMaxDeviation(), false, isAdaptiveGrid());
        // A general function is sampled over the clipped range as one segment. An analyzed
        // univariate one is split into the domain pieces found inside that range, skipping
        // degenerate pieces. When no analyzed form exists, the full border width is used instead
        // of the clipped range.
        if (!(function instanceof UnivariateScalarFunction)) {
            rasterizer.addSegment(restriction.getLeft(), restriction.getRight());
        } else {
            AnalyticFunction analyzed = ((UnivariateScalarFunction) function).analyzedFunction(border.getMinX(), border.getMaxX());
            if (null != analyzed) {
                app.domain.Interval x = app.domain.Interval.closed(restriction.getLeft(), restriction.getRight(), 1e-10);
                List<app.domain.Interval> xs = ElementCollector.collectAll(IntervalSolver.solve(analyzed.getDomain(), x));
                for (app.domain.Interval interval : xs) {
                    if (!interval.isDegenerate()) {
                        rasterizer.addSegment(interval.getLow(), interval.getHigh());
                    }
                }
            } else {
                rasterizer.addSegment(border.getMinX(), border.getMaxX());
            }
        }

        try {
            // dirty is cleared only when rasterizing returns, even if it reported an error; on any
            // exception it stays set, so the next validate tries again.
            final Locus locus = rasterizer.rasterize(new ClampedXSampler(), getStartPoints());
            Exception error = rasterizer.getError();
            if (error != null) {
                owner.markInvalid();
                ErrorReporter.showWarning(error.getMessage(), true, true, "too-many-nodes");
            }

            owner.setCurve(locus);
            dirty = false;
        } catch (FunctionNotMonotonousException e) {
            owner.markInvalid();
            reportNotMonotonous(e);
        } catch (ScriptException e) {
            owner.markInvalid();

            if (e.getCause() instanceof FunctionNotMonotonousException) {
                reportNotMonotonous((FunctionNotMonotonousException) e.getCause());
            } else {
                ErrorReporter.showError(e.getMessage(), true);
            }
        } catch (Throwable t) {
            owner.markInvalid();
            ErrorReporter.showException(t, true);
        }
    }

    private static void reportNotMonotonous(FunctionNotMonotonousException e) {
        ErrorReporter.showNotice(e.getMessage(), true, true, "function-not-monotonous");
    }

    public IFunction1DObject getFunction() {
        return function;
    }

    public boolean isParentsValid() {
        return function.isValid();
    }

    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        return function == object || function.doesStrictlyDependOn(object);
    }

    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(function);
    }

    public Vector2D transferMovement(int index, Vector2D offset) {
        return Vector2D.ZERO;
    }

    @Override
    public void setParent(int index, ICanvasObject parent) throws SubstituteException {
        ICanvasObject oldParent = getParents().get(index);
        super.setParentAt(index, parent);
        function = (IFunction1DObject) getParents().get(0);

        DependencyTracker tracker = ((LocusObject) getOwner()).getDependencyTracker();
        DependencyTracker oldDependency = oldParent.getDependencyTracker();
        DependencyTracker newDependency = parent.getDependencyTracker();

        tracker.removeDependency(DependencyType.PRESENTATION, oldDependency);
        tracker.addDependency(DependencyType.PRESENTATION, newDependency);

        ((LocusObject) getOwner()).parentReplaced(oldParent, parent);
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.createChild("function").put(function);
    }

    @Override
    public void objectChanged(ICanvasObject object, InvalidationFlags flags) {
        // Only math changes drop the rational cache and invalidate the math; other change flags
        // are ignored here.
        if (flags.intersects(InvalidationFlags.MATH)) {
            rationalReady = false;
            rational = null;
            invalidateMath();
        }
    }

    @Override
    public Vector2D[] intersection(Vector2D from, Vector2D to) {
        Interval definitionInterval = function.getDefinitionInterval();
        Interval restriction = definitionInterval.intersect(Interval.of(Math.min(from.x, to.x), Math.max(from.x, to.x)));
        if (restriction == null) {
            return GeometryHelper.EMPTY_POINTS;
        }

        // When the overlap with the domain is a single x (width up to 1e-10), the graph point at
        // the middle of it is tested against the segment's y range over that overlap.
        if (restriction.length() <= 1e-10) {
            // With from at (0, 0) and to at (2, 4), an overlap at x = 1 checks f(1) against y from
            // 2 to 2.
            double x = (restriction.getLeft() + restriction.getRight()) / 2;
            double y = function.eval(x);

            double lowY = Math.min(from.y, to.y);
            double highY = Math.max(from.y, to.y);
            if (from.x != to.x) {
                double slope = (to.y - from.y) / (to.x - from.x);
                double leftY = from.y + slope * (restriction.getLeft() - from.x);
                double rightY = from.y + slope * (restriction.getRight() - from.x);
                lowY = Math.min(leftY, rightY);
                highY = Math.max(leftY, rightY);
            }

            if (y <= highY && y >= lowY) {
                return new Vector2D[]{new Vector2D(x, y)};
            } else {
                return GeometryHelper.EMPTY_POINTS;
            }
        }

        // For expression sources the segment's line is y = a x + b; from (0, 1) to (2, 5) gives a
        // = 2 and b = 1. Crossings with a rational P/Q are then the roots of P - Q(a x + b) inside
        // the clipped range.
        if (function.getSource().getType() == SourceType.EXPRESSION) {
            String variable = function.getVariableName();

            prepareRational();

            double a = (to.y - from.y) / (to.x - from.x);
            double b = from.y - a * from.x;

            if (null != rational) {
                List variables = rational.getVariables();

                // The line polynomial uses the rational's own first variable so both sides share
                // it; a rational with no variables, such as a constant, gets a local variable
                // named after the function's variable.
                Variable tmpVariable = variables.isEmpty() ? new Variable.Local(variable) : (Variable) variables.get(0);

                Constant constant = Constant.valueOf(Float64.valueOf(b));
                Polynomial polynomial = Polynomial.valueOf(Float64.valueOf(a), tmpVariable);

                polynomial = polynomial.plus(constant);

                Polynomial divident = rational.getDevidend();
                Polynomial divisor = rational.getDevisor();

                Polynomial eq = (divident.minus(divisor.times(polynomial)));

                double[] values = Polynomials.toCoefficients(eq);
                double[] div = Polynomials.toCoefficients(divisor);

                double[] results = Polynomials.realRootsIn(values, restriction);
                if (results.length == 0) {
                    return GeometryHelper.EMPTY_POINTS;
                }

                // Roots of the divisor inside the range are poles; each one removes a single
                // exactly equal root from the candidates, since there the function is undefined.
                double[] failed = Polynomials.realRootsIn(div, restriction);

                TDoubleArrayList good = new TDoubleArrayList(results);

                // drop roots at which the divisor vanishes
                for (double anInvalid1 : failed) {
                    int idx = good.indexOf(anInvalid1);
                    if (idx >= 0) {
                        good.remove(idx);
                    }
                }

                Vector2D[] vectors = new Vector2D[good.size()];
                for (int i = 0; i < vectors.length; i++) {
                    double xx = good.get(i);

                    // The y of each crossing comes from evaluating the function, not from the
                    // line.
                    vectors[i] = new Vector2D(xx, function.eval(xx));
                }

                return vectors;
            }
        }

        // null, unlike the empty array above, is returned for sources that are not expressions or
        // when no rational form could be built.
        return null;
    }

    /**
     * Builds the Newton step x - expr / diff(expr, x) as a group; expr is copied for both uses so
     * the given tree is never shared, and the diff call is then simplified by the rule simplifier.
     */
    public static Group createNewtonFunction(ExpressionNode expr, String variable) {
        FunctionCall call = new FunctionCall("diff", (ExpressionNode) expr.copy(), new VariableNode(variable));
        Group g = new Group(new BinaryNode(Operator.MINUS, new VariableNode(variable), new BinaryNode(Operator.DIV, (ExpressionNode) expr.copy(), call)));
        RuleSimplifier.forDiff("diff").simplify(g);
        return g;
    }

    /**
     * Evaluates the expression's root node with a SingleVariableEvaluator in the function's
     * scripting runtime, casting the result to Rational. A ParseException is logged and leaves
     * null. The finally marks the cache ready even on failure, so evaluation runs at most once per
     * math change.
     */
    private void prepareRational() {
        if (!rationalReady) {
            final ScriptSource source = function.getSource();
            final String variable = function.getVariableName();

            try {
                final ScriptingContext context = ModelHelpers.getScripting(function);
                if (source.getType() == SourceType.EXPRESSION) {
                    rational = (Rational) new SingleVariableEvaluator(variable, context.getRuntime()).evaluate(source.getRootNode());
                } else {
                    rational = null;
                }
            } catch (ParseException e) {
                rational = null;
                log.error("Error in process " + source, e);
            } finally {
                rationalReady = true;
            }
        }
    }

    /**
     * {@link ParametricCurve} that maps x to (x, f(x)) and measures points by their x,
     * clamped to the plot frame.
     */
    private final class ClampedXSampler implements ParametricCurve, PointMeasure {
        /**
         * Clamps a point's x to the plot's own minX..maxX, or to the owning space's frame when
         * auto-adjust is on; with maxX = 1000 a point at x = 1500 measures 1000.
         */
        public double measure(Vector2D point) {
            if (!isAutoAdjustFrame()) {
                if (point.x > maxX)
                    return maxX;
                if (point.x < minX)
                    return minX;
                return point.x;
            } else {
                Rectangle2D frame = ((LocusObject) getOwner()).getOwner().getSpace().getFrame();
                if (point.x > frame.getMaxX()) return frame.getMaxX();
                if (point.x < frame.getMinX()) return frame.getMinX();
                return point.x;
            }
        }

        public Type type() {
            return Type.Y_FROM_X;
        }

        /**
         * t is used directly as x; NaN or infinite values of f are returned as null instead of a
         * point.
         */
        public Vector2D vector(double t) {
            final double eval = function.eval(t);
            if (Double.isNaN(eval) || Double.isInfinite(eval)) {
                return null;
            }
            return new Vector2D(t, eval);
        }
    }

    @Override
    public void attach(ICanvasObject object) {
        // Both untyped attach overloads cast to LocusObject and forward; any other object throws
        // ClassCastException.
        attach((LocusObject) object);
    }

    @Override
    public void setParent(int i, Object o) throws SubstituteException {
        // Casts and forwards to the ICanvasObject version, which also moves the presentation
        // dependency to the new function.
        setParent(i, (ICanvasObject) o);
    } 

    @Override
    public void attach(Object object) {
        attach((LocusObject) object);
    }
}
