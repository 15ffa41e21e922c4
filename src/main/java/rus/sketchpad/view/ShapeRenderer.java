package rus.sketchpad.view;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.model.Vector2D;

/**
 * A shape kept in logical coordinates (a snapshot of a curve) that paints itself through the
 * transform of a space and answers hit tests.
 * <p>
 * Implementations name the methods {@code paint} or {@code draw}, {@code intersects} or
 * {@code intersects2}, {@code contains}, {@code contains2} or {@code containsPoint}; each name
 * hands on to the next of its kind, so one of each is enough.
 */
public interface ShapeRenderer {
    /**
     * @param space          the space the shape lives in
     * @param spaceTransform logical to screen transform of that space
     * @param g              graphics in screen coordinates
     * @param context        state of the owner (selected, rollover...)
     */
    default void paint(ISpace space, AffineTransform spaceTransform, Graphics2D g, PaintContext context) {
        // An implementation must override paint or draw; with neither, the two call each other
        // until the stack overflows.
        draw(space, spaceTransform, g, context);
    }

    default void draw(ISpace space, AffineTransform spaceTransform, Graphics2D g, PaintContext context) {
        paint(space, spaceTransform, g, context);
    }

    /**
     * Screen bounds of the shape.
     */
    Rectangle2D getBounds(ISpace space, AffineTransform spaceTransform);

    /**
     * @param rect logical rectangle
     */
    default boolean intersects(Rectangle2D rect, ISpace space) {
        // Override intersects or intersects2, else the pair calls itself without end.
        return intersects2(rect, space);
    }

    default boolean intersects2(Rectangle2D rect, ISpace space) {
        return intersects(rect, space);
    }

    /**
     * @param point logical point
     */
    default boolean contains(Vector2D point, ISpace space) {
        // contains, contains2 and containsPoint form a ring; overriding any one of them ends it.
        return contains2(point, space);
    }

    default boolean contains2(Vector2D point, ISpace space) {
        return containsPoint(point, space);
    }

    /**
     * containsPoint closes the ring back to contains.
     */
    default boolean containsPoint(Vector2D point, ISpace space) {
        return contains(point, space);
    }
}
