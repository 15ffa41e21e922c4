/*
 * Keeps a fixed shape in logical coordinates with its curve style and renders it on demand. draw
 * strokes a transformed copy, mapped through the space transform, with the style's color and line
 * type. getBounds converts the logical bounds to the screen. contains2 hit-tests against the shape
 * thickened by the line width converted to logical units.
 */
package rus.sketchpad.view.renderers;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.RenderSnapshot;
import rus.sketchpad.view.styles.CurveStyle;

/**
 * Renderer for a fixed shape.
 */
public class ShapeRenderer implements RenderSnapshot {
    private final Shape shape; // in logical coordinates
    private final CurveStyle style;

    public ShapeRenderer(Shape shape, CurveStyle style) {
        this.shape = shape;
        this.style = style;
    }

    public void draw(ISpace space, AffineTransform spaceTransform, Graphics2D g, PaintContext context) {
        g.setColor(context.adjustColor(style.getColor()));
        RenderUtils.applyStroke(style.getLineType(), g);
        g.draw(spaceTransform.createTransformedShape(shape));
    }

    public Rectangle2D getBounds(ISpace space, AffineTransform spaceTransform) {
        return space.toScreen(shape.getBounds2D());
    }

    public boolean intersects(Rectangle2D r, ISpace space) {
        return shape.intersects(r);
    }


    public boolean contains2(Vector2D p, ISpace space) {

        float lineWidth = RenderUtils.lineWidthFor(style.getLineType());
        ScreenSize logicalSize = space.scaleToLogical(lineWidth, lineWidth);
        // Averages the two logical scales: a THICK line of width 3 at logical size (1.0, 2.0) gets
        // a stroke 1.5 wide.
        double logicalWidth = (logicalSize.width + logicalSize.height) / 2.0;

        BasicStroke stroke = new BasicStroke((float) (logicalWidth));
        Shape strokedShape = stroke.createStrokedShape(shape);
        return strokedShape.contains(p.x, p.y);
    }


}
