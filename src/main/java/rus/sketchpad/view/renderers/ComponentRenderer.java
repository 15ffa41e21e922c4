/*
 * Paints a TextComponent by stamping the Swing component from its text renderer onto the canvas
 * graphics, through one pane shared by every instance, at the screen position of the object's
 * origin and at the component's current size. Objects whose border misses the paint clip are
 * skipped. After painting, the border is drawn in the decoration color unless that color is null
 * or the paint is a trace. Bounds come from the border's full outline with a margin of 1.0. The
 * ICanvasObject overloads cast and forward to the typed methods.
 */
package rus.sketchpad.view.renderers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;
import rus.sketchpad.model.impl.decorative.components.TextComponent;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ObjectRenderer;
import rus.sketchpad.view.PaintContext;

/**
 * Render java components.
 */
@SuppressWarnings({"ResultOfObjectAllocationIgnored"})
public class ComponentRenderer implements ObjectRenderer {
    // Static, so every renderer shares it; draw resets its background to the sheet color on each
    // call, so the gray set in a constructor only lasts until the first draw.
    private static final CellRendererPaneEx rendererPane = new CellRendererPaneEx();
    private final boolean forceChildPaint;

    public ComponentRenderer() {
        this(false);
    }

    public ComponentRenderer(boolean forceChildPaint) {
        rendererPane.setBackground(Color.GRAY);
        this.forceChildPaint = forceChildPaint;
    }


    public void draw(final ISheet sheet, final TextComponent p,
                     final Graphics2D g, final PaintContext context, final BoundsContext boundsContext) {
        final ISpace space = p.getOwner().getSpace();
        final ComponentBorder componentBorder = p.getComponentBorder();

        final Point2D screenOrigin = space.toScreen(p.getOrigin());
        final JComponent component = p.getTextRenderer().getComponent();
        final Dimension size = component.getSize();
        // A zero width or height is raised to 5 and written back to the component, so a
        // never-sized component still paints; a size of 0x20 becomes 5x20.
        if (size.width == 0) {
            size.width = 5;
            component.setSize(size);
        }
        if (size.height == 0) {
            size.height = 5;
            component.setSize(size);
        }
        g.setStroke(RenderUtils.NORMAL_STROKE);
        // do not paint anything if no damage
        if (!componentBorder.intersects(context.getClipRect()))
            return;

        // set background color before rendering

        rendererPane.setBackground(sheet.getSettings().getBackgroundColor());
        // Children are painted when the constructor flag forces it or when the component has any.
        boolean paintChildren = this.forceChildPaint || component.getComponentCount() > 0;
        rendererPane.paintComponent(g, component, boundsContext.getComponent(),
                (int) screenOrigin.getX(), (int) screenOrigin.getY(),
                size.width, size.height, paintChildren);

        // render frame border
        Color borderColor = context.getComponentDecorationColor();
        if (borderColor != null && !context.isTracing()) {
            componentBorder.draw(g, borderColor);
        }
    }

    public Rectangle2D getBounds(TextComponent p, ISheet sheet, BoundsContext context) {
        // todo: проблема с размером компонент, которые не использовали запоминание размеров по opt
        return GeometryHelper.inflate(p.getComponentBorder().getFullBorder().getBounds2D(), 1.0);
    }

    public Rectangle2D getBounds(ICanvasObject object, ISheet sheet, BoundsContext context) {
        return getBounds((TextComponent) object, sheet, context);
    }

    public void draw(ISheet sheet, ICanvasObject object, Graphics2D g, PaintContext context,
                     BoundsContext boundsContext) {
        draw(sheet, (TextComponent) object, g, context, boundsContext);
    }
}
