/*
 * Hit-tests a vector object drawn from an origin along a direction. Rectangle tests use the ray's
 * parameter range from GeometryHelper. Point tests project the query point onto the segment, with
 * parameter 0 at the origin and 1 at the tip.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import geom.vector.VectorComponent;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IVectorObject;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewCanvas;

public class VectorCanvasController extends AbstractCanvasController
{
// ------------------------------ FIELDS ------------------------------

    public static final ProximityDistance FAR_PROXIMITY = new ProximityDistance(Double.MAX_VALUE, 2);

// --------------------------- CONSTRUCTORS ---------------------------

    public VectorCanvasController(VectorComponent factory, ICanvasObject object)
    {
        super(factory, object);
    }

// ------------------------ INTERFACE METHODS ------------------------

    @Override
    public boolean intersectsArea(ISheet sheet, ViewCanvas canvas, Rectangle2D worldRect)
    {
        IVectorObject vector = (IVectorObject) this.object;

        // A null range means the ray misses the rectangle entirely.
        Range ruParam = GeometryHelper.rayRectRange(worldRect, vector.getOrigin(), vector.getVector());
        if (ruParam == null)
            return false;

        // The result is true whenever the union of the ray range with [0,1] is non-null.
        Range union = ruParam.union(0.0, 1.0);
        if (null == union)
        {
            // Ray and rectangle do not intersect
            return false;
        }

        return true;
    }

    @Override
    public ProximityDistance proximityAt(ISheet sheet, ViewCanvas canvas, Vector2D point)
    {
        IVectorObject vector = (IVectorObject) this.object;
        Vector2D origin = vector.getOrigin();
        Vector2D direction = vector.getVector();

        // A direction whose squared length is at most 1e-10 is treated as a point, which also
        // avoids dividing by a near-zero length below.
        if (direction.abs2() <= 1.0e-10)
        {
            // Zero vector collapses into a point
            return new ProximityDistance(origin.distance(point), 2);
        }

        // Projection parameter t = (p-o)·d/|d|². Example: origin (0,0), direction (4,0), point
        // (1,3) gives t = 4/16 = 0.25 and projection (1,0).
        double param = point.diff(origin).dotprod(direction) / direction.abs2();
        // Points whose projection falls at or past either end are rejected, so only the open
        // segment between origin and tip can be hit.
        if (1.0 <= param)
        {
            // Clicked point lies beyond the point defined by vector direction - return far proximity
            return FAR_PROXIMITY;
        }

        if (0.0 >= param)
        {
            // Clicked point lies beyond the start point of vector direction - return far proximity
            return FAR_PROXIMITY;
        }

        Vector2D point1 = origin.translate(direction.x * param, direction.y * param);

        // Distance to the projection on the vector
        double distance = point1.distance(point);

        // The perpendicular distance is doubled. In the example it is 3, reported as 6.
        return new ProximityDistance(distance * 2.0, 2);
    }

    public int getProximityClass()
    {
        return 2;
    }

    /**
     * Measures from the vector's tip (origin plus vector) to the screen point converted to logical
     * coordinates. It scales that distance back to screen size on both axes and reports the larger
     * of the two.
     */
    public ProximityDistance proximityAtPoint(Point2D screen)
    {
        IVectorObject vector = (IVectorObject) this.object;
        Vector2D point = vector.getOrigin().translate(vector.getVector());
        ISpace space = getSpace();

        double worldDist = point.distance(space.toLogical(screen));
        ScreenSize screenSize = space.scaleToScreen(worldDist, worldDist);
        return new ProximityDistance(Math.max(screenSize.width, screenSize.height), 2);
    }
}
