package rus.sketchpad.helpers;

import java.awt.geom.Rectangle2D;

import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.Vector2D;

/**
 * Older name of the geometry helpers; each method hands on to {@link GeometryHelper}.
 */
public class Utils {

    /**
     * This absolute tolerance is used only by areCirclesEqual.
     */
    private static final double EPS = 1e-10;

    private Utils() {
    }

    public static boolean isZero(double value) {
        return GeometryHelper.isNearZero(value);
    }

    public static double distanceToSegment(Vector2D what, Vector2D from, Vector2D to) {
        return GeometryHelper.distanceToSegment(what, from, to);
    }

    /**
     * Parameter of the foot of the perpendicular on the line from..to (0 at from, 1 at to).
     */
    public static double pointToLineParametric(Vector2D what, Vector2D from, Vector2D to) {
        // With from (0, 0), to (2, 0) and what (1, 5), the result is 0.5. Results outside [0, 1]
        // put the foot outside the segment.
        return GeometryHelper.projectionParam(what, from, to);
    }

    /**
     * Parameter of the foot of the perpendicular on the line through from with the direction ort.
     */
    public static double pointToLineByOrtParametric(Vector2D what, Vector2D from, Vector2D ort) {
        return GeometryHelper.projectionScalar(what, from, ort);
    }

    /**
     * Distance from what to the line through from with the direction ort.
     */
    public static double distanceToLineByOrt(Vector2D what, Vector2D from, Vector2D ort) {
        // The second point, from + ort, turns the direction into a line through two points.
        return GeometryHelper.distanceToLine(what, from, from.translate(ort));
    }

    public static boolean isRectangleInfinite(Rectangle2D rect) {
        return GeometryHelper.hasNonFiniteBounds(rect);
    }

    public static Rectangle2D extendRect(Rectangle2D rect, double space) {
        return GeometryHelper.inflate(rect, space);
    }

    public static Rectangle2D extendRectCopy(Rectangle2D rect, double space) {
        return GeometryHelper.inflated(rect, space);
    }

    public static void moveRectTo(Rectangle2D rect, double x, double y) {
        GeometryHelper.setPosition(rect, x, y);
    }

    public static void translateRect(Rectangle2D rect, double dx, double dy) {
        GeometryHelper.translate(rect, dx, dy);
    }

    public static void union(Rectangle2D lhs, Rectangle2D rhs, Rectangle2D dest) {
        GeometryHelper.union(lhs, rhs, dest);
    }

    public static boolean equals(Rectangle2D r1, Rectangle2D r2, double eps) {
        return GeometryHelper.almostEqual(r1, r2, eps);
    }

    public static boolean isCollinear(Vector2D v1, Vector2D v2) {
        return GeometryHelper.areParallel(v1, v2);
    }

    /**
     * Parameter range of the ray from + t * direction that lies inside rect, or null.
     */
    public static Range lineRectIntersection(Rectangle2D rect, Vector2D from, Vector2D direction) {
        return GeometryHelper.rayRectRange(rect, from, direction);
    }

    /**
     * One hit of the line (x, y) + t * (dx, dy) with the circle: the one of the greater t when
     * greater is true, else the one of the smaller t; null when the line misses the circle.
     */
    public static Vector2D lineCircleIntersection(double ox, double oy, double radius, double x, double y,
            double dx, double dy, boolean greater) {
        // The hits come ordered by t. A tangent line gives a single hit, so both choices return
        // the same point.
        final Vector2D[] hits = GeometryHelper.lineCircleHitsOrdered(ox, oy, radius, x, y, dx, dy);
        if (hits.length == 0)
            return null;
        return greater ? hits[hits.length - 1] : hits[0];
    }

    public static boolean areCirclesEqual(ICircleObject c1, ICircleObject c2) {
        final Vector2D o1 = c1.getCenter();
        final Vector2D o2 = c2.getCenter();
        // A circle without a center never counts as equal, not even to itself.
        if (o1 == null || o2 == null)
            return false;
        // Centers and radii must each differ by less than 1e-10, so radii 1.0 and 1.0 + 1e-11
        // count as equal.
        return o1.distance(o2) < EPS && Math.abs(c1.getRadius() - c2.getRadius()) < EPS;
    }

    /**
     * Winding number of the closed polygon curve around point; nonzero means inside.
     */
    public static int curveIndex(Vector2D[] curve, Vector2D point) {
        return GeometryHelper.windingNumber(curve, point);
    }
}
