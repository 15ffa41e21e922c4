/*
 * A single, shared RenderSnapshot that does nothing. It paints nothing, reports
 * RenderUtils.EMPTY_BOUNDS, and never intersects or contains anything.
 */
package rus.sketchpad.view.renderers;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.RenderSnapshot;

public class EmptySnapshot implements RenderSnapshot
{
    /**
     * The private constructor makes this the only instance, which is used for any object whose
     * area is empty.
     */
    public static final RenderSnapshot EMPTY = new EmptySnapshot();

    private EmptySnapshot()
    {
    }


    public void paint(ISpace space, AffineTransform tx, Graphics2D g2, PaintContext context)
    {

    }


    public Rectangle2D getBounds(ISpace space, AffineTransform tx)
    {
        return RenderUtils.EMPTY_BOUNDS;
    }


    public boolean intersects(Rectangle2D rect, ISpace space)
    {
        return false;
    }


    public boolean contains(Vector2D point, ISpace space)
    {
        return false;
    }
}
