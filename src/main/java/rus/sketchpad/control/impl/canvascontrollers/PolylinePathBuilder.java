/*
 * Turns each list of points it is handed into a polyline on the shared path: the first point
 * starts a new subpath and each later point adds a straight segment.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.List;

public class PolylinePathBuilder extends TolerancePathBuilder {

    public PolylinePathBuilder(GeneralPath path, double tolerance) {
        super(tolerance, path);
    }

    @Override
    protected void emitPoints(List points) {
        // Lists of fewer than two points add nothing, so no lone moveTo is left in the path.
        if (points.size() > 1) {
            Point2D point = (Point2D) points.get(0);
            path.moveTo((float) point.getX(), (float) point.getY());
            List nextPoints = points.subList(1, points.size());
            for (Object  nextPoint : nextPoints) {
                point = (Point2D) nextPoint;
                path.lineTo((float) point.getX(), (float) point.getY());
            }
        }
    }


}
