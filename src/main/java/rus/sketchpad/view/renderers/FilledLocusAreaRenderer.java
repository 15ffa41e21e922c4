/*
 * Fills the region between a rasterized locus curve and the minimum or maximum screen y edge of
 * the space's frame. createAreaLinear walks the curve's nodes, closes one filled shape per run of
 * non-empty nodes and unites them into a single Area. render fills that Area with the area color
 * and, when selected, paints a texture over it. The bounds are the whole screen frame, and no
 * visual dependencies are reported.
 */
package rus.sketchpad.view.renderers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.rasterizing.ICurveNode;
import rus.sketchpad.helpers.rasterizing.IRasterizedCurve;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.geom.locus.FilledLocusAreaGlue;
import rus.sketchpad.model.impl.geom.locus.FilledLocusAreaObject;
import rus.sketchpad.view.IObjectRenderer;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.IView;
import rus.sketchpad.view.RenderHints;
import rus.sketchpad.view.styles.FilledStyle;

public class FilledLocusAreaRenderer implements IObjectRenderer
{
    private static final Log log = LogFactory.getLog(FilledLocusAreaRenderer.class);

    public void render(ISheet ctx, ICanvasObject obj, Graphics2D graphics, RenderHints renderHints, IView view)
    {
        FilledLocusAreaObject object = (FilledLocusAreaObject) obj;
        FilledStyle style = (FilledStyle) object.getStyle();

        final Color areaColor = renderHints.getFillColor(style.getColor());
        final Color borderColor = renderHints.getColor(style.getPatternColor());
        ISpace space = obj.getOwner().getSpace();

        FilledLocusAreaGlue glue = (FilledLocusAreaGlue) object.getGlue();
        
        // The area is rebuilt from the curve on every render.
        Area area = createAreaLinear(glue.getLocus().getCurve(),space,object.isFillDown());
        graphics.setColor(areaColor);
        graphics.fill(area);

        // The texture is painted over the plain fill rather than replacing it.
        if (renderHints.isSelected())
        {
            graphics.setPaint(PaintUtils.createTexture(obj, areaColor, borderColor));
            graphics.fill(area);
        }
    }

    public static Area createAreaLinear(IRasterizedCurve curve, ISpace space, boolean fillDown)
    {
        final Area area = new Area();

        final Rectangle2D screenFrame = space.toScreen(space.getFrame());
        // fillDown picks the frame's minimum screen y, otherwise its maximum; each run's shape is
        // dropped to and closed along this y.
        final float yLimit = (float) (fillDown ? screenFrame.getMinY() : screenFrame.getMaxY());

        Point2D lastPoint = null;
        // The first path uses even-odd winding, with the curve size as a capacity hint.
        GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, curve.getSize());

        for (ICurveNode current = curve.first(); current != null; current = current.next())
        {
            // Empty nodes split the curve into separate runs, each closed into its own shape.
            if (!current.isEmpty())
            {
                Point2D point = space.toScreen(current.getVector());
                PaintUtils.wrapPoint(point);

                // A non-empty predecessor means this node continues the current run; otherwise a
                // new run starts.
                ICurveNode pred = current.prev();
                if (pred != null && !pred.isEmpty())
                {
                    // if the point is visible then simply connect by line
                    if (pred.getOutboundStatus() == 0)
                    {
                        path.lineTo((float) point.getX(), (float) point.getY());
                    }
                    else if (current.getOutboundStatus() != pred.getOutboundStatus())
                    {
                        // The predecessor lies outside the frame and the outbound status changed,
                        // so both points are clamped to the frame and joined through the clamped
                        // predecessor. If the status is unchanged and nonzero, no segment is
                        // added, yet lastPoint still moves on.
                        Point2D lastPoint2 = space.toScreen(pred.getVector());
                        PaintUtils.wrapPoint(lastPoint2);

                        wrapPoint(lastPoint2, screenFrame);
                        wrapPoint(point, screenFrame);

                        path.lineTo((float) lastPoint2.getX(), (float) lastPoint2.getY());
                        path.lineTo((float) point.getX(), (float) point.getY());
                    }
                }
                else
                {
                    // begin the new curve
                    path.moveTo((float) point.getX(), yLimit); // initial point for fill
                    // A run starts on the limit line at the first point's x and rises vertically
                    // to that point.
                    path.lineTo((float) point.getX(), (float) point.getY());
                }

                // Remembered so the run can later be closed straight down to yLimit at its last x.
                lastPoint = point;
            }
            else if (lastPoint != null)
            {
                // Closing a run: drop vertically to yLimit, close back to the start and add the
                // shape to area. A run from x 10 to x 50 yields the outline (10, yLimit), the
                // curve points, (50, yLimit), then back to the start.
                path.lineTo((float) lastPoint.getX(), yLimit); // end point for fill
                path.closePath();
                area.add(new Area(path));
                path = new GeneralPath();
                lastPoint = null;
            }
        }
        // A run still open when the nodes end is closed the same way.
        if (lastPoint != null)
        {
            path.lineTo((float) lastPoint.getX(), yLimit); // end point for fill
            path.closePath();
            area.add(new Area(path));
        }
        return area;
    }

    public Rectangle2D getBoundRectangle(ICanvasObject object, ISheet ctx, IView view)
    {
        ISpace space = object.getOwner().getSpace();
        // The whole screen frame, because each fill reaches the frame edge at yLimit.
        return space.toScreen(space.getFrame());
    }

    public List getVisualDependencies(ICanvasObject object, ISheet ctx, IView view)
    {
        // Collections.EMPTY_LIST is a shared immutable list, so callers cannot add to it.
        return Collections.EMPTY_LIST;
    }

    /**
     * Clamps the point in place to the frame, y first and then x, each to its min or max. With a
     * frame of 0..100 on both axes, (120, -5) becomes (100, 0).
     */
    private static void wrapPoint(Point2D point,Rectangle2D frame)
    {
        if (point.getY()>frame.getMaxY())
            point.setLocation(point.getX(),frame.getMaxY());
        if (point.getY()<frame.getMinY())
            point.setLocation(point.getX(),frame.getMinY());

        if (point.getX()>frame.getMaxX())
            point.setLocation(frame.getMaxX(),point.getY());
        if (point.getX()<frame.getMinX())
            point.setLocation(frame.getMinX(),point.getY());
    }
}
