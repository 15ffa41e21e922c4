/*
 * Static 2D geometry routines over Vector2D, Rectangle2D and parameter Ranges: distances to lines,
 * segments and arcs, segment, line and circle intersections, rectangle clipping, a winding-number
 * point-in-polygon test, and two one-dimensional searches over parametric curves. Most results
 * come from closed-form formulas, with a shared 1e-10 tolerance for near-zero determinants and
 * lengths. The winding test runs private steps in order: sortedSlopes gathers slopes,
 * largestGapMid picks a ray direction, and raySegmentHits with orientation counts signed
 * crossings. No state is kept besides constants, but inflate, union, setPosition and translate
 * change the rectangle they are given.
 */
package rus.sketchpad.helpers;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ISpace;

public class GeometryHelper {
    /**
     * Used only by intersectRanges, to report NaN bounds.
     */
    private static final Log log = LogFactory.getLog(GeometryHelper.class);

    /**
     * Natural logarithm of 10; dividing Math.log(v) by it gives the base-10 logarithm.
     */
    public static final double LOG10 = Math.log(10);
    /**
     * Shared zero-length result that the circle-hit methods return when there is no intersection,
     * so every empty result is this same array instance.
     */
    public static final Vector2D[] EMPTY_POINTS = new Vector2D[0];
    /**
     * 1/phi, about 0.618; golden section search places each probe this fraction of the interval in
     * from the opposite end.
     */
    private static final double INV_PHI = 2 / (Math.sqrt(5.) + 1.);

    private GeometryHelper() {
    }

