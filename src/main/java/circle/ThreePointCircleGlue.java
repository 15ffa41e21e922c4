/*
 * Keeps a circle passing through three points in step with those points. validate recomputes the
 * center and radius from the points' current positions. analytics gives the same construction as a
 * function of three optional arguments. Attaching registers the circle's tracker as a SMART
 * dependency on each of the three points, and detaching removes those entries again.
 */
package circle;

import app.geometry.curve.CircularArc;
import app.geometry.curve.FunctionCall;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;

/**
 * Building circle over three points located on the curve.
 */
public class ThreePointCircleGlue extends ThreePointObject<CircleObject> {
    public ThreePointCircleGlue(IPointObject p1, IPointObject p2, IPointObject p3) {
        super(p1, p2, p3, CircleFactory.THREE_POINTS_CIRCLE_GLUE_TYPE_ID);
    }

    public ThreePointCircleGlue(StorageReadNode child) throws StorageException {
        super(child, CircleFactory.THREE_POINTS_CIRCLE_GLUE_TYPE_ID);
    }

    /**
     * All three points lie on the circle, so each one is linked to the circle's tracker after the
     * base attach.
     */
    public void attach(CircleObject circleObject) {
        super.attach(circleObject);
        DependencyTracker circleTracker = circleObject.getDependencyTracker();
        DependencyTracker[] trackers = new DependencyTracker[]{
                firstPoint.getDependencyTracker(),
                secondPoint.getDependencyTracker(),
                thirdPoint.getDependencyTracker()
        };
        for (int i = 0; i < trackers.length; i++) {
            DependencyTracker tracker = trackers[i];
            tracker.addDependency(DependencyType.SMART, circleTracker);
        }
    }

    public void detach() {
        CircleObject circleObject = getOwner();
        DependencyTracker circleTracker = circleObject.getDependencyTracker();
        DependencyTracker[] trackers = new DependencyTracker[]{
                firstPoint.getDependencyTracker(),
                secondPoint.getDependencyTracker(),
                thirdPoint.getDependencyTracker()
        };
        for (int i = 0; i < trackers.length; i++) {
            DependencyTracker tracker = trackers[i];
            tracker.removeDependency(DependencyType.SMART, circleTracker);
        }
        // The SMART links are removed before the base detach, the reverse of the order in attach.
        super.detach();
    }

    public void validate(InvalidationFlags flags) {
        CircleObject circleObject = getOwner();
        Vector2D v1 = firstPoint.getVector();
        Vector2D v2 = secondPoint.getVector();
        Vector2D v3 = thirdPoint.getVector();
        Vector2D center = GeometryHelper.lineIntersection(v1, v2, v3);
        // A null center marks the circle invalid and leaves its stored center and radius as they
        // were.
        if (center == null) {
            circleObject.markInvalid();
        } else {
            circleObject.setCenter(center);
            // The radius is measured to the first point. A zero radius marks the circle invalid
            // rather than being stored, and by then the center has already been set.
            double radius = center.distance(v1);
            if (radius != 0.0) {
                circleObject.setRadius(radius);
            } else {
                circleObject.markInvalid();
            }
        }
    }

    public IAnalytics analytics() {
        class ThreePointCircleAnalytics extends FunctionCall {
            public ThreePointCircleAnalytics() {
                super(3);
            }

            public Object compute() {
                // Each argument, when set, replaces the live position of that point, so the circle
                // can be evaluated for trial positions. A null center yields null instead of an
                // arc.
                Vector2D v1 = isArgumentSet(0) ? (Vector2D) get(0) : firstPoint.getVector();
                Vector2D v2 = isArgumentSet(1) ? (Vector2D) get(1) : secondPoint.getVector();
                Vector2D v3 = isArgumentSet(2) ? (Vector2D) get(2) : thirdPoint.getVector();
                Vector2D center = GeometryHelper.lineIntersection(v1, v2, v3);
                if (center == null) return null;
                double radius = center.distance(v1);
                ArcBase owner = (ArcBase) ThreePointCircleGlue.this.getOwner();
                return new CircularArc(owner, center, radius);
            }
        }
        return new ThreePointCircleAnalytics();
    }
}
