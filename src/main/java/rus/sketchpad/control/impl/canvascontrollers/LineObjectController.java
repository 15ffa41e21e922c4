/*
 * Hit tests for a line, which may be bounded to a parameter range or cut further by a smart range
 * that depends on the sheet and canvas. Both rectangle selection and point proximity work on the
 * line's parametric form.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.helpers.Utils;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.lines.LineFactory;
import rus.sketchpad.view.IViewCanvas;

public class LineObjectController extends BaseCanvasObjectController {
    public static final int CLOSURE_FACTOR = 2;
	public static final int PROXIMITY_CLASS = 2;
	public static final ProximityDistance INFINITY_DISTANCE = new ProximityDistance(Double.MAX_VALUE, PROXIMITY_CLASS);

	public LineObjectController(LineFactory baseFactory, ICanvasObject object) {
		super(baseFactory, object);
    }

    public boolean intersects(ISheet sheet, IViewCanvas canvas, Rectangle2D selection) {
	    ILineObject line = (ILineObject)this.object;
	    // Returns the parameter range over which the line's full extent crosses the selection
	    // rectangle, or null if it misses the rectangle.
	    Range range = Utils.lineRectIntersection(selection, line.getOrigin(), line.tangent());
	    if (range == null){
	        return false;
	    }
	    // The crossing must overlap the line's own lower and upper range, so a bounded line whose
	    // visible part lies outside the rectangle is rejected.
	    if (range.intersection(line.getRangeLower(), line.getRangeUpper()) == null){
	        return false;
	    }
        if(line.isSmart()){
            Range smartRange = line.getSmartRange(sheet, canvas);
            // For smart lines the crossing range is intersected with the smart range, and an empty
            // result means no hit.
            range = range.intersection(smartRange);
            return range != null;
        }
        else{
            return true;
        }
    }

    public ProximityDistance proximity(ISheet sheet, IViewCanvas canvas, Vector2D position) {
        ILineObject line = (ILineObject) this.object;

		// The position is projected onto the line. Its parameter gives the foot point, and the
		// distance is measured to that foot point.
		double param = line.toParametric(position);
		Vector2D origin = line.toCoordinate(param);
		double distance = origin.distance(position);

        if(line.isSmart()){
            Range smartRange = line.getSmartRange(sheet, canvas);
            if(!smartRange.contains(param)){
                return  INFINITY_DISTANCE;
            }
        }
		// The distance is doubled by CLOSURE_FACTOR, so a distance of 0.3 scores 0.6 against other
		// candidates of the same class.
		return new ProximityDistance(CLOSURE_FACTOR * distance, PROXIMITY_CLASS);
	}

	public int getProximityClass() {
		return PROXIMITY_CLASS;
	}
}
