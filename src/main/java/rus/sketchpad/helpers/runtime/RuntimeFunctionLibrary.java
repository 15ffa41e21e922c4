/*
 * Holds the scripting runtime's built-in library, which maps names to callable functions and to
 * constants that scripts look up by name. The populating constructor registers one instance of
 * each nested function class and the numeric constants. invoke, getFunction and getVariable then
 * resolve names against those two maps. The nested classes cover elementary math, geometry on
 * canvas objects (distances, angles, areas, perimeters), numeric calculus (derivative, Simpson
 * integral, inverse by bisection) and colour construction. Many unary functions also describe
 * their domains as interval pieces and supply a transform from a range relation, for interval
 * analysis.
 */
package rus.sketchpad.helpers.runtime;

import gnu.trove.THashMap;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import angles.AngleObject;
import expr.ExpressionNode;
import expr.FunctionCall;
import expr.Group;
import expr.VariableNode;
import expr.compiled.FastExpressionCompiler;
import app.derivative.VariableDiff;
import app.derive.RuleSimplifier;
import app.domain.Domain;
import app.domain.Interval;
import app.domain.IntervalDomain;
import app.domain.PeriodicDomain;
import locus.BoundedPlot;
import locus.LocusObject;
import measure.AreaMeasurer;
import measure.MeasurerFactory;
import interval.transform.ArcCosine;
import interval.transform.ArcsinPreimage;
import interval.transform.ArctanPreimage;
import interval.transform.ComposedPreimage;
import interval.transform.Cosine;
import interval.transform.ExponentialPreimage;
import interval.transform.Logarithm;
import interval.transform.SignPoints;
import interval.transform.SinePreimage;
import interval.transform.SquarePreimage;
import interval.transform.TangentPreimage;
import interval.transform.ZeroPreimage;
import app.math.interval.IntervalRelation;
import rus.sketchpad.helpers.RealFunctionValue;
import rus.sketchpad.helpers.expressions.CallableFunction;
import rus.sketchpad.helpers.expressions.CompiledExpression;
import rus.sketchpad.helpers.expressions.Function1D;
import rus.sketchpad.helpers.expressions.analyze.util.IntervalCollection;
import rus.sketchpad.helpers.expressions.analyze.util.IntervalSet;
import rus.sketchpad.helpers.expressions.analyze.util.MutablePointSet;
import rus.sketchpad.helpers.expressions.analyze.util.PointSet;
import rus.sketchpad.helpers.expressions.analyze.util.PointSetConstants;
import rus.sketchpad.helpers.expressions.analyze.util.PointSets;
import rus.sketchpad.helpers.expressions.evaluation.BaseEvaluator;
import rus.sketchpad.helpers.expressions.parser.ParseException;
import rus.sketchpad.helpers.scripting.ScriptException;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.SourceType;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.IAreaObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.IFilledPolygonObject;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.IFunction1DObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.IVectorObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.lines.LineVariant;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.exp;
import static java.lang.Math.floor;
import static java.lang.Math.log;
import static java.lang.Math.log10;
import static java.lang.Math.round;
import static java.lang.Math.signum;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

public class RuntimeFunctionLibrary implements Runtime {
    /**
     * Used by DerivativeFunction to log a ParseException from the symbolic path before it falls
     * back to numeric differencing.
     */
    private static final Log log = LogFactory.getLog(RuntimeFunctionLibrary.class);

    /**
     * InverseFunction reads its error.function-not-monotonous message from this bundle and formats
     * it with the offending function.
     */
    public static final ResourceBundle BUNDLE = ResourceBundle.getBundle("rus/sketchpad/helpers/runtime/runtime");

    /**
     * Registry from script-visible name to function instance. addFunction on an existing key
     * replaces the earlier entry without warning.
     */
    private final Map functions = new THashMap();
    /**
     * Registry read through getVariable and hasVariable. The built-ins store Double values, but
     * addConstant accepts any object.
     */
    private final Map constants = new THashMap();

    /**
     * Delegates with populate = true, so the no-argument form always yields the full built-in
     * library.
     */
    public RuntimeFunctionLibrary() {
        this(true);
    }

    /**
     * With populate false both maps start empty, and the caller must register everything through
     * addFunction and addConstant.
     */
    public RuntimeFunctionLibrary(boolean populate) {
        if (populate) {
            // Each name gets its own instance for the life of this library, so stateful functions
            // such as DerivativeFunction keep their caches between calls.
            addFunction("abs", new AbsFunction());
            addFunction("sign", new SignFunction());

            addFunction("round", new RoundFunction());
            addFunction("floor", new FloorFunction());
            addFunction("trunc", new TruncFunction());

            addFunction("random", new RandomFunction());

            addFunction("sqrt", new SqrtFunction());

            addFunction("ln", new LnFunction());
            addFunction("lg", new LgFunction());

            addFunction("exp", new ExpFunction());

            addFunction("sin", new SinFunction());
            addFunction("cos", new CosFunction());
            addFunction("tg", new TgFunction());
            addFunction("ctg", new CtgFunction());
            addFunction("arcsin", new ArcsinFunction());
            addFunction("arccos", new ArccosFunction());
            addFunction("arctg", new ArctgFunction());

            addFunction("max", new MaxFunction());
            addFunction("min", new MinFunction());

            addFunction("dist", new DistanceFunction());
            addFunction("radius", new RadiusFunction());
            addFunction("getX", new GetXFunction());
            addFunction("getY", new GetYFunction());

            addFunction("deg", new DegFunction());
            addFunction("deg180", new Deg180Function());
            addFunction("rad", new RadFunction());
            addFunction("angle", new AngleFunction());
            addFunction("angleLines", new AngleLinesFunction());
            addFunction("toRadians", new ToRadiansFunction());
            addFunction("toDegrees", new ToDegreesFunction());

            addFunction("area", new AreaFunction());
            addFunction("areaOri", new OrientedAreaFunction());
            addFunction("perimeter", new PerimeterFunction());
            addFunction("ratio", new RatioFunction());
            addFunction("dotprod", new DotProductFunction());

            addFunction("diff", new DerivativeFunction());
            addFunction("integral", new IntegralFunction());

            addFunction("piecewise", new PiecewiseFunction());

            addFunction("inverse", new InverseFunction());

            addFunction("rgb", new RgbFunction());
            addFunction("hsb", new HsbFunction());
            addFunction("inRange", new InRangeFunction());

            // Each constant is registered twice, once under an ASCII name and once under a
            // Unicode-escaped alias, so scripts may use either spelling for the same value.
            addConstant("PI", Math.PI);
            addConstant("\u03c0", Math.PI);
            addConstant("E", Math.E);
            addConstant("e", Math.E);
            addConstant("Infinity", Double.POSITIVE_INFINITY);
            addConstant("\u221e", Double.POSITIVE_INFINITY);
        }
    }

