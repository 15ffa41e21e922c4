/*
 * Makes a point object selectable on the canvas through three things: a model-space rectangle
 * test, an on-screen distance that depends on the point's drawn shape, and context menu entries
 * for point styles and unbinding. Hit results use proximity class 1, matching getProximityClass.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.valtenix.command.CommandGroup;
import org.valtenix.command.CommandManager;

import glue.EmptyPointGlue;
import glue.PointObject;
import glue.PointObjectFactory;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.PointType;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.styles.PointStyle;

public class PointController extends AbstractCanvasController {

    public PointController(PointObjectFactory factory, PointObject model) {
        super(factory, model);
    }

    @Override
    public boolean intersectsModelRect(ISheet sheet, ViewCanvas canvas, Rectangle2D selectionRect) {
        Vector2D point = ((PointObject) object).getVector();
        // Only the point's model position is tested; its drawn size plays no part in rectangle
        // selection.
        return selectionRect.contains(point.x, point.y);
    }

    @Override
    public ProximityDistance hitTest(ISheet sheet, ViewCanvas canvas, Point point) {
        final PointStyle style = (PointStyle)((PointObject) object).getStyle();
        // Distances inside the drawn shape come back negative and are clamped to 0, so any point
        // over the marker is an exact hit.
        return new ProximityDistance(Math.max(distanceToPoint(point, style), 0.0), 1);
    }

    public int getProximityClass() {
        return 1;
    }

    /**
     * Расстояние в щелчках мыши (на экране).
     */
    private double distanceToPoint(Point2D point, PointStyle style) {
        // The style size is subtracted as the marker's reach from the center in each shape rule
        // below; DOT ignores it.
        int halfDotSize = style.getSize();
        Point2D realPoint = getSpace().toScreen(((PointObject) object).getVector());
        PointType type = style.getPointType();
        if (type == PointType.DOT) {
            return realPoint.distance(point);
        }
        if (type == PointType.CIRCLE) {
            return realPoint.distance(point) - halfDotSize;
        }
        if (type == PointType.CROSS) {
            double dx = Math.abs(realPoint.getX() - point.getX());
            double dy = Math.abs(realPoint.getY() - point.getY());
            // Example: size 4, dx 10 and dy 2 give max(2, 6) = 6, the distance past the end of the
            // horizontal arm.
            if (dx > dy) return Math.max(dy, dx - halfDotSize);
            else return Math.max(dx, dy - halfDotSize);
        }
        if (type == PointType.ROMBIC) {
            double dx = Math.abs(realPoint.getX() - point.getX());
            double dy = Math.abs(realPoint.getY() - point.getY());
            // Manhattan distance fits the diamond: dx 3, dy 2 and size 4 give 1.
            return dx + dy - halfDotSize;
        }
        if (type == PointType.SQUARE) {
            double dx = Math.abs(realPoint.getX() - point.getX());
            double dy = Math.abs(realPoint.getY() - point.getY());
            // Chebyshev distance fits the square: dx 3, dy 2 and size 4 give -1, which hitTest
            // clamps to 0.
            return Math.max(dx, dy) - halfDotSize;
        }
        throw new IllegalArgumentException("Unknown pointType:" + type);
    }

    @Override
    public void addContextCommands(ISheet sheet, ViewCanvas canvas, MouseEvent event, CommandGroup insertAfter) {
        super.addContextCommands(sheet, canvas, event, insertAfter);
        final CommandManager commandManager = sheet.getWorkbook().getApplication().getViewManager().getCommandManager();
        insertAfter.add(commandManager.getGroup("point-styles-group"));
        // Unbinding is offered only when the point's glue is something other than EmptyPointGlue.
        if (!(((PointObject) object).getGlue() instanceof EmptyPointGlue)) {
            insertAfter.add(commandManager.getCommand("unbind-point"));
        }
    }

}
