/*
 * Paints canvas objects that expose an Area, reports their screen bounds and turns them into
 * ShapeRenderer snapshots. Each object is drawn after its area is mapped through the owner space's
 * transform, so model coordinates become screen coordinates. The ICanvasObject entry points cast
 * to IAreaObject and pass on to the typed methods, so any object given must be an IAreaObject, and
 * its style must be a FilledStyle. An empty area paints nothing, reports RenderUtils.EMPTY_BOUNDS
 * and maps to the shared EmptySnapshot.
 */
package rus.sketchpad.view.renderers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.IAreaObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.LineRenderer;
import rus.sketchpad.view.ObjectRenderer;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.ShapeRenderer;
import rus.sketchpad.view.styles.FilledStyle;

public class AreaObjectRenderer implements LineRenderer, ObjectRenderer
{

    public AreaObjectRenderer()
    {
    }


    public ShapeRenderer createRenderer(IAreaObject object, CanvasStyle style, Rectangle2D rect)
    {
        FilledStyle fs = (FilledStyle) style;
        Area area = object.area();

        // An empty area gets the shared EmptySnapshot.EMPTY. Otherwise the snapshot keeps this
        // Area reference together with the style, and paints it later under whatever transform its
        // caller passes.
        return area.isEmpty() ? EmptySnapshot.EMPTY : new AreaSnapshot(area, fs);
    }


    public void paintArea(ISheet sheet, IAreaObject object, Graphics2D g2, PaintContext context, BoundsContext boundsContext)
    {
        FilledStyle fs = (FilledStyle) object.getStyle();

        // With fill off, the style color is made fully transparent before adjustFillColor is
        // applied. For example, a red unfilled style becomes red with alpha 0, and it is filled
        // below only if adjustFillColor gives it a nonzero alpha.
        Color color;

        if (fs.isFill())
        {
            color = context.adjustFillColor(fs.getColor());
        }
        else
        {
            Color clear = RenderUtils.withAlpha(fs.getColor(), 0);
            color = context.adjustFillColor(clear);
        }

        ISpace space = object.getOwner().getSpace();

        Area area = object.area();
        if (!area.isEmpty())
        {
            // createTransformedArea returns a new Area, so the object's own model-space area is
            // not changed by scaling it to the screen.
            AffineTransform tx = space.toTransform();
            Area scaledArea = area.createTransformedArea(tx);

            // A selected object that is not being traced is always filled with the hatch pattern,
            // even if the style has fill off. The pattern is built from the fill color computed
            // above and the adjusted pattern color.
            if (context.isSelected() && !context.isTracing())
            {
                Paint paint = RenderUtils.createHatchPaint(object, color, context.adjustColor(fs.getPatternColor()));

                g2.setPaint(paint);
                g2.fill(scaledArea);

                if (fs.isDrawBorder())
                {
                    RenderUtils.applyStroke(fs.getBorderType(), g2);
                    g2.setColor(context.adjustColor(fs.getBorderColor()));
                    g2.draw(scaledArea);
                }
            }
            else
            {
                // The plain fill is drawn only when the style fills or the adjusted color is still
                // visible.
                if (fs.isFill() || (color.getAlpha() > 0))
                {
                    g2.setPaint(color);
                    g2.fill(scaledArea);
                }

                if (fs.isDrawBorder())
                {
                    RenderUtils.applyStroke(fs.getBorderType(), g2);
                    g2.setColor(context.adjustColor(fs.getBorderColor()));
                    g2.draw(scaledArea);
                }
            }
        }
    }


    /**
     * Takes the model-space bounds of the area, converts them to screen space through the owner's
     * space, and then widens the result by 1.0 with GeometryHelper.inflate.
     */
    public Rectangle2D getAreaBounds(IAreaObject object, ISheet sheet, BoundsContext boundsContext)
    {
        ISpace space = object.getOwner().getSpace();
        Area area = object.area();
        if (!area.isEmpty())
        {
            Rectangle2D rect = area.getBounds2D();

            rect = space.toScreen(rect);

            double e = 1.0;
            rect = GeometryHelper.inflate(rect, e);

            return rect;
        }
        else
        {
            return RenderUtils.EMPTY_BOUNDS;
        }
    }


    /**
     * The ICanvasObject overloads below only cast and pass on to the typed methods above.
     */
    public Rectangle2D getBounds(ICanvasObject object, ISheet sheet, BoundsContext boundsContext)
    {
        return getAreaBounds((IAreaObject) object, sheet, boundsContext);
    }


    public void draw(ISheet sheet, ICanvasObject object, Graphics2D g2, PaintContext context, BoundsContext boundsContext)
    {
        paintArea(sheet, (IAreaObject) object, g2, context, boundsContext);
    }


    public ShapeRenderer createRenderer(ICanvasObject object, CanvasStyle style, Rectangle2D rect)
    {
        return createRenderer((IAreaObject) object, style, rect);
    }
}