    @Override
    public void addFunction(String name, CallableFunction function) {
        functions.put(name, function);
    }

    @Override
    public void addConstant(String name, Object value) {
        constants.put(name, value);
    }

    @Override
    public Object invoke(String name, Object... arguments) {
        // An unknown name raises ScriptException carrying the name, where getFunction would
        // quietly return null.
        CompiledExpression fn = (CompiledExpression)functions.get(name);
        if (fn == null)
            throw new ScriptException("function '" + name + "' is not defined");
        return fn.eval(arguments);
    }

    @Override
    public CallableFunction getFunction(String name) {
        // Returns null for an unregistered name; callers that must fail loudly use invoke instead.
        return (CallableFunction)functions.get(name);
    }

    @Override
    public Iterable functionNames() {
        return functions.keySet();
    }

    @Override
    public boolean hasFunction(String name) {
        return functions.containsKey(name);
    }

    @Override
    public Object getVariable(String name) {
        // Missing names give null, so use hasVariable when a stored null must be told apart from
        // an absent name.
        return constants.get(name);
    }

    @Override
    public boolean hasVariable(String name) {
        return constants.containsKey(name);
    }

    @Override
    public Iterable constantNames() {
        return constants.keySet();
    }

    @Override
    public double toDouble(Object value) {
        // Delegates to the shared evaluator conversion, so library functions and scripts coerce
        // values the same way.
        return BaseEvaluator.toDouble(value);
    }

    @Override
    public Object convert(Object value, Class aClass) throws ClassCastException {
        // A value already of the target class comes back unchanged, so a Double requested as
        // Number is not converted.
        if (aClass.isInstance(value))
            return value;

        // numbers become booleans by sign
        if ((aClass == Boolean.class || aClass == Boolean.TYPE) && value instanceof Number) {
            // Only strictly positive numbers become true: 1.5 gives true, while 0, -3 and NaN give
            // false, because NaN > 0 is false.
            return ((Number)value).doubleValue() > 0;
        }
        // Every other pairing goes to BaseEvaluator.castTo, and a failed conversion surfaces as
        // the declared ClassCastException.
        return BaseEvaluator.castTo(value, aClass);
    }

    /**
     * inRange(value, min, max) clamps value into the range and returns a float. Any other argument
     * count throws IllegalArgumentException.
     */
    public static class InRangeFunction extends BaseFunction {
        @Override
        public Object eval(Object... arguments) {
            if (arguments.length == 3) {
                return clampFloat(BaseEvaluator.toDouble(arguments[0]), BaseEvaluator.toDouble(arguments[1]),
                        BaseEvaluator.toDouble(arguments[2]));
            }
            throw new IllegalArgumentException("inRange() can be called with (value, min, max)");
        }

        @Override
        public int getArity() {
            return 3;
        }

        /**
         * Math.min runs before Math.max, so min wins when the bounds are inverted: value 3, min 5,
         * max 1 gives min(1, 3) = 1 and then max(1, 5) = 5. In the normal case, inRange(15, 0, 10)
         * yields 10.0f.
         */
        private static float clampFloat(double value, double min, double max) {
            return (float)Math.max(Math.min(max, value), min);
        }
    }

    /**
     * Builds an AWT Color from hue in degrees and from saturation and brightness in percent, and
     * requires exactly three arguments.
     */
    public static class HsbFunction extends BaseFunction {
        @Override
        public Object eval(Object... arguments) {
            if (arguments.length == 3) {
                double h = BaseEvaluator.toDouble(arguments[0]);
                double s = BaseEvaluator.toDouble(arguments[1]);
                double b = BaseEvaluator.toDouble(arguments[2]);
                // Hue is divided by 360 and the other two by 100 before they reach
                // Color.getHSBColor, so hsb(180, 50, 100) passes 0.5, 0.5 and 1.0.
                return Color.getHSBColor(clampFloat(h / 360, 0, 360), clampFloat(s / 100, 0, 100),
                        clampFloat(b / 100, 0, 100));
            }
            throw new IllegalArgumentException("hsv() can be called with (hue, saturation, value)");
        }

        @Override
        public int getArity() {
            return 3;
        }

        private static float clampFloat(double value, double min, double max) {
            return (float)Math.max(Math.min(max, value), min);
        }
    }

    /**
     * Accepts three channels or three plus alpha, which is why getArity reports -1 for a variable
     * count.
     */
    public static class RgbFunction extends BaseFunction {
        @Override
        public Object eval(Object... arguments) {
            if (arguments.length == 3) {
                double r = BaseEvaluator.toDouble(arguments[0]);
                double g = BaseEvaluator.toDouble(arguments[1]);
                double b = BaseEvaluator.toDouble(arguments[2]);
                // Each channel is clamped to 0..255 and then truncated by the int cast: 300
                // becomes 255, -5 becomes 0 and 12.9 becomes 12. The Color constructor therefore
                // never sees an out-of-range channel.
                return new Color(clampInt(r, 0, 255), clampInt(g, 0, 255), clampInt(b, 0, 255));
            } else if (arguments.length == 4) {
                double r = BaseEvaluator.toDouble(arguments[0]);
                double g = BaseEvaluator.toDouble(arguments[1]);
                double b = BaseEvaluator.toDouble(arguments[2]);
                double a = BaseEvaluator.toDouble(arguments[3]);
                // The fourth value is alpha and is clamped and truncated the same way.
                return new Color(clampInt(r, 0, 255), clampInt(g, 0, 255), clampInt(b, 0, 255), clampInt(a, 0, 255));
            }
            throw new IllegalArgumentException("rgb() can be called with (red, green, blue) or (red, green, blue, alpha)");
        }

        @Override
        public int getArity() {
            return -1;
        }

        private static int clampInt(double value, double min, double max) {
            return (int)Math.max(Math.min(max, value), min);
        }
    }

