package rus.sketchpad.view;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;

/**
 * Draws canvas objects of one kind and tells the screen bounds of what it draws.
 * <p>
 * The renderers name the drawing method {@code paint}, {@code draw} or {@code paintObject} and
 * the bounds method {@code getBounds}, {@code getObjectBounds} or {@code getPaintBounds}: each
 * name hands on to the next one, so a renderer implements any one name of each and callers may
 * use any of them.
 */
public interface ObjectRenderer extends IObjectRenderer {
    /**
     * Paints the object.
     *
     * @param sheet   the sheet that holds the object
     * @param object  the object to paint
     * @param g       graphics in screen coordinates
     * @param context state of the object (selected, rollover...) and the clip
     * @param bounds  the view painted on
     */
    default void paint(ISheet sheet, ICanvasObject object, Graphics2D g, PaintContext context, BoundsContext bounds) {
        // paint, draw and paintObject call each other in a ring. Overriding any one of them ends
        // the ring; a renderer that overrides none recurses until StackOverflowError.
        draw(sheet, object, g, context, bounds);
    }

    default void draw(ISheet sheet, ICanvasObject object, Graphics2D g, PaintContext context, BoundsContext bounds) {
        paintObject(sheet, object, g, context, bounds);
    }

    default void paintObject(ISheet sheet, ICanvasObject object, Graphics2D g, PaintContext context, BoundsContext bounds) {
        paint(sheet, object, g, context, bounds);
    }

    /**
     * Screen rectangle that painting the object touches.
     */
    default Rectangle2D getBounds(ICanvasObject object, ISheet sheet, BoundsContext context) {
        // getBounds, getObjectBounds and getPaintBounds form the same ring, so at least one of
        // them must be overridden.
        return getObjectBounds(object, sheet, context);
    }

    default Rectangle2D getObjectBounds(ICanvasObject object, ISheet sheet, BoundsContext context) {
        return getPaintBounds(object, sheet, context);
    }

    default Rectangle2D getPaintBounds(ICanvasObject object, ISheet sheet, BoundsContext context) {
        return getBounds(object, sheet, context);
    }

    /**
     * The older renderer calls, handed on to paint and getBounds.
     */
    default void render(ISheet context, ICanvasObject object, Graphics2D surface, RenderHints graphics, IView view) {
        // The view must also be a BoundsContext, or the cast throws ClassCastException.
        // PaintContext.of wraps the given hints without copying, so flags set on the context land
        // in the caller's hints.
        paint(context, object, surface, PaintContext.of(graphics), (BoundsContext) view);
    }

    default Rectangle2D getBoundRectangle(ICanvasObject object, ISheet canvas, IView view) {
        // The view must also be a BoundsContext, or the cast throws ClassCastException.
        return getBounds(object, canvas, (BoundsContext) view);
    }
}
