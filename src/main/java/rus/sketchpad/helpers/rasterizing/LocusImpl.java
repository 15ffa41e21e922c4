/*
 * Turns a linked chain of raster nodes, walked from the start node through getNext2, into a
 * sampled curve. The constructor copies each node's point, parameter and node into three parallel
 * arrays, collects the extremum nodes and computes the bounds of the non-null points. A null point
 * marks a gap, and queries over the samples stop at gaps. Parameter lookups binary-search the
 * parameters array and interpolate between neighbours, so that array must be ascending. A given
 * function takes priority in vector, and also in tangent and toParametric where their conditions
 * allow it.
 */
package rus.sketchpad.helpers.rasterizing;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.ParametricCurve;
import rus.sketchpad.helpers.PointMeasure;
import rus.sketchpad.model.Vector2D;

public final class LocusImpl implements Locus {
    private static final Log log = LogFactory.getLog(LocusImpl.class);

    /**
     * Shared by every locus without points and returned as is by getBounds, so callers must not
     * change it.
     */
    private static final Rectangle2D EMPTY_BOUNDS = new Rectangle2D.Double(0, 0, 0, 0);

    private final RasterNode startNode;
    private final RasterNode endNode;
    private final Rectangle2D bounds;
    /**
     * Used to mark nodes outside this Y range and passed unchanged to the locus built by filter.
     */
    private final double lowerY, upperY;
    
    /**
     * values, nodes and parameters are parallel arrays indexed by position in the chain; a values
     * entry is null where the node has no point.
     */
    private final Vector2D[] values;

    private final RasterNode[] nodes;

    private final List extrema;

    private final double[] parameters;
    private final ParametricCurve function;
    private final ParametricCurve.Type type;

    private final int size;

    /**
     * Creates a locus from a chain of raster nodes.
     *
     * @param pStartNode first node of raster
     * @param pEndNode last node of raster
     * @param pLowerY down range Y value
     * @param pUpperY up range Y value
     * @param function underlying function, may be null
     * @param type curve type
     */
    public LocusImpl(RasterNode pStartNode, RasterNode pEndNode,
                     double pLowerY, double pUpperY, ParametricCurve function,
                     ParametricCurve.Type type) {

        this.type = type;
        this.function = function;
        this.lowerY = pLowerY;
        this.upperY = pUpperY;

        RasterNode entryNode = null;
        startNode = pStartNode;
        endNode = pEndNode;

        int i = 0;
        double minX = Double.MAX_VALUE;
        // Negative MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive double
        // and would give a wrong maximum when every x is below zero.
        double maxX = - Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = - Double.MAX_VALUE;
        boolean gotAny = false;

        extrema = new ArrayList();
        // Walks until getNext2 returns null; endNode is not a stop, so size counts every node from
        // startNode on, empty ones included.
        for (RasterNode node = startNode; node != null; node = node.getNext2()) {
            if (! node.isEmpty()) {
                Vector2D point = node.getPoint();
                // Only non-empty nodes are marked, with index 1 above upperY and index 2 below
                // lowerY; a node inside the range keeps the index it already had.
                if (point.y > pUpperY) node.setIndex(1);
                if (point.y < pLowerY) node.setIndex(2);
                switch (node.getType2()) {
                    case MAXIMUM:
                    case MINUMUM: extrema.add(node); break;
                    default: break;
                }
            }
            i++;
        }

        size = i;

        i = 0;

        values = new Vector2D[size];
        parameters = new double[size];
        nodes = new RasterNode[size];
        for (RasterNode node = startNode; node != null; node = node.getNext2()) {
            Vector2D pt = node.getPoint();
            nodes[i] = node;
            values[i] = pt;
            parameters[i] = node.getParameter();
            if (pt != null) {
                if (pt.x > maxX) maxX = pt.x;
                if (pt.x < minX) minX = pt.x;
                if (pt.y > maxY) maxY = pt.y;
                if (pt.y < minY) minY = pt.y;
                gotAny = true;
            }
            i++;
        }

        // A chain of only gaps gives the shared empty rectangle instead of one built from the
        // MAX_VALUE sentinels; non-finite bounds below are logged, not rejected.
        if (isEmpty() || ! gotAny) {
            bounds = EMPTY_BOUNDS;
        } else {
            bounds = new Rectangle2D.Double(0, 0, 0, 0);
            bounds.setFrameFromDiagonal(minX, minY, maxX, maxY);

            if ( GeometryHelper.hasNonFiniteBounds(bounds)) log.error("Locus bounds are infinite:" + bounds);
        }
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return startNode == null && endNode == null;
    }

    /**
     * Returns the internal array itself, so a caller writing to it changes this locus.
     */
    public Vector2D[] getValues() {
        return values;
    }