    /**
     * ratio(segment, segment) divides the abs() values of the two tangent vectors and gives an
     * unsigned result. ratio(a, b, c) measures both points a and c from b.
     */
    public static class RatioFunction extends BaseFunction {
        @Override
        public Object eval(Object... arguments) {
            if (arguments.length == 2) {
                ILineObject line1 = ((ILineObject)arguments[0]);
                ILineObject line2 = ((ILineObject)arguments[1]);
                Vector2D v1 = line1.tangent();
                Vector2D v2 = line2.tangent();
                return v1.abs() / v2.abs();
            } else if (arguments.length == 3) {
                IPointObject pa = (IPointObject)arguments[0];
                IPointObject pb = (IPointObject)arguments[1];
                IPointObject pc = (IPointObject)arguments[2];
                // Both vectors are taken relative to b, and the sign of their dot product tells
                // whether a and c lie on the same side of b. For collinear points at lengths 2 and
                // 1 from b, the result is 2 on the same side and -2 on opposite sides.
                // Perpendicular vectors give signum 0, so the result is 0.
                Vector2D v1 = pa.getVector().diff(pb.getVector());
                Vector2D v2 = pc.getVector().diff(pb.getVector());
                return v1.abs() / v2.abs() * signum(v1.dotprod(v2));
            }
            throw new IllegalArgumentException("ratio can be called with (segment, segment) or (point, point, point)");
        }

        @Override
        public int getArity() {
            return -1;
        }
    }

    /**
     * perimeter(arc), perimeter(polygon) or perimeter(p1, p2, ...). The point form treats the
     * points as a closed polygon.
     */
    public static class PerimeterFunction extends BaseFunction {
        @Override
        public Object eval(Object... arguments) {
            if (arguments.length == 1) {
                if (arguments[0] instanceof IArcObject) {
                    IArcObject arc = (IArcObject)arguments[0];
                    // Arc length is radius times angle extent, so radius 2 with extent PI/2 gives
                    // PI.
                    return arc.getRadius() * arc.getAngleExtent();
                } else if (arguments[0] instanceof IFilledPolygonObject) {
                    IFilledPolygonObject polyObj = (IFilledPolygonObject)arguments[0];
                    // Copies the vertex list into an array because polylineLength takes varargs.
                    List<Vector2D> array = polyObj.getPoints();
                    Vector2D[] points = new Vector2D[array.size()];
                    int i = 0;
                    for (Vector2D item : array) {
                        points[i++] = item;
                    }
                    return polylineLength(points);
                }
                // A single argument that is neither an arc nor a polygon is rejected, even when it
                // is a point.
                throw new IllegalArgumentException("PERIMETER can be called with (arc) or (point, point, point ...) arguments");
            }
            // Two or more arguments are read as points in order. One invalid point makes the whole
            // perimeter NaN before any length is added.
            Vector2D[] points = new Vector2D[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                IPointObject po = (IPointObject)arguments[i];
                if (!po.isValid()) return Double.NaN;
                points[i] = po.getVector();
            }
            return polylineLength(points);
        }

        /**
         * Sums a closed loop: prev starts at the last point, so the first step adds the closing
         * edge. For (0,0), (3,0), (0,4) the steps add 4, 3 and 5, for 12. At least one point is
         * needed, because an empty array makes points[points.length - 1] throw
         * ArrayIndexOutOfBoundsException.
         */
        public static Object polylineLength(Vector2D... points) {
            double value = 0;
            Vector2D prev = points[points.length - 1];
            for (Vector2D cur : points) {
                value += cur.distance(prev);
                prev = cur;
            }
            return value;
        }

        @Override
        public int getArity() {
            return -1;
        }
    }

    public static class RadiusFunction extends BaseFunction {
        @Override
        public Object eval(Object... arguments) {
            // Casts with no validity check, so a non-arc argument throws ClassCastException.
            return ((IArcObject)arguments[0]).getRadius();
        }

        @Override
        public Class getArgumentType(int i) {
            return IArcObject.class;
        }

        @Override
        public int getArity() {
            return 1;
        }
    }

    /**
     * Solves function(x) = y for x over a range. It splits the range into stepCount equal
     * subintervals and bisects each one whose ends straddle y.
     */
    public static class InverseFunction extends BaseFunction {
        @Override
        public Object eval(Object... arguments) {
            RealFunctionValue function = (RealFunctionValue)arguments[0];
            double y = BaseEvaluator.toDouble(arguments[1]);

            double x1, x2;
            int stepCount;
            double eps;
            // Frame form: the range is the frame's x-extent, and the optional eps and stepCount
            // sit at index 3 and 4.
            if (arguments[2] instanceof IFrameObject) {
                IFrameObject frame = (IFrameObject)arguments[2];
                if (!frame.isValid()) return Double.NaN;
                Rectangle2D bounds = frame.getSpace().getFrame();
                x1 = bounds.getMinX();
                x2 = bounds.getMaxX();
                eps = arguments.length > 3 ? BaseEvaluator.toDouble(arguments[3]) : 1e-5;
                stepCount = arguments.length > 4 ? (int)BaseEvaluator.toDouble(arguments[4]) : 10;
            } else if (arguments[2] instanceof LocusObject &&
                    ((ICanvasObject)arguments[2]).getGlue() instanceof BoundedPlot) {
                LocusObject locusObject = (LocusObject)arguments[2];
                if (!locusObject.isValid()) return Double.NaN;
                Rectangle2D bounds = locusObject.getCurve().getBounds();
                x1 = bounds.getMinX();
                x2 = bounds.getMaxX();
                eps = arguments.length > 3 ? BaseEvaluator.toDouble(arguments[3]) : 1e-5;
                stepCount = arguments.length > 4 ? (int)BaseEvaluator.toDouble(arguments[4]) : 10;
            } else {
                // Numeric form: x1 and x2 are given explicitly at index 2 and 3, so the optional
                // eps and stepCount shift one place, to 4 and 5.
                x1 = BaseEvaluator.toDouble(arguments[2]);
                x2 = BaseEvaluator.toDouble(arguments[3]);
                eps = arguments.length > 4 ? BaseEvaluator.toDouble(arguments[4]) : 1e-5;
                stepCount = arguments.length > 5 ? (int)BaseEvaluator.toDouble(arguments[5]) : 10;
            }

            // eps is relative to the range width: the default 1e-5 on [0, 10] becomes an absolute
            // tolerance of 1e-4.
            eps *= x2 - x1;
            // A reversed range returns NaN before the function is ever evaluated.
            if (x2 < x1) return Double.NaN;
            // The default 10 steps on [0, 10] give step 1 and subintervals [0,1], [1,2] and so on.
            double step = (x2 - x1) / (double)stepCount;
            double a = x1;
            double fa = function.eval(a) - y;
            double result = Double.NaN;
            boolean resultFound = false;
            // a and fa carry over from the previous iteration, so each grid point is evaluated
            // only once.
            for (int i = 1; i <= stepCount; i++) {
                double b = x1 + i * step;
                double fb = function.eval(b) - y;
                double xi = bisect(a, b, fa, fb, function, y, eps);
                if (!Double.isNaN(xi)) {
                    if (!resultFound) {
                        result = xi;
                        resultFound = true;
                    } else {
                        // Roots within 2 * eps count as one. A root on a shared grid point is
                        // found both as b of one subinterval and as a of the next, and bisection
                        // results can each be off by up to eps. A second, distinct root means the
                        // function is not one-to-one on the range, and the call throws.
                        if (abs(result - xi) > 2 * eps) {
                            throw new FunctionNotMonotonousException(MessageFormat.format(
                                    BUNDLE.getString("error.function-not-monotonous"), function));
                        }
                    }
                }
                fa = fb;
                a = b;
            }
            // Stays NaN when no subinterval brackets y.
            return result;
        }

