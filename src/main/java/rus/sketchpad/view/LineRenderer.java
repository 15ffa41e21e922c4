package rus.sketchpad.view;

import java.awt.geom.Rectangle2D;

import rus.sketchpad.model.ICanvasObject;

/**
 * Renderer of a curve that can also take a snapshot of it: a shape fixed in logical coordinates
 * that a trace keeps and repaints later.
 * <p>
 * Implementations name the snapshot method {@code createRenderer}, {@code createPainter},
 * {@code createShape} or {@code createObjectRenderer}; each name hands on to the next, so any one
 * of them is enough and {@code renderSnapshot} reaches it.
 */
public interface LineRenderer extends ObjectRenderer {
    /**
     * Snapshot of the object as it is now.
     *
     * @param object       the curve
     * @param style        the style to draw the snapshot with
     * @param affectedRect logical rectangle the snapshot is limited to
     */
    default ShapeRenderer renderSnapshot(ICanvasObject object, CanvasStyle style, Rectangle2D affectedRect) {
        // Callers use renderSnapshot. Because each default calls the next, overriding any method
        // of the chain changes what it returns.
        return createRenderer(object, style, affectedRect);
    }

    default ShapeRenderer createRenderer(ICanvasObject object, CanvasStyle style, Rectangle2D affectedRect) {
        return createPainter(object, style, affectedRect);
    }

    default ShapeRenderer createPainter(ICanvasObject object, CanvasStyle style, Rectangle2D affectedRect) {
        return createShape(object, style, affectedRect);
    }

    default ShapeRenderer createShape(ICanvasObject object, CanvasStyle style, Rectangle2D affectedRect) {
        return createObjectRenderer(object, style, affectedRect);
    }

    default ShapeRenderer createObjectRenderer(ICanvasObject object, CanvasStyle style, Rectangle2D affectedRect) {
        // The chain closes here on renderSnapshot. An implementation must override at least one of
        // the five methods, or these calls repeat until the stack overflows.
        return renderSnapshot(object, style, affectedRect);
    }
}
