/*
 * Hit tests for a point object, where the point is picked by the shape its style draws. distance
 * measures from the pointer to the edge of that shape, using the style size converted to logical
 * units as the radius, and proximity clamps the result at zero. Rectangle selection picks the
 * point when its vector lies inside the rectangle.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import glue.PointObject;
import glue.PointObjectFactory;
import rus.sketchpad.view.IViewCanvas;
import rus.sketchpad.view.PointType;
import rus.sketchpad.view.styles.PointStyle;

public class PointObjectController extends AbstractCanvasController {
    /**
     * Class 1 is lower than the class 2 used by the line, locus and label controllers.
     */
    public static final int PROXIMITY_CLASS = 1;

    public PointObjectController(PointObjectFactory factory, IPointObject point) {
		super(factory, point);
	}

    public boolean intersects(ISheet sheet, IViewCanvas canvas, Rectangle2D selection) {
	    Vector2D v = ((IPointObject) object).getVector();
        if(selection.contains(v.x, v.y)){
            return true;
        }
        else {
            return false;
        }
    }

	public ProximityDistance proximity(ISheet sheet, IViewCanvas canvas, Vector2D position) {
		PointObject point = (PointObject) object;
		PointStyle style = (PointStyle) point.getStyle();

        // Negative distances from inside the shape are clamped, so every position on or inside the
        // shape scores 0. Example: a circle of radius 2 at distance 1.5 gives -0.5, which becomes
        // 0.
        double proximity = Math.max(distance(point, position, sheet, (PointStyle) point.getStyle()), 0);
        return new ProximityDistance(proximity, PROXIMITY_CLASS);

	}

	public int getProximityClass() {
		return PROXIMITY_CLASS;
	}

    public double distance(PointObject point, Vector2D pos, ISheet sheet, PointStyle style) {

		// The style size is given in screen units and converted to logical units, because
		// positions here are logical.
		double hotSpot = getSpace().scaleToLogical(style.getSize());
		
        Vector2D vector = point.getVector();
        if (style.getPointType() == PointType.DOT) {
            return vector.distance(pos);
        }
        else if (style.getPointType() == PointType.CIRCLE){
            // Circle: distance from the centre minus the radius, so the outline scores 0.
            return vector.distance(pos) - hotSpot;
        }
        else if (style.getPointType() == PointType.CROSS){
            double dx = Math.abs(vector.x - pos.x);
            double dy = Math.abs(vector.y - pos.y);
            if(dx > dy){
                // Cross: the result is the larger of the offset across the arm and the overshoot
                // beyond its length. Example: dx 3, dy 1 and hotSpot 2 give max(1, 1) = 1.
                return Math.max(dy, dx - hotSpot);
            }
            else{
                return Math.max(dx, dy - hotSpot);
            }
        }
        else if (style.getPointType() == PointType.ROMBIC){
            // Rhombus: Manhattan distance minus the half-diagonal.
            return Math.abs(vector.x - pos.x) + Math.abs(vector.y - pos.y) - hotSpot;
        }
        else if (style.getPointType() == PointType.SQUARE){
            return vector.ldistance(pos) - hotSpot;
        }
        else {
            // Any point type not handled above raises this exception instead of returning a
            // distance.
            throw new IllegalArgumentException("Unknown pointType:" + style.getPointType());
        }
	}
}