        @Override
        public int getArity() {
            return -1;
        }

        // bisection search for function(x) == y on [a, b]
        public static double bisect(double a, double b, double fa, double fb, RealFunctionValue function, double y, double eps) {
            double c;
            double fc;
            // fa and fb must already be f - y at a and b. Matching strict signs mean no bracket,
            // so the result is NaN. A NaN endpoint passes this test, because the comparison is
            // false, and is caught inside the loop. An exact zero at an end returns that end.
            if (fa * fb > 0) return Double.NaN;
            if (fa == 0) return a;
            if (fb == 0) return b;
            do {
                c = (b + a) / 2;

                fc = function.eval(c) - y;
                if (fc == 0) return c;
                // A NaN midpoint, for example sqrt evaluated below zero, aborts the search.
                if (Double.isNaN(fc)) return Double.NaN;
                // Keeps the half whose ends still differ in sign; <= lets a zero product count as
                // a bracket.
                if (fc * fa <= 0) {
                    b = c;
                    fb = fc;
                } else if (fc * fb <= 0) {
                    a = c;
                    fa = fc;
                } else {
                    // Reached only when neither product is <= 0, which covers a NaN fa or fb; that
                    // case returns NaN.
                    if (Double.isNaN(fa) || Double.isNaN(fb)) return Double.NaN;
                }
            } while (abs(b - a) > eps);
            // Returns the last midpoint, which is one end of the final bracket of width at most
            // eps.
            return c;
        }
    }

    /**
     * Arguments come in (value, condition) pairs, and the value of the first pair whose condition
     * is true is returned.
     */
    public static class PiecewiseFunction extends BaseFunction implements CallableFunction {
        @Override
        public Object eval(Object... arguments) {
            // evenLength drops a trailing unpaired argument from the scan: with 5 arguments it is
            // 4.
            for (int i = 0, evenLength = arguments.length / 2 * 2; i < evenLength; i += 2) {
                Object value = arguments[i];
                if (BaseEvaluator.toBoolean(arguments[i + 1])) {
                    return value;
                }
            }
            // With an odd count the last argument is the fallback. piecewise(1, x > 0, -1) with x
            // = -2 returns -1. With an even count and no true condition the result is NaN.
            if (arguments.length % 2 == 1) {
                return arguments[arguments.length - 1];
            }
            return Double.NaN;
        }

        @Override
        public int getArity() {
            return -1;
        }

        @Override
        public Class getArgumentType(int i) {
            // Even positions declare Number, as values, and odd positions declare Boolean, as
            // conditions. The trailing fallback sits at an even index, so it is declared Number as
            // well.
            return i % 2 == 0 ? Number.class : Boolean.class;
        }
    }

    public static class IntegralFunction extends BaseFunction implements CallableFunction {
        @Override
        public Object eval(Object... arguments) {
            RealFunctionValue function = (RealFunctionValue)arguments[0];
            double a = BaseEvaluator.toDouble(arguments[1]);
            double b = BaseEvaluator.toDouble(arguments[2]);
            // integral(f, a, b[, n]) uses n = 100 subintervals unless a fourth argument overrides
            // it; that argument is truncated to int.
            int n = arguments.length > 3 ? (int)BaseEvaluator.toDouble(arguments[3]) : 100;

            // composite Simpson's rule over n subintervals
            double sum = 0;
            // h is the subinterval width. When b < a it is negative, and the result changes sign.
            double h = (b - a) / n;
            // Interior grid points a + h through a + (n - 1)h; each is shared by two subintervals
            // and is weighted 2 below.
            for (int i = 1; i < n; i++) {
                sum += function.eval(a + i * h);
            }
            double sum2 = 0;
            // The midpoint of each of the n subintervals, weighted 4 below.
            for (int i = 1; i <= n; i++) {
                sum2 += function.eval(a + (i - 1) * h + h / 2);
            }
            // h/6 times (f(a) + f(b) + 2 * interior + 4 * midpoints) applies Simpson on every [x,
            // x + h]. For f = x*x on [0, 1] with n = 1: h = 1, sum = 0 and sum2 = 0.25, giving (0
            // + 1 + 0 + 1) / 6 = 1/3, which is exact.
            return h * (function.eval(a) + function.eval(b) +
                    2 * sum + 4 * sum2) / 6;
        }

        @Override
        public int getArity() {
            return -1;
        }
    }

    /**
     * Evaluates f'(x). It works symbolically for expression-backed function objects and uses a
     * central difference for everything else.
     */
    public static class DerivativeFunction extends BaseFunction implements CallableFunction {
        /**
         * Compiles the differentiated tree into a Function1D whose parameter is the object's
         * variable.
         */
        private final FastExpressionCompiler differentiator = new FastExpressionCompiler();
        /**
         * A rewrite engine with a single rule for diff(...) calls; its differs override returns
         * false for every pair of names.
         */
        private final RuleSimplifier diffFilter;
        /**
         * Weak keys let an entry disappear once its ScriptSource is no longer referenced
         * elsewhere. Each value is a map from variable name to compiled derivative.
         */
        private final Map sourceCache = new ReferenceMap(ReferenceMap.WEAK, ReferenceMap.HARD);

        public DerivativeFunction() {
            diffFilter = RuleSimplifier.withRule("diff", new VariableDiff("diff") {
                @Override
                protected boolean differs(String v, String diffName) {
                    return false;
                }
            });
        }

