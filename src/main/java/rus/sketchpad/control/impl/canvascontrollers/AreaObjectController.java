/*
 * Hit-tests an area-backed canvas object directly against its area() shape, with no screen
 * transform, and reports proximity as zero inside the shape and Double.MAX_VALUE outside.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.IAreaObject;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.cag.AreaComponent;
import rus.sketchpad.view.ViewCanvas;

public class AreaObjectController extends AbstractCanvasController {

    public static final ProximityDistance farProximity =
            new ProximityDistance(Double.MAX_VALUE, 3);
    public static final ProximityDistance nearProximity =
            new ProximityDistance(0, 3);

    public AreaObjectController(AreaComponent scene, IAreaObject object) {
        super(scene, object);
    }

    @Override
    public boolean hitsRectangle(ISheet sheet, ViewCanvas canvas, Rectangle2D rc) {
        return ((IAreaObject) object).area().intersects(rc);
    }

    /**
     * Containment is all-or-nothing: a point just outside the shape gets farProximity, with no
     * graded distance.
     */
    @Override
    public ProximityDistance proximityAt(ISheet sheet, ViewCanvas canvas, Vector2D p) {
        if (((IAreaObject) object).area().contains(p.x, p.y)) {
            return nearProximity;
        } else {
            return farProximity;
        }
    }

    /**
     * Returns the same class value, 3, that both shared distances carry as their second argument.
     */
    public int getProximityClass() {
        return 3;
    }
}
