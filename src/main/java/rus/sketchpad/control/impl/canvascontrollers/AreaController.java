/*
 * Hit-tests a two-dimensional object through the region returned by its area(). A rectangle hits
 * when it intersects that region. A point gets distance 0 when inside and the maximum distance
 * otherwise, so nearness to the edge is not graded.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.IAreaObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ViewCanvas;

/**
 * Контроллер двумерных объектов.
 */
public class AreaController extends AbstractCanvasController {
    public static final ProximityDistance OUTSIDE_PROXIMITY = new ProximityDistance(
        Double.MAX_VALUE,
        3
    );

    public static final ProximityDistance INSIDE_PROXIMITY = new ProximityDistance(0.0, 3);

    public AreaController(ICanvasObjectFactory factory, ICanvasObject object) {
        super(factory, object);
    }

    @Override
    public boolean intersectsArea(ISheet context, ViewCanvas canvas, Rectangle2D area) {
        return ((IAreaObject) this.object).area().intersects(area);
    }

    @Override
    public ProximityDistance proximityAt(ISheet context, ViewCanvas canvas, Vector2D point) {
        return ((IAreaObject) this.object).area().contains(point.x, point.y) ? INSIDE_PROXIMITY : OUTSIDE_PROXIMITY;
    }

    /**
     * Same class 3 as both proximity constants.
     */
    public int getProximityClass() {
        return 3;
    }
}