        @Override
        public Object eval(Object... arguments) {
            // The first argument must be a Function1D and the second is the point x; a
            // non-function argument throws ClassCastException.
            Function1D f1 = (Function1D)arguments[0];
            double x = BaseEvaluator.toDouble(arguments[1]);
            if (f1 instanceof IFunction1DObject) {
                IFunction1DObject fo = (IFunction1DObject)f1;
                ScriptingContext scripting = ModelHelpers.getScripting(fo);
                ScriptSource source = fo.getSource();
                // Only EXPRESSION sources take the symbolic path. Other sources, and Function1D
                // values that are not canvas objects, go to the numeric estimate.
                if (source.getType() == SourceType.EXPRESSION) {
                    String varName = fo.getVariableName();
                    Map cache = (Map)sourceCache.get(source);
                    // A hit on both source and variable name skips parsing and compiling entirely.
                    if (cache != null) {
                        Function1D df = (Function1D)cache.get(varName);
                        if (df != null) {
                            return df.eval(x);
                        }
                    } else {
                        // The map is registered before compiling, so a failed compile leaves it
                        // empty and the next call tries again.
                        cache = new THashMap();
                        sourceCache.put(source, cache);
                    }
                    try {
                        // Works on a copy of the root's first child, so rewriting in place leaves
                        // the function's own source tree untouched.
                        ExpressionNode copy = (ExpressionNode)source.getRootNode().getChild(0).copy();
                        // Builds the tree diff(expr, var) inside a Group, which diffFilter then
                        // rewrites in place.
                        Group complete = new Group(new FunctionCall("diff", copy, new VariableNode(varName)));
                        diffFilter.simplify(complete);
                        // Compiled with varName as the only parameter; other names resolve through
                        // the object's scripting runtime.
                        Function1D fastDf1 = (Function1D)differentiator.compile(
                                complete,
                                new String[] { varName },
                                scripting.getRuntime()
                        );
                        cache.put(varName, fastDf1);
                        return fastDf1.eval(x);
                    } catch (ParseException e) {
                        // The exception is logged and control continues to the numeric estimate
                        // below instead of failing the call.
                        log.error("Error in process ", e);
                    }
                }
            }
            // Central difference with a default step of 1e-10, which a third argument overrides.
            // For f = x*x at x = 3: (9.0000000006 - 8.9999999994) / 2 / 1e-10 = 6, up to
            // floating-point rounding.
            double h = 1e-10;
            if (arguments.length > 2) {
                h = BaseEvaluator.toDouble(arguments[2]);
            }
            return (f1.eval(x + h) - f1.eval(x - h)) / 2 / h;
        }

        @Override
        public int getArity() {
            return -1;
        }

        @Override
        public Class getArgumentType(int i) {
            // Positions 0 to 2 are the function, the point and the step; later positions use the
            // base class answer.
            switch (i) {
            case 0:
                return Function1D.class;
            case 1:
                return Double.class;
            case 2:
                return Double.class;
            }
            return super.getArgumentType(i);
        }
    }

    public static class DotProductFunction extends BaseFunction implements CallableFunction {
        @Override
        public Object eval(Object... arguments) {
            IVectorObject v1 = (IVectorObject)arguments[0];
            IVectorObject v2 = (IVectorObject)arguments[1];
            // Returns NaN if either vector is invalid; otherwise returns the dot product of the
            // two underlying vectors.
            if (v1.isValid() && v2.isValid()) {
                return v1.getVector().dotprod(v2.getVector());
            } else {
                return Double.NaN;
            }
        }

        @Override
        public int getArity() {
            return 2;
        }
    }

    public static class AreaFunction extends BaseFunction implements CallableFunction {
        @Override
        public Object eval(Object... arguments) {
            // The magnitude of the oriented area, so circles, area objects and point lists all
            // yield a non-negative value. The result must come back as a Double for the cast to
            // hold.
            return abs((Double)OrientedAreaFunction.computeOrientedArea(arguments));
        }

        @Override
        public int getArity() {
            return -1;
        }
    }

    public static class OrientedAreaFunction extends BaseFunction implements CallableFunction {
        /**
         * A single measurer, created from the factory at class load and shared by every instance.
         */
        private static final AreaMeasurer areaHelper = MeasurerFactory.create();

        @Override
        public Object eval(Object... arguments) {
            return computeOrientedArea(arguments);
        }

        @Override
        public int getArity() {
            return -1;
        }

        /**
         * Dispatches on the first argument: a circle gives PI * r * r, an area object goes to the
         * measurer, and otherwise every argument is read as a polygon vertex.
         */
        public static Object computeOrientedArea(Object... arguments) {
            if (arguments.length < 1)
                throw new IllegalArgumentException("arguments is (circle), (polygon) or (point1, point2, point3, ..., pointN)!");
            ICanvasObject fig = (ICanvasObject)arguments[0];
            // Only the first argument's validity is checked here. In the polygon branch each point
            // is checked again inside the loop.
            if (!fig.isValid()) return Double.NaN;
            if (fig instanceof ICircleObject) {
                double r = ((ICircleObject)fig).getRadius();
                return (PI * r * r);
            } else if (fig instanceof IAreaObject) {
                IAreaObject area = (IAreaObject)fig;
                return areaHelper.measure(area.area());
            } else {
                Vector2D[] points = new Vector2D[arguments.length];
                for (int i = 0; i < arguments.length; i++) {
                    IPointObject po = (IPointObject)arguments[i];
                    if (!po.isValid()) return Double.NaN;
                    points[i] = po.getVector();
                }
                // Shoelace formula over the closed loop, starting with the edge from the last
                // point to the first. For (0,0), (1,0), (0,1) the terms are 0, 0 and 1, so the
                // result is -0.5. Reversing the vertex order gives +0.5.
                double value = 0;
                Vector2D prev = points[points.length - 1];
                for (Vector2D cur : points) {
                    value += prev.x * cur.y - prev.y * cur.x;
                    prev = cur;
                }
                return -value / 2;
            }
        }
    }

    public static class GetYFunction extends BaseFunction implements CallableFunction {
        @Override
        public Object eval(Object... arguments) {
            // Accepts a point or a vector and reads its y. An invalid object gives NaN, and any
            // other type throws with the argument in the message.
            if (arguments[0] instanceof IPointObject) {
                IPointObject pt = (IPointObject)arguments[0];
                if (!pt.isValid()) return Double.NaN;
                return pt.getVector().y;
            } else if (arguments[0] instanceof IVectorObject) {
                IVectorObject v1 = (IVectorObject)arguments[0];
                if (!v1.isValid()) return Double.NaN;
                return v1.getVector().y;
            } else {
                throw new IllegalArgumentException("argument may be point or vector, but got " + arguments[0]);
            }
        }

        @Override
        public int getArity() {
            return 1;
        }
    }

    public static class GetXFunction extends BaseFunction {
        @Override
        public Object eval(Object... arguments) {
            // Same dispatch as GetYFunction, reading x instead.
            if (arguments[0] instanceof IPointObject) {
                IPointObject pt = (IPointObject)arguments[0];
                if (!pt.isValid()) return Double.NaN;
                return pt.getVector().x;
            } else if (arguments[0] instanceof IVectorObject) {
                IVectorObject v1 = (IVectorObject)arguments[0];
                if (!v1.isValid()) return Double.NaN;
                return v1.getVector().x;
            } else {
                throw new IllegalArgumentException("argument may be point or vector, but got " + arguments[0]);
            }
        }

