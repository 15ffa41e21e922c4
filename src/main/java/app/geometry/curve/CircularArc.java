/*
 * Models a circular arc as a ParametricCurve whose parameter t in [0,1] sweeps linearly from the
 * start angle through the angular extent. vector maps t to a point, and toParametric maps a point
 * back to t by its normalized angle. contains tests both the angular span and the radius. roots
 * intersects the arc with a segment: it gets the circle's line hits from GeometryHelper and keeps
 * those that contains accepts. intersectCircle is static, so other curves can reuse that
 * filtering.
 */
package app.geometry.curve;

import circle.ArcBase;

import rus.sketchpad.helpers.ParametricCurve.Type;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.rasterizing.ParametricCurve;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.Vector2D;

public class CircularArc implements ArcCurve {
    private final Vector2D center;
    private final double radius;
    private final double angleStart;
    private final double angleExtent;

    public CircularArc(IArcObject arcObject, Vector2D center, double radius) {
        this.center = center;
        this.radius = radius;
        this.angleStart = arcObject.getAngleStart();
        this.angleExtent = arcObject.getAngleExtent();
    }

    public CircularArc(Vector2D center, double radius, double angleStart, double angleExtent) {
        this.center = center;
        this.radius = radius;
        this.angleStart = angleStart;
        this.angleExtent = angleExtent;
    }

    public Vector2D getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public double getAngleStart() {
        return angleStart;
    }

    public double getAngleExtent() {
        return angleExtent;
    }

    public Type type() {
        return Type.GENERAL;
    }

    /**
     * Linear map from parameter to angle: t = 0 gives the start angle and t = 1 the end, so with
     * start 0 and extent π, t = 0.5 gives π/2. It is final, so subclasses cannot change the
     * mapping that vector depends on.
     */
    public final double toAngle(double t) {
        return getAngleStart() + getAngleExtent() * t;
    }

    public Vector2D vector(double t) {
        final double angle = toAngle(t);

        return new Vector2D(center.x + radius * Math.cos(angle),
                center.y + radius * Math.sin(angle));
    }

    /**
     * Measures the point's angle relative to the start, normalized by GeometryHelper, then divides
     * it by the extent. Angles past the extent lie in the gap outside the arc and snap to
     * whichever end is nearer.
     */
    public double toParametric(Vector2D coord) {
        final double angle = GeometryHelper.normalizeAngle(ArcBase.toAngle(coord, center) - getAngleStart());

        if (angle > getAngleExtent()) {
            // q is half the gap. With extent π/2 the gap is 3π/2 and q is 3π/4. An offset of 3π/2
            // exceeds the extent by π > q and returns 0, while an offset of π exceeds it by π/2
            // and returns 1.
            final double q = (2 * Math.PI - getAngleExtent()) / 2;

            return angle - getAngleExtent() > q ? 0 : 1;
        } else {
            return angle / getAngleExtent();
        }
    }

    /**
     * Clamps t to [0,1] before evaluating, so an out-of-range parameter returns the nearest
     * endpoint instead of continuing around the circle.
     */
    public Vector2D toCoordinate(double t) {
        if (t > 1)
            return vector(1); // return end point
        else if (t < 0)
            return vector(0); // return start point  
        else
            // in range
            return vector(t);
    }

    /**
     * Takes the vector from the center to the clamped point on the arc and passes it through
     * perpend; the parameter is clamped as in toCoordinate.
     */
    public Vector2D tangent(double param) {
        return toCoordinate(param).diff(center).perpend();
    }

    public double getRangeUpper() {
        return 1.;
    }

    public double getRangeLower() {
        return 0;
    }

    public boolean isParameterValid(double param) {
        return param <= getRangeUpper() && param >= getRangeLower();
    }

    /**
     * A point is on the arc only if its offset angle from the start is within the extent and its
     * distance from the center matches the radius to within an absolute 1e-10.
     */
    public boolean contains(Vector2D toCoordinate) {
        final double alpha = GeometryHelper.normalizeAngle(ArcBase.toAngle(toCoordinate, center) - getAngleStart());

        if (alpha > getAngleExtent()) {
            return false;
        } else {
            return Math.abs(toCoordinate.distance(center) - radius) < 1e-10;
        }
    }

    public Vector2D[] roots(Vector2D start, Vector2D end) {
        return intersectCircle(this, getRadius(), getCenter(), start, end);
    }

    /**
     * Static and typed on ParametricCurve, so the angular filter comes from the passed curve's
     * contains, not necessarily a CircularArc's. Returns GeometryHelper's empty array when no hit
     * lies on the curve.
     */
    public static Vector2D[] intersectCircle(ParametricCurve arcObject, double radius, Vector2D center, Vector2D start, Vector2D end) {
        final Vector2D points[] = GeometryHelper.lineCircleHits(center.x, center.y, radius,
                start.x, start.y,
                end.x, end.y);

        if (points.length == 0)
            return points;

        if (points.length == 1) {
            if (arcObject.contains(points[0])) {
                return points;
            } else {
                return GeometryHelper.EMPTY_POINTS;
            }
        }

        // With two hits, keeps both, either one alone, or none, according to which pass contains;
        // single-element results are fresh arrays.
        if (arcObject.contains(points[0]) && arcObject.contains(points[1])) {
            return points;
        } else if (arcObject.contains(points[0]) && !arcObject.contains(points[1])) { // P0
            return new Vector2D[]{points[0]};
        } else if (!arcObject.contains(points[0]) && arcObject.contains(points[1])) { // P1
            return new Vector2D[]{points[1]};
        } else {
            return GeometryHelper.EMPTY_POINTS;
        }

    }

}
