package rus.sketchpad.model.impl.decorative.components;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Resize frame drawn around a component on the canvas. All points and rectangles are in screen
 * coordinates; the queries need a sync after each invalidate.
 */
public interface IComponentBorder {

    /**
     * Marks the border as not calculated.
     */
    void invalidate();

    /**
     * Lays the border out around a component of the given size placed at location.
     */
    void sync(ISizeable layoutSizeable, Point2D location);

    void drawBorder(Graphics2D g2d, Color defaultColor);

    /**
     * Takes a screen rectangle; without a sync after an invalidate, the answer comes from a stale
     * layout.
     */
    boolean intersects(Rectangle2D rect);

    /**
     * @return whether the point is inside the outer edge of the border
     */
    boolean contains(Point2D pointOfInterest);

    /**
     * @return whether the point is inside the component, within the border
     */
    boolean isInner(Point2D pointOfInterest);

    /**
     * @return whether the point is on the border ring
     */
    boolean isInBorder(Point2D pointOfInterest);

    /**
     * @return the resize handle under the point as a mask of sides (2 north, 4 west, 8 south,
     *         16 east), 1 for the border away from the handles, 0 off the border
     */
    int getResizeDirection(Point2D pointOfInterest);

    /**
     * Outline of the whole border, the ring included, in screen coordinates.
     */
    Shape getFullBorder();

    /**
     * The component's area inside the ring, in screen coordinates.
     */
    Rectangle2D getInnerRectangle();
}