        @Override
        public int getArity() {
            return 1;
        }
    }

    public static class ToRadiansFunction extends UnaryFunction {
        @Override
        public double eval(double x) {
            return Math.toRadians(x);
        }
    }

    public static class ToDegreesFunction extends UnaryFunction {
        @Override
        public double eval(double x) {
            return Math.toDegrees(x);
        }
    }

    // normalized angle between lines
    public static class AngleLinesFunction extends BaseFunction implements CallableFunction {
        @Override
        public Object eval(Object... arguments) {
            // Reuses AngleFunction.angleValue, so it accepts every form angle accepts, and then
            // folds the result.
            return normalizeAngle(AngleFunction.angleValue(arguments));
        }

        @Override
        public int getArity() {
            return -1;
        }

        /**
         * Folds into (-PI/2, PI/2] by a shift of PI, since two lines meet at an angle and its
         * supplement alike. So 3PI/4 gives -PI/4, -PI/2 gives PI/2, and PI gives 0.
         */
        public static double normalizeAngle(double angle) {
            if (angle <= PI / 2 && angle > -PI / 2) return angle;
            if (angle > 0) return angle - PI;
            else return angle + PI;
        }
    }

    /**
     * angle(...) returns a signed angle in radians, or the stored extent for an arc or an angle
     * object.
     */
    public static class AngleFunction extends BaseFunction implements CallableFunction {
        @Override
        public Object eval(Object... arguments) {
            return angleValue(arguments);
        }

        @Override
        public int getArity() {
            return -1;
        }

        /**
         * The argument count picks the form. Two arguments are lines, vectors or Vector2D values;
         * three are points with the vertex in the middle; one is an arc or angle object.
         */
        public static double angleValue(Object... arguments) {
            if (arguments.length == 2) {
                Vector2D t1, t2;

                // Two canvas objects must be both lines or both vectors; mixing a line with a
                // vector throws. Pairs that are not both canvas objects are cast straight to
                // Vector2D.
                if (arguments[0] instanceof ICanvasObject && arguments[1] instanceof ICanvasObject) {
                    ICanvasObject line1 = (ICanvasObject)arguments[0];
                    ICanvasObject line2 = (ICanvasObject)arguments[1];
                    if (!line1.isValid() || !line2.isValid()) return Double.NaN;
                    if (line1 instanceof ILineObject && line2 instanceof ILineObject) {
                        ILineObject l1 = (ILineObject)arguments[0];
                        ILineObject l2 = (ILineObject)arguments[1];
                        t1 = l1.tangent();
                        t2 = l2.tangent();
                    } else if (line1 instanceof IVectorObject && line2 instanceof IVectorObject) {
                        IVectorObject v1 = (IVectorObject)arguments[0];
                        IVectorObject v2 = (IVectorObject)arguments[1];
                        t1 = v1.getVector();
                        t2 = v2.getVector();
                    } else {
                        throw new IllegalArgumentException("angle(arg1, arg2): only Lines, Vectors, or Vector2D supported");
                    }
                } else {
                    // Non-Vector2D values here throw ClassCastException rather than
                    // IllegalArgumentException.
                    t1 = (Vector2D)arguments[0];
                    t2 = (Vector2D)arguments[1];
                }
                return angleBetween(t1, t2);
            } else if (arguments.length == 3) {
                // The angle is measured at p2, from the ray toward p1 to the ray toward p3.
                IPointObject p1 = (IPointObject)arguments[0];
                IPointObject p2 = (IPointObject)arguments[1];
                IPointObject p3 = (IPointObject)arguments[2];
                if (!p1.isValid() || !p2.isValid() || !p3.isValid()) return Double.NaN;
                Vector2D v1 = p1.getVector();
                Vector2D v2 = p3.getVector();
                return angleAtPoint(v1, p2.getVector(), v2);
            } else if (arguments.length == 1) {
                // Other single arguments fall through to the IllegalArgumentException below.
                if (arguments[0] instanceof IArcObject) {
                    return ((IArcObject)arguments[0]).getAngleExtent();
                } else if (arguments[0] instanceof AngleObject) {
                    return ((AngleObject)arguments[0]).getExtent();
                }
            }

            throw new IllegalArgumentException("angle(..) is defined for (point1, point2, point3), or (line1, line2), or (arc) or (angle) only!");
        }

        static double angleAtPoint(Vector2D v1, Vector2D center, Vector2D v2) {
            // Both vectors are measured from center. Reversing both directions leaves the cross
            // and dot products unchanged, so the angle does not depend on the sign convention of
            // diff.
            return angleBetween(v1.diff(center), v2.diff(center));
        }

        static double angleBetween(Vector2D v1, Vector2D v2) {
            // atan2(cross, dot) gives the signed angle from v1 to v2. For v1 = (1,0) and v2 =
            // (0,1), cross is 1 and dot is 0, so the result is PI/2.
            double angle = atan2(v2.y * v1.x - v2.x * v1.y, v2.x * v1.x + v2.y * v1.y);
            // atan2 yields -PI for opposite vectors when cross is -0.0. Mapping values near -PI to
            // PI keeps results in (-PI, PI], so opposite vectors always give PI.
            if (abs(angle + PI) < 1e-10)
                return PI;
            return angle;
        }
    }

    public static class Deg180Function extends BaseFunction implements CallableFunction {
        @Override
        public Object eval(Object... arguments) {
            // Converts to degrees and shifts anything above 180 down by 360: 270 becomes -90,
            // while exactly 180 stays 180.
            double degrees = Math.toDegrees(RadFunction.radianValue(arguments));
            if (degrees > 180)
                return degrees - 360;
            return degrees;
        }

        @Override
        public int getArity() {
            return -1;
        }
    }

    public static class DegFunction extends BaseFunction implements CallableFunction {
        @Override
        public Object eval(Object... arguments) {
            // No wrapping is applied here: PI/2 gives 90, and the range is whatever radianValue
            // returns.
            return RadFunction.radianValue(arguments) / PI * 180;
        }

        @Override
        public int getArity() {
            return -1;
        }
    }

    public static class RadFunction extends BaseFunction implements CallableFunction {
        @Override
        public Object eval(Object... arguments) {
            return radianValue(arguments);
        }

        @Override
        public int getArity() {
            return -1;
        }

