/*
 * Samples a vector function into a doubly linked chain of nodes and answers curve queries from
 * that sample. rasterize evaluates both ends, and split adds evenly spaced defined samples through
 * splitInitial. detalize then recursively bisects each coarse gap, probing near the quarter points
 * and moving the midpoint toward the side that bends more, until the chords fit within bias. The
 * constructor walks the finished chain to flag nodes outside a y band, then caches points,
 * parameters and bounds. Evaluation, tangents and parameter lookup use the grid function when one
 * was kept, and otherwise interpolate over the cached arrays.
 */
package rus.sketchpad.helpers.rasterizing;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.IGridFunction;
import rus.sketchpad.helpers.IVectorFunction;
import rus.sketchpad.helpers.Utils;
import rus.sketchpad.model.Vector2D;

public final class RasterizedCurve implements IRasterizedCurve {
    private static final Log log = LogFactory.getLog(RasterizedCurve.class);

    /**
     * Shared result of getBounds for a curve built with no nodes.
     */
    private static final Rectangle2D EMPTY_BOUNDS = new Rectangle2D.Double(0, 0, 0, 0);
    private final Rectangle2D bounds;

    private final IGridFunction func;
    private final CurveNode first, last;
    /**
     * Points and parameters are parallel arrays in chain order, with one entry per node, including
     * nodes whose vector is null. parameters is binary-searched, so it must ascend, which holds
     * when start is below end.
     */
    private final Vector2D[] values;
    private final double[] parameters;
    private final int type;
    private final int size;

    /**
     * Walks the chain twice: once to flag out-of-band nodes and count them, then to fill the
     * arrays and track the extremes. outboundValue1 and outboundValue2 act as the lower and upper
     * y limits for the flags.
     */
    private RasterizedCurve(CurveNode first, CurveNode last, double outboundValue1, double outboundValue2, double outboundParam1, double outboundParam2, double tolerance1, double tolerance2, IGridFunction func, int type) {
        this.type = type;
        this.func = func;

        Vector2D vect = null;
        this.first = first;
        this.last = last;
        CurveNode cur;

// mark outbound nodes
        int count = 0;
        cur = this.first;
        while (cur != null) {
            if (!cur.isEmpty()) {
                vect = cur.getVector();
                // Status 1 means above the upper limit and 2 means below the lower one. If the
                // lower limit exceeds the upper, a point can meet both tests and ends with 2,
                // because that status is set last.
                if (vect.y > outboundValue2) {
                    cur.setOutboundStatus(1);
                }
                if (vect.y < outboundValue1) {
                    cur.setOutboundStatus(2);
                }
            }
            cur = cur.nextNode();

            count++;
        }

        size = count;

// cache values
        double boxX1 = -Double.MAX_VALUE, boxX2 = Double.MAX_VALUE, boxY1 = -Double.MAX_VALUE, boxY2 = Double.MAX_VALUE;

        values = new Vector2D[size];
        parameters = new double[size];

        int i = 0;
        cur = this.first;
        while (cur != null) {
            vect = cur.getVector();
            values[i] = vect;
            parameters[i] = cur.getParameter();

            // A null vector keeps its slot in values but leaves the extremes untouched.
            if (vect != null) {
                if (vect.x > boxX1) {
                    boxX1 = vect.x;
                }
                if (vect.x < boxX2) {
                    boxX2 = vect.x;
                }
                if (vect.y > boxY1) {
                    boxY1 = vect.y;
                }
                if (vect.y < boxY2) {
                    boxY2 = vect.y;
                }
            }
            cur = cur.nextNode();

            i++;
        }

        if (isEmpty()) {
            bounds = EMPTY_BOUNDS;
        } else {
            bounds = new Rectangle2D.Double(0, 0, 0, 0);
            // Minima form one corner and maxima the other, so the frame spans exactly the defined
            // points.
            bounds.setFrameFromDiagonal(boxX2, boxY2, boxX1, boxY1);

            if (Utils.isRectangleInfinite(bounds)) {
                log.error("Locus bounds are infinite:" + bounds);
            }
        }
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        // Only a curve built without nodes counts as empty. rasterize always links a head and a
        // tail, so its result is never empty, even when every sample is undefined.
        return first == null && last == null;
    }

    @Override
    public Vector2D[] getValues() {
        return values;
    }

