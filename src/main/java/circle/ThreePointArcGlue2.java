/*
 * Builds an arc through three points. The center comes from GeometryHelper.lineIntersection over
 * the three points, the radius is the first point's distance to that center, and start and end
 * angles are picked from the three points' polar angles in one of three cases. The point fields
 * come from ThreePointObject. validate writes the result to the owning ArcObject and marks it
 * invalid when no center or a zero radius results. analytics repeats the computation with
 * substitutable arguments and returns a CircularArc or null.
 */
package circle;

import app.geometry.curve.CircularArc;
import app.geometry.curve.FunctionCall;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;

public class ThreePointArcGlue2 extends ThreePointObject {
    public ThreePointArcGlue2(IPointObject firstPoint, IPointObject secondPoint, IPointObject thirdPoint) {
        super(firstPoint, secondPoint, thirdPoint, "arc-glue:three-points");
    }

    public ThreePointArcGlue2(StorageReadNode in) throws StorageException {
        super(in, "arc-glue:three-points");
    }

    public void validate(InvalidationFlags invalidationFlags) {
        ArcObject arcObject = (ArcObject) getOwner();
        Vector2D p1 = firstPoint.getVector();
        Vector2D p2 = secondPoint.getVector();
        Vector2D p3 = thirdPoint.getVector();

        Vector2D c = GeometryHelper.lineIntersection(p1, p2, p3);

        if (c == null) {
            arcObject.markInvalid();
            return;
        }

        arcObject.setCenter(c);

        double r = p1.distance(c);

        // A zero radius, meaning the first point sits on the center, marks the arc invalid after
        // the center has already been set.
        if (r == 0) {
            arcObject.markInvalid();
            return;
        }
        arcObject.setRadius(r);

        double a1 = p1.diff(c).phi();
        double a2 = p2.diff(c).phi();
        double a3 = p3.diff(c).phi();

        // Pick start and end angles so that the arc passes through the middle point
        if(a1 <= a2 && a2 <= a3) {
            arcObject.setAngleStart(a1);
            arcObject.setAngleEnd(a3);
        } else if(a1 > a3 && (a2 > a1 || a2 < a3)) {
            arcObject.setAngleStart(a1);
            // Here a1 > a3, so 2π is added to keep the end above the start. For example, a1 5.5,
            // a2 6.0 and a3 0.5 give start 5.5 and end about 6.78.
            arcObject.setAngleEnd(a3 + 2*Math.PI);
        } else {
            // The remaining cases run from the third point's angle to the first's. For example, a1
            // 2.0, a2 1.0 and a3 0.5 give start 0.5 and end 2.0.
            arcObject.setAngleStart(a3);
            arcObject.setAngleEnd(a1);
        }
    }

    @Override
    public IAnalytics analytics() {
        return new FunctionCall(3) {
            public Object compute() {
                Vector2D p1;
                if (isArgumentSet(0))
                    p1 = (Vector2D) get(0);
                else
                    p1 = firstPoint.getVector();

                Vector2D p2;
                if (isArgumentSet(1))
                    p2 = (Vector2D) get(1);
                else
                    p2 = secondPoint.getVector();

                Vector2D p3;
                if (isArgumentSet(2))
                    p3 = (Vector2D) get(2);
                else
                    p3 = thirdPoint.getVector();

                // This uses the same center and case choice as validate, but a null center returns
                // null instead of marking the arc invalid. The sweep is the end angle minus the
                // start angle, passed through normalizeAngle.
                Vector2D c = GeometryHelper.lineIntersection(p1, p2, p3);

                if (c == null)
                    return null;

                double r = p1.distance(c);

                double a1 = p1.diff(c).phi();
                double a2 = p2.diff(c).phi();
                double a3 = p3.diff(c).phi();

                double angleStart, angleSweep;

                if (a1 <= a2 && a2 <= a3) {
                    angleStart = a1;
                    angleSweep = GeometryHelper.normalizeAngle(a3 - angleStart);
                } else if (a1 > a3 && (a2 > a1 || a2 < a3)) {
                    angleStart = a1;
                    angleSweep = GeometryHelper.normalizeAngle(a3 + Math.PI * 2 - angleStart);
                } else {
                    angleStart = a3;
                    angleSweep = GeometryHelper.normalizeAngle(a1 - angleStart);
                }

                return new CircularArc(c, r, angleStart, angleSweep);
            }
        };
    }
}