        /**
         * Accepts only two lines or three points; unlike angleValue it has no vector, arc or angle
         * forms.
         */
        public static double radianValue(Object... arguments) {
            if (arguments.length == 2) {
                ILineObject l1 = (ILineObject)arguments[0];
                ILineObject l2 = (ILineObject)arguments[1];
                // Either line invalid means NaN, before any tangent is read.
                if (!l1.isValid() || !l2.isValid()) return Double.NaN;
                Vector2D t1 = l1.tangent();
                Vector2D t2 = l2.tangent();
                return radBetween(t1, t2);
            } else if (arguments.length == 3) {
                IPointObject p1 = (IPointObject)arguments[0];
                IPointObject p2 = (IPointObject)arguments[1];
                IPointObject p3 = (IPointObject)arguments[2];
                if (!p1.isValid() || !p2.isValid() || !p3.isValid()) return Double.NaN;
                Vector2D v1 = p1.getVector();
                Vector2D v2 = p3.getVector();
                return radAtPoint(v1, p2.getVector(), v2);
            } else {
                throw new IllegalArgumentException("rad(..) is defined for (point1, point2, point3), or (line1, line2) only!");
            }
        }

        static double radAtPoint(Vector2D v1, Vector2D center, Vector2D v2) {
            return radBetween(v1.diff(center), v2.diff(center));
        }

        static double radBetween(Vector2D v1, Vector2D v2) {
            // Sign and range come entirely from Vector2D.phi.
            return v1.phi(v2);
        }
    }

    public static class DistanceFunction extends BaseFunction {
        @Override
        public Object eval(Object... arguments) {
            // With one argument, a line must be a SEGMENT to have a finite length, measured
            // between its points at parameters 0 and 1. Other variants give positive infinity.
            if (arguments.length == 1) {
                ILineObject line = (ILineObject)arguments[0];
                if (!line.isValid()) return Double.NaN;
                if (line.getLineVariant() != LineVariant.SEGMENT)
                    return Double.POSITIVE_INFINITY;
                return line.toCoordinate(0).distance(line.toCoordinate(1.0));
            } else {
                // Otherwise the first two arguments are read as points, and arguments past the
                // second are never read.
                IPointObject p1 = (IPointObject)arguments[0];
                IPointObject p2 = (IPointObject)arguments[1];
                if (!p1.isValid() || !p2.isValid()) return Double.NaN;
                return p1.getVector().distance(p2.getVector());
            }
        }

        @Override
        public int getArity() {
            return -1;
        }
    }

    public static class SignFunction extends UnaryFunction {
        private static final Domain domain;

        static {
            // Three pieces with tolerance 1e-10: the negatives, the single point 0 and the
            // positives, which are the pieces where signum is constant.
            final IntervalCollection ranges = IntervalSet.of(new Interval[] {
                    Interval.open(Double.NEGATIVE_INFINITY, 0, 1e-10),
                    Interval.closed(0, 0, 1e-10),
                    Interval.open(0, Double.POSITIVE_INFINITY, 1e-10)
            });
            domain = new Domain() {
                @Override
                public IntervalCollection createIntervals() {
                    // Returns ranges.copy() rather than the shared collection, so each caller gets
                    // its own collection.
                    return ranges.copy();
                }
            };
        }

        @Override
        public double eval(double x) {
            return signum(x);
        }

        @Override
        public boolean isDefinitionalDomainSupported() {
            return true;
        }

        @Override
        public IntervalRelation apply(IntervalRelation range) {
            return new SignPoints(range);
        }

        @Override
        public Domain getReturnType() {
            return domain;
        }

        /**
         * Gathers the sign values reachable on arg: -1 when isBelow(0), 0 only when arg is the
         * single point 0, and 1 when isAbove(0).
         */
        @Override
        public PointSet analyze(Interval arg) {
            MutablePointSet signs = new MutablePointSet();
            if (arg.isBelow(0))
                PointSets.add(signs, -1);
            if (arg.isPoint() && arg.contains(0))
                PointSets.add(signs, 0);
            if (arg.isAbove(0))
                PointSets.add(signs, 1);
            return signs;
        }
    }

    public static class RandomFunction extends NullaryFunction {
        @Override
        public double compute() {
            // Math.random gives a fresh value in [0, 1) on every call.
            return Math.random();
        }
    }

    public static class TruncFunction extends UnaryFunction {
        @Override
        public double eval(double x) {
            // Truncates toward zero: -2.7 gives -1 * 2 = -2 and 2.7 gives 2. NaN stays NaN through
            // signum.
            return signum(x) * floor(abs(x));
        }
    }

    public static class FloorFunction extends UnaryFunction {
        @Override
        public double eval(double x) {
            return floor(x);
        }
    }

    public static class RoundFunction extends UnaryFunction {
        @Override
        public double eval(double x) {
            // Math.round returns a long that is widened back to double, with halves rounding up:
            // 2.5 gives 3 and -2.5 gives -2. NaN becomes 0.
            return round(x);
        }
    }

    public static class MinFunction extends BinaryFunction {
        @Override
        public double eval(double x, double y) {
            // Math.min and Math.max return NaN if either argument is NaN.
            return Math.min(x, y);
        }
    }

    public static class MaxFunction extends BinaryFunction {
        @Override
        public double eval(double x, double y) {
            return Math.max(x, y);
        }
    }

    public static class ExpFunction extends UnaryFunction {
        @Override
        public double eval(double x) {
            return exp(x);
        }

        @Override
        public boolean isDefinitionalDomainSupported() {
            return true;
        }

        @Override
        public IntervalRelation apply(IntervalRelation range) {
            // Pairs exp with a base-E Logarithm relation built from the range.
            return Logarithm.create(range, Math.E);
        }
    }

    public static class ArctgFunction extends UnaryFunction {
        @Override
        public double eval(double x) {
            return atan(x);
        }

        @Override
        public boolean isDefinitionalDomainSupported() {
            return true;
        }

        @Override
        public IntervalRelation apply(IntervalRelation range) {
            // Pairs atan with a TangentPreimage of the range.
            return new TangentPreimage(range);
        }
    }

    public static class ArccosFunction extends UnaryFunction {
        /**
         * Three pieces with tolerance 1e-10: the end point -1, the open interval (-1, 1) and the
         * end point 1. Outside [-1, 1], acos returns NaN.
         */
        public static final Domain domain = new Domain() {
            @Override
            public IntervalCollection createIntervals() {
                return IntervalSet.of(new Interval[] {
                        Interval.closed(-1, -1, 1e-10),
                        Interval.open(-1, 1, 1e-10),
                        Interval.closed(1, 1, 1e-10)});
            }
        };

        @Override
        public double eval(double x) {
            return acos(x);
        }

        @Override
        public boolean isDefinitionalDomainSupported() {
            return true;
        }

        @Override
        public IntervalRelation apply(IntervalRelation range) {
            // Pairs acos with a Cosine relation of the range.
            return new Cosine(range);
        }

