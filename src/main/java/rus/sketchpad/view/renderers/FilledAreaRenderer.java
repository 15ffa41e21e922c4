/*
 * Draws a filled polygon object by mapping its points, in model order, to screen coordinates,
 * joining them into one closed path, filling it and then outlining it. The same path built by
 * createPath also supplies the screen bounds that getBoundRectangle passes through
 * Utils.extendRect.
 */
package rus.sketchpad.view.renderers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.Utils;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.IFilledPolygonObject;
import rus.sketchpad.view.IObjectRenderer;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.IView;
import rus.sketchpad.view.RenderHints;
import rus.sketchpad.view.styles.FilledStyle;

public class FilledAreaRenderer implements IObjectRenderer
{
    private static final Log log = LogFactory.getLog(FilledAreaRenderer.class);

    public void render(ISheet ctx, ICanvasObject obj, Graphics2D graphics, RenderHints renderHints, IView view)
    {
        IFilledPolygonObject object = (IFilledPolygonObject) obj;
        FilledStyle style = (FilledStyle) object.getStyle();

        final Color areaColor = renderHints.getFillColor(style.getColor());
        final Color borderColor = renderHints.getColor(style.getPatternColor());

        ISpace space = obj.getOwner().getSpace();

        final List points = object.getPoints();
        // Returning here matters: with no points, createPath would call closePath on a path with
        // no initial moveTo, which Path2D rejects.
        if (points.isEmpty())
            return;
        
        final GeneralPath path = createPath(space, points);
        // Selected and not tracing fills with a texture built from both colors instead of the
        // plain area color; the border is drawn afterwards in either case.
        if (renderHints.isSelected() && !renderHints.isTracing())
        {
            graphics.setPaint(PaintUtils.createTexture(object, areaColor, borderColor));
            graphics.fill(path);
        }
        else
        {
            graphics.setColor(areaColor);
            graphics.fill(path);
        }

        // The outline is drawn last, with the normal stroke, so it sits on top of the fill.
        graphics.setStroke(PaintUtils.STROKE_NORMAL);
        graphics.setColor(borderColor);
        graphics.draw(path);
    }

    private GeneralPath createPath(ISpace space, List points)
    {
        // Non-zero winding makes a self-crossing polygon fill every enclosed region; the capacity
        // hint is the point count.
        GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, points.size());

        int index = 0;
        for (Iterator iterator = points.iterator(); iterator.hasNext();)
        {
            Vector2D availablePoint = (Vector2D) iterator.next();
            Point2D point = space.toScreen(availablePoint);

            // Only the first point starts the subpath, and index serves as a first-point flag that
            // is incremented once. For points A, B, C this gives moveTo A, lineTo B, lineTo C, and
            // closePath then adds the edge from C back to A.
            if (index == 0)
            {
                path.moveTo((float) point.getX(), (float) point.getY());
                index++;
            }
            else
                path.lineTo((float) point.getX(), (float) point.getY());
        }
        path.closePath();
        return path;
    }

    public Rectangle2D getBoundRectangle(ICanvasObject object, ISheet ctx, IView view)
    {
        IFilledPolygonObject polygonObject = (IFilledPolygonObject) object;

        ISpace space = object.getOwner().getSpace();
        final List points = polygonObject.getPoints();

        if (!points.isEmpty())
            return Utils.extendRect(createPath(space,points).getBounds2D(), 1);

        return PaintUtils.EMPTY_RECT;
    }
}