    /**
     * Smallest distance to a segment between two consecutive non-null points, or to the first
     * point after a gap; Double.MAX_VALUE when there is no such point, as with fewer than two
     * values.
     */
    public double ldistance(Vector2D pVector2D) {
        double mindist = Double.MAX_VALUE;
        for (int i = 1; i < values.length; i++) {
            Vector2D p0 = values[i];
            Vector2D p1 = values[i-1];
            if (p1 != null && p0 != null) {
                double distance = GeometryHelper.distanceToSegment(pVector2D, p1, p0);
                if (distance < mindist) mindist = distance;
            }
            if (p1 == null && p0 != null) {
                double distance = p0.ldistance(pVector2D);
                if (distance < mindist) mindist = distance;
            }
        }
        return mindist;
    }

    public Rectangle2D getBounds() {
        return bounds;
    }

    public LocusNode getStart() {
        return startNode;
    }

    public ParametricCurve.Type type() {
        return type;
    }

    /**
     * Without a function, falls back to linear interpolation of the samples, which gives null
     * outside the range or next to a gap.
     */
    public Vector2D vector(double parameter) {
        if (function != null) return function.vector(parameter);
        return valueAt(parameter);
    }

    /**
     * The sampled derivative is tried first and is not normalised; only when it is null and a
     * function exists is a unit direction estimated numerically.
     */
    public Vector2D tangent(double parameter) {
        Vector2D diff = derivativeAt(parameter);
        if (diff == null && function != null) {
            Vector2D v = function.vector(parameter);
            if (v != null) {
                // From step 0.01, takes a forward difference, or a backward one if the forward
                // point is null, and halves the step until two successive unit directions differ
                // by a distance2 below 1e-6 or the step reaches 1e-10; the last estimate, possibly
                // null, is returned.
                double dh = 0.01;
                Vector2D average = new Vector2D(0, 0);
                Vector2D diffav = null;
                do {
                    Vector2D vr = function.vector(parameter + dh);
                    if (vr != null) {
                        diff = vr.diff(v).norm();
                    } else {
                        Vector2D vl = function.vector(parameter - dh);
                        if (vl != null) {
                            diff = v.diff(vl).norm();
                        } else
                            diff = null;
                    }

                    if (diff != null) {
                        if (diffav == null || diff.distance2(diffav) >=  1.0e-6) {
                            diffav = diff;
                        } else {
                            return diff;
                        }
                    }
                    dh /= 2;
                } while (dh > 1.0e-10);
                return diff;
            }
        }
        return diff;
    }

    private Vector2D derivativeAt(double parameter) {
        // No samples or a parameter out of range gives null.
        if (values.length == 0 || parameter < startParameter() || parameter > endParameter()) return null;

        int index = Arrays.binarySearch(parameters, parameter);

        if (index >= 0) {
            RasterNode node = nodes[index];
            // At a stored extremum the direction is taken as horizontal, (1, 0), whatever the
            // neighbouring points are.
            if (node.getType2() == RasterNode.NodeType.MAXIMUM || node.getType2() == RasterNode.NodeType.MINUMUM) {
                return new Vector2D(1, 0);
            }
            Vector2D current = values[index];
            if (current != null)  {
                // Backward difference to the previous point, else forward difference to the next;
                // a point with no non-null neighbour gives null.
                if (index > 0 && values[index - 1] != null) {
                    Vector2D previous = values[index - 1];
                    return current.diff(previous);
                } else if (index < values.length - 1 && values[index + 1] != null) {
                    Vector2D next = values[index + 1];
                    return next.diff(current);
                } else return null;
            } else {
                return null;
            }
        } else {
            // binarySearch returns -(insertion point) - 1, so these are the samples on either
            // side: parameters [0, 1, 2, 3] and 1.5 give -3, left 1, right 2. The range check
            // keeps both indices inside the arrays when startNode and endNode hold the first and
            // last parameters.
            int left = -index - 2;
            int right = -index - 1;
            Vector2D vleft = values[left];
            Vector2D vright = values[right];
            if (vleft == null || vright == null) return null;

            // With one more non-null sample on each side, the four points act as Bezier control
            // points and l maps the parameter onto 0..1 across them; otherwise the plain chord
            // between the two neighbours is returned.
            if (left - 1 >= 0 && right + 1 < values.length) {
                Vector2D v0 = values[left - 1];
                Vector2D v3 = values[right + 1];
                if (v0 != null && v3 != null) {
                    double l = (parameter - parameters[left - 1]) / (parameters[right + 1] - parameters[left - 1]);
                    return bezierPoint(l, v0, vleft, vright, v3);
                }
            }

            return vright.diff(vleft);
        }
    }

    /** Derivative of the cubic Bezier curve through the given control points at <code>t</code>. */
    private static Vector2D bezierPoint(double t, Vector2D v0, Vector2D v1, Vector2D v2, Vector2D v3) {
        // B'(t) = 3(1-t)^2(v1-v0) + 6t(1-t)(v2-v1) + 3t^2(v3-v2), expanded per coordinate; at t =
        // 0 it is 3(v1 - v0). It is taken with respect to t, not to the curve parameter.
        double x = -3 * (1-t)*(1-t)* v0.x + 3 * (1-t)*(1-t)* v1.x
            -6*(t)*(1-t)* v1.x + 6*(t)*(1-t)* v2.x
            -3*(t)*(t)* v2.x + 3*(t)*(t)* v3.x;
        
        double y = -3 * (1-t)*(1-t)* v0.y + 3 * (1-t)*(1-t)* v1.y
            -6*(t)*(1-t)* v1.y + 6*(t)*(1-t)* v2.y
            -3*(t)*(t)* v2.y + 3*(t)*(t)* v3.y;

        return new Vector2D(x, y);
    }