        @Override
        public Domain getReturnType() {
            return domain;
        }
    }

    public static class ArcsinFunction extends UnaryFunction {
        public static final Domain domain = new Domain() {
            @Override
            public IntervalCollection createIntervals() {
                return IntervalSet.of(new Interval[] {
                        Interval.closed(-1, -1, 1e-10),
                        Interval.open(-1, 1, 1e-10),
                        Interval.closed(1, 1, 1e-10)});
            }
        };

        @Override
        public double eval(double x) {
            return asin(x);
        }

        @Override
        public boolean isDefinitionalDomainSupported() {
            return true;
        }

        @Override
        public IntervalRelation apply(IntervalRelation range) {
            // The same three-piece domain as ArccosFunction, paired with a SinePreimage.
            return new SinePreimage(range);
        }

        @Override
        public Domain getReturnType() {
            return domain;
        }
    }

    public static class CosFunction extends UnaryFunction {
        @Override
        public double eval(double x) {
            return cos(x);
        }

        @Override
        public boolean isDefinitionalDomainSupported() {
            return true;
        }

        @Override
        public IntervalRelation apply(IntervalRelation range) {
            // Pairs cos with an ArcCosine relation of the range.
            return new ArcCosine(range);
        }
    }

    public static class SinFunction extends UnaryFunction {
        @Override
        public double eval(double x) {
            return sin(x);
        }

        @Override
        public boolean isDefinitionalDomainSupported() {
            return true;
        }

        @Override
        public IntervalRelation apply(IntervalRelation range) {
            // Pairs sin with an ArcsinPreimage of the range.
            return new ArcsinPreimage(range);
        }
    }

    public static class CtgFunction extends UnaryFunction {
        /**
         * The open interval (0, PI), repeated with period PI and tolerance 1e-10, so integer
         * multiples of PI are left out.
         */
        private static final Domain domain = PeriodicDomain.create(Interval.open(0, PI, 1e-10), PI, 1e-10);

        @Override
        public double eval(double x) {
            // Computed as 1 / tan, so x = 0 gives positive infinity, because tan(0) is 0.
            return 1.0 / tan(x);
        }

        @Override
        public boolean isDefinitionalDomainSupported() {
            return true;
        }

        @Override
        public IntervalRelation apply(IntervalRelation range) {
            // Wraps an ArctanPreimage of the range in a ComposedPreimage.
            return new ComposedPreimage(new ArctanPreimage(range));
        }

        @Override
        public Domain getReturnType() {
            return domain;
        }
    }

    public static class TgFunction extends UnaryFunction {
        /**
         * The open interval (-PI/2, PI/2), repeated with period PI, so odd multiples of PI/2 are
         * left out.
         */
        private static final Domain domain = PeriodicDomain.create(Interval.open(-PI / 2, PI / 2, 1e-10), PI, 1e-10);

        @Override
        public double eval(double x) {
            return tan(x);
        }

        @Override
        public boolean isDefinitionalDomainSupported() {
            return true;
        }

        @Override
        public IntervalRelation apply(IntervalRelation range) {
            // Pairs tan with an ArctanPreimage of the range.
            return new ArctanPreimage(range);
        }

        @Override
        public Domain getReturnType() {
            return domain;
        }
    }

    public static class SqrtFunction extends UnaryFunction {
        /**
         * The single point 0 plus the open positive ray. Negative arguments lie outside it, and
         * sqrt returns NaN there.
         */
        private static final Domain sqrtDomain = new Domain() {
            @Override
            public IntervalCollection createIntervals() {
                return IntervalSet.of(new Interval[] {
                    Interval.closed(0, 0, 1e-10),
                    Interval.open(0, Double.POSITIVE_INFINITY, 1e-10)});
            }
        };

        @Override
        public double eval(double x) {
            return sqrt(x);
        }

        @Override
        public boolean isDefinitionalDomainSupported() {
            return true;
        }

        @Override
        public IntervalRelation apply(IntervalRelation range) {
            return new SquarePreimage(range);
        }

        @Override
        public Domain getReturnType() {
            return sqrtDomain;
        }

        @Override
        public PointSet analyze(Interval arg) {
            // Only the single point 0 gets an explicit set holding 0; every other interval gets
            // PointSetConstants.DEFAULT.
            if (arg.isPoint() && arg.contains(0)) {
                MutablePointSet dom = new MutablePointSet();
                PointSets.add(dom, 0);
                return dom;
            }
            return PointSetConstants.DEFAULT;
        }
    }

    public static class AbsFunction extends UnaryFunction {
        /**
         * Negatives, zero and positives: the pieces on which abs(x) is -x, 0 or x.
         */
        private static final Domain domain = new Domain() {
            @Override
            public IntervalCollection createIntervals() {
                return IntervalSet.of(new Interval[] {
                    Interval.open(Double.NEGATIVE_INFINITY, 0, 1e-10),
                    Interval.closed(0, 0, 1e-10),
                    Interval.open(0, Double.POSITIVE_INFINITY, 1e-10)});
            }
        };

        @Override
        public double eval(double x) {
            return abs(x);
        }

        @Override
        public boolean isDefinitionalDomainSupported() {
            return true;
        }

        @Override
        public IntervalRelation apply(IntervalRelation range) {
            // Pairs abs with a ZeroPreimage of the range.
            return new ZeroPreimage(range);
        }

        @Override
        public Domain getReturnType() {
            return domain;
        }
    }

    public static class LgFunction extends UnaryFunction implements Function1D {
        @Override
        public double eval(double x) {
            // log10 returns negative infinity at 0 and NaN for negative arguments.
            return log10(x);
        }

        @Override
        public boolean isDefinitionalDomainSupported() {
            return true;
        }

        @Override
        public IntervalRelation apply(IntervalRelation range) {
            // Pairs log10 with a base-10 exponential relation of the range.
            return ExponentialPreimage.exponentialOf(range, 10);
        }

        @Override
        public Domain getReturnType() {
            // Reports IntervalDomain.NON_NEGATIVE_RAY as its domain.
            return IntervalDomain.NON_NEGATIVE_RAY;
        }
    }

    public static class LnFunction extends UnaryFunction implements Function1D {
        @Override
        public double eval(double x) {
            // Natural log, with the same edge values as log10 and the same reported domain, paired
            // with a base-E exponential relation.
            return log(x);
        }

        @Override
        public boolean isDefinitionalDomainSupported() {
            return true;
        }

        @Override
        public IntervalRelation apply(IntervalRelation range) {
            return ExponentialPreimage.exponentialOf(range, Math.E);
        }

        @Override
        public Domain getReturnType() {
            return IntervalDomain.NON_NEGATIVE_RAY;
        }
    }
}