    /**
     * Perpendicular distance from what to the infinite line through from and to: the cross product
     * of the direction and (what - from), divided by the direction length; when from equals to
     * this is 0/0 and gives NaN.
     */
    public static double distanceToLine(Vector2D what, Vector2D from, Vector2D to) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double temp = ((from.x - what.x) * dy + dx * (what.y - from.y));
        return Math.sqrt(temp * temp / (dx * dx + dy * dy));
    }

    /**
     * If the projection of what falls strictly inside the segment, the line distance is used,
     * otherwise the nearer endpoint; for a zero-length segment projectionParam is NaN, the test
     * fails and the endpoint distance is returned.
     */
    public static double distanceToSegment(Vector2D what, Vector2D from, Vector2D to) {
        final double param = projectionParam(what, from, to);
        if (param > 0 && param < 1)
            return distanceToLine(what, from, to);
        return Math.min(what.distance(from), what.distance(to));
    }

    /**
     * Returns the point at the given distance from from, along the unit direction toward to; if
     * the two points coincide within 1e-10 there is no direction, so the step is taken along +x.
     * Example: from (0,0), to (3,4), distance 10 gives (6,8).
     */
    public static Vector2D moveToward(Vector2D from, double distance, Vector2D to) {
        final Vector2D direction = to.diff(from);
        if (direction.labs() < 1e-10) {
            return new Vector2D(from.x + distance, from.y);
        }
        final Vector2D cos_sin = direction.norm();
        return new Vector2D(from.x + cos_sin.x * distance, from.y + cos_sin.y * distance);
    }

    /**
     * The arc is centered at o with radius r, and the result always lies on that circle: either
     * the radial projection of point or one arc end. A point at o is projected along +x by
     * moveToward.
     */
    public static Vector2D nearestPointOnArc(Vector2D o, double r, double phi0, double phi1, Vector2D point) {
        // Move in radius of circle to the point (e.g. project it to the circle).
        // If it's inside the arc - answer is ready. If not, pick the closer end of the arc.
        Vector2D best = moveToward(o, r, point);
        // The arc runs counterclockwise from phi0 to phi1, and both offsets are taken modulo 2pi;
        // the 1e-10 shift makes phi1 == phi0 normalize to just under 2pi, a full circle. Example:
        // phi0 = 0, phi1 = pi/2 and a point at angle pi give pi > pi/2, so an end is chosen.
        double phi = best.diff(o).phi();
        // arc angles are increasing
        if (normalizeAngle(phi - phi0) <= (normalizeAngle(phi1 - phi0 - 1e-10)))
            return best;

        // Arc ends at angles phi0 and phi1; the one nearer to point wins, and a tie goes to p1.
        Vector2D p0 = new Vector2D(o.x + r * Math.cos(phi0), o.y + r * Math.sin(phi0));
        Vector2D p1 = new Vector2D(o.x + r * Math.cos(phi1), o.y + r * Math.sin(phi1));

        return point.distance(p0) < point.distance(p1) ? p0 : p1;
    }

    public static double distanceToArc(Vector2D o, double r, double phi0, double phi1, Vector2D point) {
        return point.distance(nearestPointOnArc(o, r, phi0, phi1, point));
    }

    /**
     * @returns a number that is the arg.min.for the distance[from our point to the specified segment]
     */
    public static double projectionParam(Vector2D what, Vector2D from, Vector2D to) {
        // Parameter t of the foot of the perpendicular on from + t*(to - from): 0 at from, 1 at
        // to, outside [0,1] beyond the ends. Example: from (0,0), to (2,0), what (1,5) gives 2/4 =
        // 0.5.
        double vx = to.x - from.x,
               vy = to.y - from.y;
        return (vx * (what.x - from.x) + vy * (what.y - from.y)) / (vx * vx + vy * vy);
    }

    /**
     * @returns a number that is the arg.min.for the distance[from our point to the line given by a point and direction]
     */
    public static double projectionScalar(Vector2D what, Vector2D from, Vector2D direction) {
        // Same projection with an explicit direction vector, so t is measured in units of that
        // vector's length; a zero direction gives 0/0 = NaN.
        double x = what.x - from.x,
               y = what.y - from.y;
        return (direction.x * x + direction.y * y) / (direction.x * direction.x + direction.y * direction.y);
    }

    public static Range intersectIntervals(Range lhs, Range rhs) {
        // A null range, as returned for an empty intersection, carries through as null.
        if (lhs == null || rhs == null)
            return null;
        return intersectRanges(lhs.getLower(), lhs.getUpper(), rhs.getLower(), rhs.getUpper());
    }

    /**
     * Intersects [x1,x2] with [y1,y2], each given with its ends in either order; the four branches
     * pick each interval's smaller and larger end, then take the max of the lows and the min of
     * the highs. Touching intervals give a one-point range, disjoint ones null. Example: (5,1) and
     * (2,8) give low max(1,2) = 2 and upper min(5,8) = 5, so [2,5].
     */
    public static Range intersectRanges(double x1, double x2, double y1, double y2) {
        final double low, upper;
        if (x1 < x2) {
            if (y1 < y2) {
                low = Math.max(x1, y1);
                upper = Math.min(x2, y2);
                if (upper < low) return null;
            } else {
                low = Math.max(x1, y2);
                upper = Math.min(x2, y1);
                if (upper < low) return null;
            }
        } else {
            if (y1 < y2) {
                low = Math.max(x2, y1);
                upper = Math.min(x1, y2);
                if (upper < low) return null;
            } else {
                low = Math.max(x2, y2);
                upper = Math.min(x1, y1);
                if (upper < low) return null;
                // Comparisons with NaN are false, so NaN ends pass the emptiness test and are
                // caught here.
                if (Double.isNaN(upper) || Double.isNaN(low)) {
                    log.error("lower or upper is NaN:" + low + ":" + upper);
                    return null;
                }
            }
        }
        return new Range(low, upper);
    }

    /**
     * Returns the range of t for which from + t*direction lies inside rect, with no restriction to
     * t >= 0, or null when the line misses it; the t intervals of the x slab and the y slab are
     * intersected.
     */
    public static Range rayRectRange(final Rectangle2D rect, final Vector2D from, final Vector2D direction) {
        final double minX = rect.getMinX();
        final double minY = rect.getMinY();
        final double maxX = rect.getMaxX();
        final double maxY = rect.getMaxY();

        // If the ray is constant in x
        if (Math.abs(direction.x) < 1e-10) {
            // Check if the point is outside the rect's x range
            if (!(from.x >= minX && from.x <= maxX))
                return null;
            // Otherwise find hit points

            final Range range = new Range((minY - from.y) / direction.y, (maxY - from.y) / direction.y);
            range.normalize();

            return range;
        } else if (Math.abs(direction.y) < 1e-10) {
            // Check if the point is outside the rect's y range
            if (!(from.y >= minY && from.y <= maxY))
                return null;

            // Direction nearly horizontal: only the x slab limits t, since dividing by the y
            // component would blow up, and a start outside the y band means no hit.
            final Range range = new Range((minX - from.x) / direction.x, (maxX - from.x) / direction.x);
            range.normalize();
            return range;
        }

        // t * dx.x + from.x = x; t * dx.y + from.y = y -> get vector for the ray that is inside the rect
        // t = (x - from.x)/dx.x; t = (y - from.y)/dx.y [[
        //  t1 = (x1 - from.x)/dx.x; t2 = (x2 - from.x)/dx.x
        //  t3 = (y1 - from.y)/dx.y; t4 = (y2 - from.y)/dx.y
        final Range x = new Range((minX - from.x) / direction.x, (maxX - from.x) / direction.x);
        final Range y = new Range((minY - from.y) / direction.y, (maxY - from.y) / direction.y);
        x.normalize();
        y.normalize();
        // Example: rect [0,10]x[0,10], from (-5,5), direction (1,0.5): the x slab gives t in
        // [5,15], the y slab [-10,10], so the result is [5,10].
        return intersectIntervals(x, y);
    }

    /**
     * Intersection of segments p1-p2 and p3-p4, or null when they miss. t and u are positions
     * along each segment, solved by Cramer's rule, and both must lie in [0,1]. Parallel or
     * collinear segments yield null unless one is a single point lying on the other, which is then
     * returned.
     */
    public static Vector2D segmentIntersection(Vector2D p1, Vector2D p2, Vector2D p3, Vector2D p4) {
        Vector2D dir1 = p2.diff(p1);
        Vector2D dir2 = p4.diff(p3);
        double det = dir1.y * dir2.x - dir1.x * dir2.y;
        // Parallel lines
        if (Math.abs(det) < 1e-10) {
            // If this is a degenerate segment,
            // but it's on the second segment,
            if (dir1.labs() < 1e-10 && distanceToSegment(p1, p3, p4) < 1e-10)
                return p1;
            // Or the other way around
            if (dir2.labs() < 1e-10 && distanceToSegment(p3, p1, p2) < 1e-10)
                return p3;

            return null;
        }

        // p1 + t * dir1 = p3 + u * dir2
        double t = (p1.x*dir2.y - p3.x*dir2.y - p1.y*dir2.x + p3.y*dir2.x)/det;
        double u = (-p1.y*dir1.x + p3.y*dir1.x + p1.x*dir1.y - p3.x*dir1.y)/det;

        if (!(t >= 0 && t <= 1 && u >= 0 && u <= 1)) return null;

        // The point is computed on the first segment, as p1 + t*dir1.
        return p1.translate(dir1.mul(t));
    }

    /**
     * Points where segment (x1,y1)-(x2,y2) crosses the circle at (ox,oy). With unit direction dn
     * the point is f0 + t*dn, so |f0 + t*dn|^2 = r^2 becomes t^2 + 2Bt + C = 0, with roots -B ±
     * sqrt(B^2 - C); t is a length, so a root is on the segment when it lies in [0, vl]. Example:
     * unit circle at origin, segment (-2,0)-(2,0): B = -2, C = 3, D = 1, t1 = 3, t2 = 1, hits
     * (1,0) and (-1,0).
     */
    public static Vector2D[] lineCircleHits(double ox, double oy, double radius, double x1, double y1, double x2, double y2) {
        double fx0 = x1 - ox;
        double fy0 = y1 - oy;
        double dx = x2 - x1;
        double dy = y2 - y1;
        double vl = Math.sqrt(dx * dx + dy * dy);
        double dxn = dx / vl;
        double dyn = dy / vl;
        double B = fx0 * dxn + fy0 * dyn;
        double C = fx0 * fx0 + fy0 * fy0 - radius * radius;
        double D = B * B - C;
        // If direction is axis parallel this can produce -1e-14 instead of zero, so this limit is used
        if (D < -2e-13 * radius) {
            return EMPTY_POINTS;
        } else if (D < 0) {
            // Clamping to 0 makes both roots equal, which gives the single tangent point.
            D = 0;
        }
        D = Math.sqrt(D);
        double t1 = -B + D;
        double t2 = -B - D;
        boolean p1_ok = t1 >= 0 && t1 <= vl;
        boolean p2_ok = t2 >= 0 && t2 <= vl;
        double x_t1 = fx0 + dxn * t1;
        double x_t2 = fx0 + dxn * t2;
        double y_t1 = fy0 + dyn * t1;
        double y_t2 = fy0 + dyn * t2;
        // Both roots on the segment give two points, t1 (farther from the start) first; equal
        // roots collapse to one point.
        if (p1_ok && p2_ok) {
            if (t1 != t2) {
                return new Vector2D[]{
                    new Vector2D(x_t1 + ox, y_t1 + oy),
                    new Vector2D(x_t2 + ox, y_t2 + oy),
                };
            } else {
                // should it be different? Equality here is not valid enough.
                return new Vector2D[]{
                    new Vector2D(x_t1 + ox, y_t1 + oy),
                };
            }
        } else if (p1_ok && !p2_ok) {
            return new Vector2D[]{
                new Vector2D(x_t1 + ox, y_t1 + oy),
            };
        } else if (!p1_ok && p2_ok) {
            return new Vector2D[]{
                new Vector2D(x_t2 + ox, y_t2 + oy),
            };
        } else {
            return EMPTY_POINTS;
        }
    }

    /**
     * Like lineCircleHits, but for the whole line through (x1,y1) with direction (dx,dy): roots
     * are not limited to a segment, and points come out in increasing t, so the one met first when
     * walking along (dx,dy) is first. A tangent gives one point, a miss EMPTY_POINTS.
     */
    public static Vector2D[] lineCircleHitsOrdered(double ox, double oy, double radius, double x1, double y1, double dx, double dy) {
        double fx0 = x1 - ox;
        double fy0 = y1 - oy;
        double vl = Math.sqrt(dx * dx + dy * dy);
        double dxn = dx / vl;
        double dyn = dy / vl;
        double B = fx0 * dxn + fy0 * dyn;
        double C = fx0 * fx0 + fy0 * fy0 - radius * radius;
        double D = B * B - C;
        // If direction is axis parallel this can produce -1e-14 instead of zero, so this limit is used
        if (D < -2e-13 * radius) {
            return EMPTY_POINTS;
        } else if (D < 0) {
            D = 0;
        }
        D = Math.sqrt(D);
        double t1 = -B + D;
        double t2 = -B - D;
        double x_t1 = fx0 + dxn * t1;
        double x_t2 = fx0 + dxn * t2;
        double y_t1 = fy0 + dyn * t1;
        double y_t2 = fy0 + dyn * t2;

        if (t2 > t1) {
            return new Vector2D[]{
                new Vector2D(x_t1 + ox, y_t1 + oy),
                new Vector2D(x_t2 + ox, y_t2 + oy),
            };
        } else if (t1 == t2) {
            return new Vector2D[]{
                new Vector2D(x_t2 + ox, y_t2 + oy),
            };
        } else {
            return new Vector2D[]{
                new Vector2D(x_t2 + ox, y_t2 + oy),
                new Vector2D(x_t1 + ox, y_t1 + oy),
            };
        }
    }

    /**
     * Returns the point equidistant from p1, p2 and p3, the center of the circle through them: the
     * midpoint of p1p2 moved by t/2 along the perpendicular of p1p2, with t chosen so the point
     * also lies on the perpendicular bisector of p2p3. Collinear points give null. Example: (0,0),
     * (2,0), (0,2): man = 4, t = 1, result (1,1).
     */
    public static Vector2D lineIntersection(Vector2D p1, Vector2D p2, Vector2D p3) {
        Vector2D dv1 = p2.diff(p1), dv2 = p3.diff(p2), de = p3.diff(p1);
        final double man = dv1.x * dv2.y - dv1.y * dv2.x; // if |man| < eps then lines are parallel
        if (Math.abs(man) < 1e-10) return null;
        double t = de.dotprod(dv2) / man;
        double x = (p1.x + p2.x - dv1.y * t) / 2;
        double y = (p1.y + p2.y + dv1.x * t) / 2;
        return new Vector2D(x, y);
    }

    /**
     * Writes into dest; an empty side is ignored because Rectangle2D.union would otherwise stretch
     * the result out to the empty rectangle's corner.
     */
    public static void union(final Rectangle2D lhs, final Rectangle2D rhs, final Rectangle2D dest) {
        if (lhs.isEmpty()) {
            dest.setFrame(rhs);
        } else if (rhs.isEmpty()) {
            dest.setFrame(lhs);
        } else
            Rectangle2D.union(lhs, rhs, dest);
    }

    /**
     * Overlap of the two rectangles, or null when they are apart; rectangles that only touch give
     * a zero-width or zero-height result, not null.
     */
    public static Rectangle2D intersectRects(final Rectangle2D rectangle2D, final Rectangle2D rectangle2D1) {
        if (rectangle2D.getMaxX() < rectangle2D1.getMinX() || rectangle2D.getMinX() > rectangle2D1.getMaxX() ||
            rectangle2D.getMaxY() < rectangle2D1.getMinY() || rectangle2D.getMinY() > rectangle2D1.getMaxY()) {
            return null;
        }
        double x0 = Math.max(rectangle2D.getMinX(), rectangle2D1.getMinX());
        double y0 = Math.max(rectangle2D.getMinY(), rectangle2D1.getMinY());
        double x1 = Math.min(rectangle2D.getMaxX(), rectangle2D1.getMaxX());
        double y1 = Math.min(rectangle2D.getMaxY(), rectangle2D1.getMaxY());
        return new Rectangle2D.Double(x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * Grows rect in place by space on every side (negative space shrinks it) and returns the same
     * object.
     */
    public static Rectangle2D inflate(final Rectangle2D rect, final double space) {
        final double x = rect.getX();
        final double y = rect.getY();
        final double w = rect.getWidth();
        final double h = rect.getHeight();
        rect.setFrame(x - space, y - space, w + 2 * space, h + 2 * space);
        return rect;
    }

    /**
     * Same as inflate but applied to a clone, leaving rect unchanged.
     */
    public static Rectangle2D inflated(final Rectangle2D rect, final double space) {
        final Rectangle2D copy = (Rectangle2D) rect.clone();
        final double x = rect.getX();
        final double y = rect.getY();
        final double w = rect.getWidth();
        final double h = rect.getHeight();
        copy.setFrame(x - space, y - space, w + 2 * space, h + 2 * space);
        return copy;
    }

    /**
     * True if any of x, y, width or height is NaN or infinite.
     */
    public static boolean hasNonFiniteBounds(final Rectangle2D bounds) {
        final double x = bounds.getX();
        final double y = bounds.getY();
        final double w = bounds.getWidth();
        final double h = bounds.getHeight();
        return Double.isInfinite(x) || Double.isNaN(x) ||
               Double.isInfinite(y) || Double.isNaN(y) ||
               Double.isInfinite(w) || Double.isNaN(w) ||
               Double.isInfinite(h) || Double.isNaN(h);
    }

    /**
     * The cross product is not normalized, so the 1e-10 threshold scales with the product of the
     * two vector lengths.
     */
    public static boolean areParallel(Vector2D v1, Vector2D v2) {
        return Math.abs(v1.x * v2.y - v1.y * v2.x) <= 1e-10;
    }

    /**
     * @returns angle equivalent argument from [0...2pi) interval.
     */
    public static double normalizeAngle(double radians) {
        // Subtracts the whole turns counted by floor, so negative angles wrap too. Example: -pi/2
        // gives floor(-0.25) = -1, and -pi/2 + 2pi = 3pi/2.
        return radians - 2D * Math.PI * Math.floor(radians / 2D / Math.PI);
    }

    /**
     * For each side line of rect, solves the circle equation for the other coordinate, which gives
     * up to two crossings per side, and keeps those within the side's extent; the list holds
     * Vector2D. When a side line misses the circle, sqrt gives NaN, every range test fails and
     * nothing is added; a tangent or corner hit can be added twice.
     */
    public static List circleRectHits(Vector2D o, double R, Rectangle2D rect) {
        double x0 = rect.getX(), y0 = rect.getY();
        double x1 = x0 + rect.getWidth(), y1 = y0 + rect.getHeight();
        // Let's find 8 points (2 per each rect side)
        double sqx0 = Math.sqrt(R * R - (o.getX() - x0) * (o.getX() - x0));
        double sqx1 = Math.sqrt(R * R - (o.getX() - x1) * (o.getX() - x1));
        double sqy0 = Math.sqrt(R * R - (o.getY() - y0) * (o.getY() - y0));
        double sqy1 = Math.sqrt(R * R - (o.getY() - y1) * (o.getY() - y1));
        double Y0 = sqx0 + o.getY();
        double Y1 = sqx1 + o.getY();
        double X0 = sqy0 + o.getX();
        double X1 = sqy1 + o.getX();
        List list = new ArrayList(8);
        if (Y0 >= y0 && Y0 <= y1) list.add(new Vector2D(x0, Y0));
        if (Y1 >= y0 && Y1 <= y1) list.add(new Vector2D(x1, Y1));
        if (X0 >= x0 && X0 <= x1) list.add(new Vector2D(X0, y0));
        if (X1 >= x0 && X1 <= x1) list.add(new Vector2D(X1, y1));
        // Reflecting each root through the center gives the other solution on the same side line.
        Y0 = -Y0 + 2 * o.getY();
        Y1 = -Y1 + 2 * o.getY();
        X0 = -X0 + 2 * o.getX();
        X1 = -X1 + 2 * o.getX();
        if (Y0 >= y0 && Y0 <= y1) list.add(new Vector2D(x0, Y0));
        if (Y1 >= y0 && Y1 <= y1) list.add(new Vector2D(x1, Y1));
        if (X0 >= x0 && X0 <= x1) list.add(new Vector2D(X0, y0));
        if (X1 >= x0 && X1 <= x1) list.add(new Vector2D(X1, y1));
        return list;
    }

    /**
     * Moves rect so its corner is at (x,y), keeping its size.
     */
    public static void setPosition(Rectangle2D rect, final double x, final double y) {
        rect.setFrame(x, y, rect.getWidth(), rect.getHeight());
    }

    public static void translate(Rectangle2D rect, final double dx, final double dy) {
        rect.setFrame(rect.getX() + dx, rect.getY() + dy, rect.getWidth(), rect.getHeight());
    }

    public static boolean isNearZero(final double value) {
        return Math.abs(value) < 1e-10;
    }

    /**
     * The same reference matches at once; otherwise x, y, width and height must each differ by at
     * most eps.
     */
    public static boolean almostEqual(Rectangle2D r1, Rectangle2D r2, final double eps) {
        if (r1 == r2)
            return true;
        return
            (Math.abs(r1.getX() - r2.getX()) <= eps) &&
            (Math.abs(r1.getY() - r2.getY()) <= eps) &&
            (Math.abs(r1.getWidth() - r2.getWidth()) <= eps) &&
            (Math.abs(r1.getHeight() - r2.getHeight()) <= eps);
    }

    /**
     * Collects 2n slopes for the winding test, one per side vector and one per vector from test to
     * a vertex. A vertical vector has an infinite slope, so values are clamped to ±1000 to keep
     * the gap search finite; the array comes back sorted ascending.
     */
    private static double[] sortedSlopes(Vector2D[] polygon, Vector2D test) {
        final int n = polygon.length;
        final Vector2D[] sidevecs = new Vector2D[n], pvecs = new Vector2D[n];
        final double[] slopes = new double[2 * n];

        for (int i = 0; i < n; i++) sidevecs[i] = polygon[(i + 1) % n].diff(polygon[i]);
        for (int i = 0; i < n; i++) pvecs[i] = polygon[i].diff(test);
        for (int i = 0; i < n; i++) {
            slopes[i] = sidevecs[i].y / sidevecs[i].x;
            slopes[i + n] = pvecs[i].y / pvecs[i].x;
        }

        // Approximate infinite slope with 1000
        for (int i = 0; i < 2 * n; i++) {
            if (slopes[i] > 1000)
                slopes[i] = 1000;
            if (slopes[i] < -1000)
                slopes[i] = -1000;
        }
        Arrays.sort(slopes);
        return slopes;
    }

    /**
     * Returns the midpoint of the widest gap between neighbouring sorted slopes. Example: [-1, 0,
     * 3] has gaps 1 and 3, so the result is 1.5. A ray with that slope is kept apart in slope from
     * every side and vertex direction, which keeps it off vertices and out of line with sides.
     */
    private static double largestGapMid(double[] slopes) {
        // "n" of slopes has to be at least two, else the first access throws
        final int n = slopes.length;
        double dif = slopes[1] - slopes[0];
        double res = (slopes[0] + slopes[1]) / 2;
        for (int i = 1; i < n - 1; i++) {
            double ndif = slopes[i + 1] - slopes[i];
            if (ndif > dif) {
                dif = ndif;
                res = (slopes[i] + slopes[i + 1]) / 2;
            }
        }
        return res;
    }

    /**
     * Whether the ray from start along unit vector dir crosses segment AB. _t1 and _t2 are cross
     * products of dir with the vectors to A and B; equal signs put both ends on one side of the
     * ray's line. Otherwise the crossing is t1*A + t2*B with t1 + t2 = 1, and it counts only if
     * the unit vector from start to it equals dir, so it lies ahead, not behind.
     */
    private static boolean raySegmentHits(Vector2D start, Vector2D dir, Vector2D A, Vector2D B) {
        // Solve a system:
        //    p1.x*t1 + p2.x*t2 = point.x
        //    p1.y*t1 + p2.y*t2 = point.y
        Vector2D AP = A.diff(start);
        Vector2D BP = B.diff(start);
        // let's use Cramer's rule...
        // Do it with loss of info beacuse of the small deltas,
        // then check and discard results not matching the actual ray.
        double _t1 = dir.x * AP.y - dir.y * AP.x;
        double _t2 = dir.x * BP.y - dir.y * BP.x;
        // whether line doesn't intersect...
        if (_t1 >= 1e-10 && _t2 >= 1e-10 || _t1 <= -1e-10 && _t2 <= -1e-10) return false;
        double det12 = _t2 - _t1;
        // whether (almost) parallel...
        if (Math.abs(det12) < 1e-10) return false;

        double t1 = _t2 / det12;
        double t2 = -_t1 / det12;
        Vector2D p1 = new Vector2D(A.x * t1 + B.x * t2, A.y * t1 + B.y * t2);
        // p1 is on line, target if it's on ray
        // (p1-start) and the ray direction should be codirected.
        p1 = p1.diff(start).norm();
        p1 = p1.diff(dir);
        return p1.labs() <= 1e-10;
    }

    // Side of the segment A->B relative to the given direction: +1 or -1
    private static int orientation(Vector2D point, Vector2D polygon0, Vector2D polygon1) {
        // Sign of the cross product of the ray direction and the side vector, with values within
        // 1e-10 of zero counted as -1. For a ray along +x, a side going toward +y gives +1.
        Vector2D poly = polygon1.diff(polygon0);
        return point.x * poly.y - point.y * poly.x >= 1e-10 ? +1 : -1;
    }

    /**
     * Sums +1 or -1 over every side the test ray crosses, giving how often the closed polygon
     * winds around test; 0 means outside. With y pointing up, a counterclockwise simple polygon
     * around test gives +1. An empty polygon makes largestGapMid throw.
     */
    public static int windingNumber(Vector2D[] polygon, Vector2D test) {
        final int n = polygon.length;
        // Pick a ray direction whose slope lies in the widest gap between the slopes of
        // the polygon's sides and of the vectors to its vertices
        final double[] slopes = sortedSlopes(polygon, test);
        double a = largestGapMid(slopes);

        // Normalized because raySegmentHits compares against a unit vector.
        final Vector2D testDirection = new Vector2D(1,a).norm();

        int result = 0;

        // oriented intersection
        for (int i = 0; i < n; i++) {
            final Vector2D A = polygon[i];
            final Vector2D B = polygon[(i + 1) % n];

            if (raySegmentHits(test, testDirection, A, B))
                result += orientation(testDirection, A, B);
        }
        return result;
    }

    /**
     * Finds a curve parameter whose screen point is between distance and distance + 0.125 pixels
     * from the screen point at param, searching toward lower parameters when direction is true and
     * higher ones otherwise. min starts at param and max at the far end, so they are not ordered
     * by value. Bisection moves min outward while the point is too close, and max inward while it
     * is too far. Returns NaN if 192 halvings find no match.
     */
    public static double screenDistanceParam(IParametricCurveObject curveObject, double param, boolean direction, int distance, ISpace space) {
        Point2D targetScrCoord = space.toScreen(curveObject.toCoordinate(param));
        double min, max;
        if (!curveObject.doesParameterWrap()) {
            // Manually convert infinite range into model coordinates
            Range r;
            // Infinite range ends are clamped to ±1e50, so midpoints stay finite.
            if (direction)
                r = new Range(Math.max(curveObject.getRangeLower(), -1e50), param);
            else r = new Range(param, Math.min(curveObject.getRangeUpper(), 1e50));
            min = direction ? r.getUpper() : r.getLower();
            max = direction ? r.getLower() : r.getUpper();
        } else {
            // For a wrapping parameter the far end lies half the range away, since mid - lower is
            // half its length. Example: range [0, 2pi] gives mid = pi, so from param 1 the search
            // runs toward 1 + pi or 1 - pi.
            double lower = curveObject.getRangeLower();
            // "middle" in a sense
            double mid = (lower + curveObject.getRangeUpper()) / 2.;
            double backward = param - mid + lower;
            double forward = param + mid - lower;
            min = param;
            max = direction ? forward : backward;
        }
        double epsilon = 0.125;
        // Bisect for a parameter whose screen point lies the given distance away
        for (int i = 0; i < 192; i++) {
            double val = (min + max) / 2;
            Vector2D coord = curveObject.toCoordinate(val);
            final Point2D point = space.toScreen(coord);
            double dist = point.distance(targetScrCoord);
            if (dist >= distance && dist <= epsilon + distance)
                return val;
            if (dist < distance)
                min = val;
            else
                max = val;
        }
        return Double.NaN;
    }

    /**
     * Golden section search (for unimodal functions)
     */
    public static double goldenSectionSearch(ParametricCurve c, double A, double B, boolean maximize, double epsilon) {
        // Minimizes, or with maximize maximizes, the y of c.vector(x) over [A,B]: probes x1 < x2
        // sit at the golden ratios, the part beyond the worse probe is dropped, and this repeats
        // until the interval is shorter than epsilon, returning its midpoint. Example: [0,1] gives
        // probes 0.382 and 0.618.
        double a = A, b = B, x1 = 0, x2 = 0;
        // Points are reused between iterations, null means "not evaluated yet"
        Vector2D fa1 = null, fa2 = null;
        while (Math.abs(a-b) >= epsilon) {
            x1 = b - (b - a) * INV_PHI;
            x2 = a + (b - a) * INV_PHI;
            if (fa1 == null) fa1 = c.vector(x1);
            if (fa2 == null) fa2 = c.vector(x2);
            // no function value or infinity
            if (fa1 == null || fa2 == null || Double.isInfinite(fa1.y) || Double.isInfinite(fa2.y)) return Double.NaN;

            if (maximize) {
                if (fa1.y > fa2.y) {
                    b = x2;
                    // After b = x2 the old x1 becomes the new x2, because (x2 - a)*INV_PHI equals
                    // x1 - a, so its value is moved over and only x1 is evaluated next.
                    fa2 = fa1;
                    fa1 = null;
                } else if (fa2.y > fa1.y) {
                    a = x1;
                    fa1 = fa2;
                    fa2 = null;
                } else {
                    // Equal values keep only [x1,x2], and both new probes are evaluated.
                    a = x1;
                    b = x2;
                    fa1 = null;
                    fa2 = null;
                }
            } else {
                if (fa1.y < fa2.y) {
                    b = x2;
                    fa2 = fa1;
                    fa1 = null;
                } else if (fa2.y < fa1.y) {
                    a = x1;
                    fa1 = fa2;
                    fa2 = null;
                } else {
                    a = x1;
                    b = x2;
                    fa1 = null;
                    fa2 = null;
                }
            }
        }
        return (a + b) / 2.;
    }
}