    public double toParametric(Vector2D pVector2D) {
        // Only a function that is also a PointMeasure is used; any other function, or none, falls
        // back to the nearest sampled segment.
        if (function != null && function instanceof PointMeasure) {
            return ((PointMeasure) function).measure(pVector2D);
        } else
            return parameterOf(pVector2D);
    }

    private double parameterOf(Vector2D pVector2D) {
        if (isEmpty()) return Double.NaN;
        int index = -1;
        double min = Double.MAX_VALUE;
        // Finds the segment with both ends present that lies nearest to the point; index stays -1
        // when there is none, which gives NaN.
        for (int i = 1; i < values.length; i++) {
            Vector2D p0 = values[i];
            Vector2D p1 = values[i-1];
            if (p1 != null && p0 != null) {
                double distance = Line2D.ptSegDist(p1.x, p1.y, p0.x, p0.y, pVector2D.x, pVector2D.y);
                if (distance < min) {
                    min = distance;
                    index = i;
                }
            }
        }
        if (index <= 0) return Double.NaN;
        double pleft = parameters[index - 1];
        double pright = parameters[index];
        
        // Projects the point onto that segment, clamps the projection to 0..1 and interpolates the
        // parameter: ends at 2 and 4 with projection 0.25 give 2.5, and projection -0.3 gives 2.
        return pleft + (pright - pleft) * Math.min(Math.max(GeometryHelper.projectionParam(pVector2D, values[index-1], values[index]), 0), 1);
    }

    public double getRangeLower() {
        return startParameter();
    }

    public double getRangeUpper() {
        return endParameter();
    }

    public boolean doesParameterWrap() {
        return false;
    }

    /**
     * NaN when there is no start node; comparisons with NaN are false, so the range checks then
     * reject nothing.
     */
    private double startParameter() {
        return null != startNode ? startNode.getParameter() : Double.NaN;
    }

    private double endParameter() {
        return null != endNode ? endNode.getParameter() : Double.NaN;
    }

    public boolean isParameterValid(double pVal) {
        return valueAt(pVal) != null;    
    }

    private Vector2D valueAt(double pParameter) {
        if (values.length == 0 || pParameter < startParameter() || pParameter > endParameter()) return null;
        
        int index = Arrays.binarySearch(parameters, pParameter);

        if (index >= 0) {
            return values[index];
        } else {
            int left = -index - 2;
            int right = -index - 1;
            Vector2D vleft = values[left];
            Vector2D vright = values[right];
            // Interpolation happens only between two present points, so a null neighbour gives
            // null. Example: parameter 1 at (0, 0) and 2 at (4, 2) with parameter 1.25 give k 0.25
            // and (1, 0.5).
            if (vleft == null && vright == null) return null;
            if (vleft == null) return vleft;
            if (vright == null) return vright;
            double pleft = parameters[left];
            double pright = parameters[right];
            Vector2D diff = vright.diff(vleft);
            double k = (pParameter - pleft) / (pright - pleft);
            return new Vector2D(vleft.x + diff.x * k, vleft.y + diff.y * k);
        }
    }

    /**
     * No distance limit is applied: any point counts once the locus has one segment with both ends
     * present.
     */
    public boolean contains(Vector2D pVector2D) {
        return ! Double.isNaN(parameterOf(pVector2D));
    }

    public List getExtrema() {
        return Collections.unmodifiableList(extrema);
    }

    /**
     * Intersects the segment p0-p1 with each chord between consecutive non-empty nodes in chain
     * order; an empty node breaks the pairing, so no chord spans a gap, and nothing crossing gives
     * an empty array.
     */
    public Vector2D[] roots(Vector2D p0, Vector2D p1) {
        List found = new ArrayList(3);
        RasterNode lastRoot = null;
        for (RasterNode node = startNode; node != null; node = node.getNext2()) {
            if (lastRoot != null && ! lastRoot.isEmpty() && ! node.isEmpty()) {
                Vector2D cross = GeometryHelper.segmentIntersection(p0, p1, lastRoot.getPoint(), node.getPoint());
                if (cross != null) found.add(cross);
            }
            lastRoot = node;
        }
        return (Vector2D[]) found.toArray(new Vector2D[found.size()]);
    }

    /**
     *
     * @return underlying function, may be null
     */
    public ParametricCurve getFunction() {
        return function;
    }

    /**
     * Copies the chain through the function, takes its last node as the end and builds a new locus
     * with the same Y range, function and type; its constructor marks the copied nodes again.
     */
    public Locus filter(gnu.trove.TObjectFunction filter) {
        RasterNode newStart = RasterNode.copyChain(startNode, filter);
        RasterNode newEnd = RasterNode.lastNode(newStart);
        return new LocusImpl(newStart, newEnd, lowerY, upperY, function, type);
    }
}
