/*
 * Hit-tests a line, segment or ray in parametric form, where a parameter t maps to a point on the
 * line and the object's lower and upper range bounds limit the allowed t. A rectangle hits when
 * the part of the line inside it overlaps that range. For smart objects that are not segments, it
 * must also overlap the smart range from the sheet. Point proximity is the screen distance to the
 * nearest allowed point.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Point;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.impl.geom.lines.LineType2;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewCanvas;

/**
 * Контроллер линии, отрезка или луча.
 */
public class LineController extends AbstractCanvasController {
    public static final ProximityDistance OUTSIDE_PROXIMITY = new ProximityDistance(
        Double.MAX_VALUE,
        2
    );

    /**
     * Базовый конструктор.
     *
     * @param factory фабрика
     * @param object  объект
     */
    public LineController(final LineType2 factory, final ICanvasObject object) {
        super(factory, object);
    }

    @Override
    public boolean intersectsArea(ISheet context, ViewCanvas canvas, Rectangle2D intersectRect) {
        ILineObject lineObject = (ILineObject) this.object;
        Range lineRange = GeometryHelper.rayRectRange(
            intersectRect,
            lineObject.getOrigin(),
            lineObject.tangent()
        );
        // A null range is treated as no hit.
        if (lineRange == null) {
            return false;
        }
        if (lineRange.clipTo(
            lineObject.getRangeLower(),
            lineObject.getRangeUpper()
        ) == null) {
            return false;
        }
        // Smart lines and rays are also limited by the range the sheet reports for them; segments
        // skip this check.
        if (lineObject.isSmart() && lineObject.getLineVariant() != LineVariant.SEGMENT) {
            return lineRange.intersect(lineObject.getSmartRange(context)) != null;
        }
        return true;
    }

    @Override
    public ProximityDistance proximityAt(ISheet context, ViewCanvas canvas, Point mousePoint) {
        ILineObject lineObject = (ILineObject) this.object;
        final ISpace view = this.getSpace();
        // t comes from the mouse converted to logical coordinates. Clamping it keeps the nearest
        // point on the existing part: for range [0, 1] and t = 1.5, the distance is measured to
        // the point at t = 1.
        double t = lineObject.toParametric(view.toLogical(mousePoint));
        double clampedT = Math.max(
            lineObject.getRangeLower(),
            Math.min(lineObject.getRangeUpper(), t)
        );
        // The distance is measured in screen units, after converting the clamped point back to the
        // screen.
        double distance = view.toScreen(lineObject.toCoordinate(clampedT)).distance(mousePoint);
        if (lineObject.isSmart() && lineObject.getLineVariant() != LineVariant.SEGMENT) {
            // The smart range is tested with the unclamped t, so a point beyond it is a miss
            // whatever its distance.
            if (!lineObject.getSmartRange(context).contains(t)) {
                return OUTSIDE_PROXIMITY;
            }
        }
        return new ProximityDistance(distance, 2);
    }

    public int getProximityClass() {
        return 2;
    }
}
