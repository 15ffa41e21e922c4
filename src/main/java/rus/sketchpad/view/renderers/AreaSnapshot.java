/*
 * Holds an Area and the FilledStyle it was created with, and replays them as a ShapeRenderer. The
 * caller supplies the transform for painting, while the bounds and hit tests work on the stored
 * area itself.
 */
package rus.sketchpad.view.renderers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.ShapeRenderer;
import rus.sketchpad.view.styles.FilledStyle;

class AreaSnapshot implements ShapeRenderer
{
    /**
     * The constructor keeps the Area reference it is given.
     */
    private final Area area;
    private final FilledStyle style;


    public AreaSnapshot(Area area, FilledStyle style)
    {
        this.area = area;
        this.style = style;
    }


    public void paint(ISpace space, AffineTransform tx, Graphics2D g2, PaintContext context)
    {
        // The caller supplies tx; SnapshotRenderer passes its owner space's toTransform().
        Area transformed = area.createTransformedArea(tx);

        Color color = context.adjustFillColor(style.getColor());

        if (style.isFill() || (color.getAlpha() > 0))
        {
            g2.setPaint(color);
            g2.fill(transformed);
        }

        if (style.isDrawBorder())
        {
            RenderUtils.applyStroke(style.getBorderType(), g2);
            // The border color is used as stored. AreaObjectRenderer, by contrast, passes it
            // through context.adjustColor.
            g2.setColor(style.getBorderColor());
            g2.draw(transformed);
        }
    }


    public Rectangle2D getBounds(ISpace space, AffineTransform tx)
    {
        // tx plays no part here: the stored area's bounds are converted with space.toScreen
        // instead.
        return space.toScreen(area.getBounds2D());
    }


    /**
     * rect and point are tested directly against the stored area, with no conversion through
     * space.
     */
    public boolean intersects(Rectangle2D rect, ISpace space)
    {
        return area.intersects(rect);
    }


    public boolean contains(Vector2D point, ISpace space)
    {
        return area.contains(point.x, point.y);
    }
}