    @Override
    public double ldistance(Vector2D point) {
        // Scans consecutive pairs. Two defined points contribute their segment distance, and a
        // defined point right after an undefined one counts as a single point. If nothing
        // qualifies, for example with a single entry, Double.MAX_VALUE is returned.
        double result = Double.MAX_VALUE;

        for (int i = 1; i < values.length; i++) {
            Vector2D v1 = values[i];
            Vector2D v0 = values[i - 1];

            if (v1 != null && v0 != null) {
                double dist = Utils.distanceToSegment(point, v0, v1);
                if (dist < result) {
                    result = dist;
                }
            }
            if (v0 == null && v1 != null) {
                double dist = v1.ldistance(point);
                if (dist < result) {
                    result = dist;
                }
            }
        }

        return result;
    }

    @Override
    public Rectangle2D getBounds() {
        return bounds;
    }

    @Override
    public ICurveNode first() {
        return first;
    }

    @Override
    public ICurveNode last() {
        return last;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public Vector2D eval(double param) {
        // A kept grid function answers for any parameter; without it only the sampled range from
        // first to last yields points.
        if (func != null) {
            return func.eval(param);
        } else {
            return getValue(param);
        }
    }

    @Override
    public IGridFunction getFunc() {
        return func;
    }

    @Override
    public Vector2D tangent(double param) {
        // Первая попытка - использовать растеризованные значения. Возможно она сработает...
        Vector2D tangent = rasterizeTangent(param);

        // The finite difference needs func, so without it a null from the samples is final.
        if (tangent != null || func == null) {
            return tangent;
        }

        // Но если не получилось, то будем вычислять производную по существующему грид-выражению!
        Vector2D y = func.eval(param);

        if (y != null) {
            // Halves the step from 0.01. The loop stops once dx falls to 1e-10 or below (about 27
            // halvings), or once consecutive unit directions differ by less than 1e-3.
            double dx = 1e-2;

            // The zero seed makes the first comparison against a unit direction fail, forcing a
            // second evaluation. A null forward point sets prev to null, which keeps the step
            // shrinking, so the result can still be null.
            Vector2D prev = new Vector2D(0, 0);
            Vector2D cur;

            do {
                cur = prev;
                Vector2D y1 = func.eval(param + dx);
                // One-sided forward difference: only param + dx is sampled.
                prev = y1 != null ? y1.diff(y).norm() : null;
                dx = dx / 2;
            } while (dx > 1.e-10 && !(prev != null && cur != null && prev.distance2(cur) < 1e-6));

            return prev;
        } else {
            return null;
        }
    }

    private Vector2D rasterizeTangent(double param) {
        // Outside the sampled range there are no neighbours to difference. The length check also
        // covers a curve with no nodes, whose range limits are NaN.
        if (values.length == 0 || param < getRasterizeRangeLower() || param > getRasterizeRangeUpper()) {
            return null;
        }

        int i = Arrays.binarySearch(parameters, param);
        // On an exact hit, prefer the chord back to the previous point and fall back to the chord
        // forward to the next. The result is the raw difference of stored points.
        if (i >= 0) {
            Vector2D inter1 = values[i];

            if (inter1 == null) {
                return null;
            } else {
                // пытаемся найти соседнее отличное от null!
                if (i > 0 && values[i - 1] != null) {
                    return inter1.diff(values[i - 1]);
                } else if (i < values.length - 1 && values[i + 1] != null) {
                    return values[i + 1].diff(inter1);
                } else {
                    return null;
                }
            }
        }

        // ToDo: берем только ближайшие influence-соседи
        int lower = -i - 2;
        // The insertion point ip = -i - 1 is the first larger parameter, so lower = ip - 1 and top
        // = ip bracket param. Example: parameters {0, 0.25, 0.5} and param 0.3 give i = -3, so
        // lower is 1 and top is 2. The range check keeps both indices inside the array.
        int top = -i - 1;
        Vector2D inter1 = values[lower];
        Vector2D inter2 = values[top];

        if (inter1 == null || inter2 == null) {
            return null;
        } else {
            return inter2.diff(inter1);
        }
    }

    @Override
    public double toParametric(Vector2D point) {
        // Пытаемся получить параметр расстояние между точкой и кривой растеризованным способом
        double dist = toParametricRasterize(point);

//   Если есть грид-выражение, то используем его, иначе возвращаем растеризованный результат.
        if (func == null) {
            return dist;
        } else {
            // The grid function's own inverse takes precedence over the sampled estimate.
            return func.param(point);
        }
    }

    private double toParametricRasterize(Vector2D point) {
        if (isEmpty()) {
            return Double.NaN;
        }

        // nearestIndex is the end index of the closest segment between two consecutive defined
        // points. It stays -1 when no such pair exists, which yields NaN.
        int nearestIndex = -1;
        double distance = Double.MAX_VALUE;
        for (int i = 1; i < values.length; i++) {
            Vector2D v1 = values[i];
            Vector2D v0 = values[i - 1];

            if (v0 != null && v1 != null) {
                double line = Line2D.ptSegDist(v0.x, v0.y, v1.x, v1.y, point.x, point.y);
                if (line < distance) {
                    distance = line;
                    nearestIndex = i;
                }
            }
        }

        if (nearestIndex > 0) {
            double u0 = parameters[nearestIndex - 1];
            double u1 = parameters[nearestIndex];

            double dist = Utils.pointToLineParametric(point, values[nearestIndex - 1], values[nearestIndex]);

            // Clamps the value from pointToLineParametric to [0, 1] and uses it as the fraction
            // between the segment's parameters. Example: u0 = 0.25, u1 = 0.5 and 0.4 give 0.35,
            // while 1.3 clamps to give 0.5.
            return u0 + (u1 - u0) * Math.min(Math.max(dist, 0), 1);
        }

        return Double.NaN;
    }

    private double getRasterizeRangeUpper() {
        return last == null ? Double.NaN : last.getParameter();
    }

    @Override
    public double getRangeLower() {
        // With a grid function the range is unbounded. Otherwise it runs from the first to the
        // last sampled parameter, or is NaN when there are no nodes.
        return func != null ? Double.NEGATIVE_INFINITY : getRasterizeRangeLower();
    }

    @Override
    public double getRangeUpper() {
        return func != null ? Double.POSITIVE_INFINITY : getRasterizeRangeUpper();
    }

    private double getRasterizeRangeLower() {
        return first == null ? Double.NaN : first.getParameter();
    }

    @Override
    public boolean isParameterValid(double param) {
        // Without a grid function, a parameter at an undefined node, or between a defined and an
        // undefined node, reports invalid.
        return eval(param) != null;
    }

    private Vector2D getValue(double param) {
        if (values.length == 0 || param < getRasterizeRangeLower() || param > getRasterizeRangeUpper()) {
            return null;
        }

        // An exact hit returns the stored entry, which may itself be null.
        int i = Arrays.binarySearch(parameters, param);
        if (i >= 0) {
            return values[i];
        }
        // Интерполируем
        // ToDo: берем только ближайшие influence-соседи
        int lower = -i - 2;
        // lower and top bracket param, as in rasterizeTangent.
        int top = -i - 1;
        Vector2D inter1 = values[lower];
        Vector2D inter2 = values[top];

        // Any undefined neighbour yields null: both single-null branches return the null value
        // itself, so interpolation never bridges a gap.
        if (inter1 == null && inter2 == null) {
            return null;
        } else if (inter1 == null) {
            return inter1;
        } else if (inter2 == null) {
            return inter2;
        } else {
            double u0 = parameters[lower];
            double u1 = parameters[top];

            Vector2D add = inter2.diff(inter1);
            // a is param's fraction of the bracket. Example: u0 = 0, u1 = 0.5, points (0,0) and
            // (2,4) and param 0.125 give a = 0.25 and the point (0.5, 1).
            double a = (param - u0) / (u1 - u0);

            return new Vector2D(inter1.x + add.x * a, inter1.y + add.y * a);
        }
    }

    @Override
    public boolean contains(Vector2D point) {
        // True whenever at least two consecutive points are defined; the point's distance from the
        // curve does not change the answer.
        return !Double.isNaN(toParametricRasterize(point));
    }

    /**
     * func also serves as the grid function unless useOuterRange is true. In that case it must
     * implement IGridFunction, or the cast throws ClassCastException. The constructor receives
     * bbox_x1 and bbox_y1 as its y limits, and start must differ from end.
     */
    public static IRasterizedCurve rasterize(IVectorFunction func, double start, double end, double bbox_x1, double bbox_y1, double bbox_x2, double bbox_y2, double bias, double treshold, int granularity, double density, int maxPoints, boolean useOuterRange) {
        CurveNode head = createCurveNode(func, start);
        CurveNode tail = createCurveNode(func, end);

        // The end sample is linked even if func is undefined there; split then fills in between
        // head and tail.
        head.insertAfter(tail);

        split(func, head, tail, bbox_x1, bbox_y1, granularity, bias, treshold, density, maxPoints);

        return new RasterizedCurve(head, tail, bbox_x1, bbox_y1, bbox_x2, bbox_y2, bias, treshold, !useOuterRange ? (IGridFunction) func : null, func.getType());
    }

    private static void split(IVectorFunction func, CurveNode head, CurveNode tail, double outboundValue, double outbound2, int granularity, double bias, double treshold, double density, int maxPoints) {
        double t0 = head.getParameter();
        double t1 = tail.getParameter();
        // granularity sets the coarse step, and equal ends give a zero step, which is rejected.
        // Example: 0 to 1 with granularity 4 gives dt = 0.25 and coarse samples at 0.25, 0.5 and
        // 0.75.
        double dt = (t1 - t0) / granularity;
        if (dt == 0) {
            throw new IllegalArgumentException("Can't operate with 0 step!!");
        }
        splitInitial(head, t0, dt, t1, func, 2);
        CurveNode cur = head;
        CurveNode next;
        while (cur.next() != null) {
            // next is captured before detalize inserts nodes after cur, so cur jumps straight to
            // it and each coarse gap is refined once.
            next = cur.nextNode();

            detalize(func, cur, next, outboundValue, outbound2, treshold, bias);
            cur = next;
        }
    }

    private static void detalize(IVectorFunction func, CurveNode n1, CurveNode n2, double outboundValue1, double outboundValue2, double tolerance, double bias) {
        double t0 = n1.getParameter();
        double t1 = n2.getParameter();

        // Интервал слишком мал для дальнейшего деления
        if (Math.abs(t1 - t0) < bias / 10) {
            // bias / 10 is the smallest gap still bisected. It is the only length-based stop, so
            // it needs a positive bias to bound the recursion.
            return;
        }
        // Check the case when a line can be outbound totaly...
        if (!n1.isEmpty() && !n2.isEmpty()) {
            Vector2D lower = n1.getVector();
            Vector2D higher = n2.getVector();
            // Both ends beyond the same y limit: the chord gets no midpoint. Ends on opposite
            // sides of the band are still refined.
            if ((lower.y > outboundValue2 && higher.y > outboundValue2) || (lower.y < outboundValue1 && higher.y < outboundValue1)) {
                return;
            }
        }
        double mid_t = (t0 + t1) / 2d;
        // The midpoint is linked before any test, so even a fully undefined interval gains one
        // node.
        CurveNode midNode = createCurveNode(func, mid_t);

        n1.insertAfter(midNode);

        if ((n1.isEmpty() && midNode.isEmpty() && n2.isEmpty())) {
            return;
        }
        // case 1 - all nodes are defined
        if (!(n1.isEmpty() || midNode.isEmpty() || n2.isEmpty())) {
            // err is the midpoint's distance from the chord n1 to n2 and is the main flatness
            // test.
            double err = Utils.distanceToSegment(midNode.getVector(), n1.getVector(), n2.getVector());

            // Probes sit 1/2.1 of each half in from the outer ends, just short of the quarter
            // points. With t0 = 0 and t1 = 1 they fall near 0.238 and 0.762, outside the 0.3 to
            // 0.7 span that correctMiddle can return, so linking them keeps the chain in parameter
            // order.
            double quarter = ((mid_t - t0) / 2.1);

            double t_quarter = t0 + quarter;
            double t_quarter3 = t1 - ((t1 - mid_t) / 2.1);

            CurveNode q2 = createCurveNode(func, t_quarter);
            CurveNode q4 = createCurveNode(func, t_quarter3);

            // An undefined probe node is linked into the chain before recursing, so its
            // subdivisions stay on the curve.
            if (q2.isEmpty() || q4.isEmpty()) {
                // The uncorrected midpoint stays, and only a side with an undefined probe
                // recurses. A defined probe on the other side is dropped, and that half gets no
                // further refinement in this call.
                if (q2.isEmpty()) {
                    n1.insertAfter(q2);
                    detalize(func, n1, q2, outboundValue1, outboundValue2, tolerance, bias);
                    detalize(func, q2, midNode, outboundValue1, outboundValue2, tolerance, bias);
                }
                if (q4.isEmpty()) {
                    midNode.insertAfter(q4);
                    detalize(func, midNode, q4, outboundValue1, outboundValue2, tolerance, bias);
                    detalize(func, q4, n2, outboundValue1, outboundValue2, tolerance, bias);
                }
                return;
            }

            double errQ2 = Utils.distanceToSegment(q2.getVector(), n1.getVector(), midNode.getVector());
            double errQ4 = Utils.distanceToSegment(q4.getVector(), midNode.getVector(), n2.getVector());

            // bend combines both probe errors, which are measured against the uncorrected
            // midpoint.
            double bend = Math.sqrt(errQ2 * errQ2 + errQ4 * errQ4) / 2d;

            // The midpoint is swapped for a node moved toward the side with the larger probe
            // error. delete followed by insertAfter relinks it even when correctMiddle hands back
            // the same node.
            CurveNode corrected = correctMiddle(func, errQ2, errQ4, t0, t1, midNode);

            // После корректировки

            midNode.delete();
            midNode = corrected;
            n1.insertAfter(midNode);

            // A midpoint far from the chord means the span is not flat yet, so both halves are
            // refined around the corrected point.
            if (err > bias) {
                detalize(func, n1, midNode, outboundValue1, outboundValue2, tolerance, bias);
                detalize(func, midNode, n2, outboundValue1, outboundValue2, tolerance, bias);
            } else {
                // If both probes are within bias, they are kept as final points. Otherwise each
                // probe whose half fits is kept, and the other half recurses; n2.insertBefore(q4)
                // places q4 between midNode and n2.
                if (bend <= bias) {
                    n1.insertAfter(q2);
                    midNode.insertAfter(q4);
                } else {
                    if (errQ2 < bias) {
                        n1.insertAfter(q2);
                    } else {
                        detalize(func, n1, midNode, outboundValue1, outboundValue2, tolerance, bias);
                    }
                    if (errQ4 < bias) {
                        n2.insertBefore(q4);
                    } else {
                        detalize(func, midNode, n2, outboundValue1, outboundValue2, tolerance, bias);
                    }
                }
            }

        } // case 2 - some nodes are undefined
        else {
            // With an undefined end or midpoint there is no chord to measure, so bisection
            // continues until the bias / 10 limit, an all-undefined triple, or both ends falling
            // outside the same y limit.
            detalize(func, n1, midNode, outboundValue1, outboundValue2, tolerance, bias);
            detalize(func, midNode, n2, outboundValue1, outboundValue2, tolerance, bias);
        }
    }

    /**
     * ka is the signed imbalance of the two probe errors, in [-1, 1]; the larger error is always
     * the divisor, and a negative ka means the right side bends more. The parameter moves from the
     * midpoint toward that side by up to 0.2 of the interval. Example: left 1, right 3, t0 = 0 and
     * t1 = 1 give ka = -2/3 and param of about 0.633.
     */
    private static CurveNode correctMiddle(IVectorFunction func, double leftDist, double rightDist, double t0, double t1, CurveNode fixing) {
        // When both errors are near zero the midpoint already fits, and the ratio below would
        // divide zero by zero.
        if (Utils.isZero(leftDist) && Utils.isZero(rightDist)) {
            return fixing;
        }

        double ka;
        if (rightDist > leftDist) {
            ka = -(1 - leftDist / rightDist);
        } else {
            ka = 1 - rightDist / leftDist;
        }

        assert (ka <= 1 && ka >= -1);

        double coeff = 0.8; // точка в которую мы будем вставлять новый узел

        double param = (t1 + t0) / 2 + ((t0 - t1) / 2) * coeff * (ka / 2);

        if (leftDist > rightDist) {
            assert param <= (t0 + t1) / 2;
        } else {
            assert param >= (t0 + t1) / 2;
        }

        return createCurveNode(func, param);
    }

    /**
     * @param node start node
     */
    private static int splitInitial(CurveNode node, double param, double step, double to, IVectorFunction func, int count) {
        // Adds nodes at param + step, param + 2·step and so on while u stays at most to - step, so
        // the last coarse sample sits a step before the end. Undefined samples are skipped, which
        // leaves wider gaps for detalize. func is evaluated twice for each kept sample, and count
        // grows by one per added node.
        CurveNode cur = node;
        double u = param + step;
        while (u <= (to - step)) {
            if (func.eval(u) != null) {
                CurveNode next = createCurveNode(func, u);
                cur.insertAfter(next);
                cur = next;
                count++;
            }
            u += step;
        }
        return count;
    }

    private static CurveNode createCurveNode(IVectorFunction func, double param) {
        // Passes the raw eval result, possibly null, together with its parameter.
        return new CurveNode(func.eval(param), param);
    }

}
