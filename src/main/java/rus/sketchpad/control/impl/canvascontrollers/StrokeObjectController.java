/*
 * Hit-testing for a stroke object drawn as a row of parallel segments that share one stroke
 * vector. intersects checks each segment against a rectangle, and proximity checks each segment's
 * line against a point. Both methods cast the controlled object to StrokeObject, so they need that
 * type. A hit is reported with PROXIMITY_CLASS, and a miss with INFINITY_DISTANCE.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.helpers.Utils;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.stroke.StrokeObject;
import rus.sketchpad.model.impl.decorative.stroke.StrokeObjectFactory;
import rus.sketchpad.view.IViewCanvas;

public class StrokeObjectController extends BaseCanvasObjectController {
    public static final int PROXIMITY_CLASS = 1;
    /**
     * Returned whenever no stroke is near enough; Double.MAX_VALUE makes it lose to any real
     * distance of the same class.
     */
    public static final ProximityDistance INFINITY_DISTANCE = new ProximityDistance(Double.MAX_VALUE, StrokeObjectController.PROXIMITY_CLASS);
    /**
     * Largest distance from a stroke line that still counts as a hit, in the units
     * distanceToLineByOrt returns.
     */
    public static final double SELECTION_SPOT = 0.1;

    public StrokeObjectController(StrokeObjectFactory objectFactory, ICanvasObject object) {
        super(objectFactory, object);
    }

    public boolean intersects(ISheet sheet, IViewCanvas cnv, Rectangle2D span) {
        StrokeObject obj = (StrokeObject) this.object;

        Vector2D strokeV = obj.getStrokeVector();
        Vector2D[][] strokeArray = obj.getStrokesArray();

        for (int i = 0; i < strokeArray.length; i++){
            Vector2D[] strokePoints = strokeArray[i];
            // Only the first point of each stroke is used; the segment's direction and length come
            // from the shared stroke vector.
            Vector2D strokeStart = strokePoints[0];

            Range r = Utils.lineRectIntersection(span, strokeStart, strokeV);
            // A null range means the line misses the rectangle. A stroke counts only if the
            // parameter range overlaps -1..1, so meeting the line far beyond that band does not
            // count.
            if (r != null && r.intersects(-1, 1)) return true;
        }

        return false;
    }

    public ProximityDistance proximity(ISheet sheet, IViewCanvas cnv, Vector2D point) {
        StrokeObject obj = (StrokeObject) this.object;
        int n = obj.getStrokes();

        Vector2D start = obj.getStart();
        Vector2D step = obj.getStep();
        Vector2D normSV = obj.getStrokeVector();

        // The point's parameter along the shared stroke vector is checked once, before the loop,
        // because every stroke uses the same vector.
        double oParam = Utils.pointToLineByOrtParametric(point, start, normSV);
        if (oParam < -1 || oParam > 1)
            return INFINITY_DISTANCE;

        // Returns at the first stroke closer than SELECTION_SPOT, not the nearest one. With step
        // (0,1) and n = 3, the lines start at start, start+(0,1) and start+(0,2).
        for (int i = 0; i < n; i++) {
            Vector2D shiftedStart = start.translate(step.mul(i));
            double dist = Utils.distanceToLineByOrt(point, shiftedStart, normSV);
            if (dist < SELECTION_SPOT) {
                return new ProximityDistance(dist, PROXIMITY_CLASS);
            }
        }

        return INFINITY_DISTANCE;
    }

    public int getProximityClass() {
        return PROXIMITY_CLASS;
    }
}
