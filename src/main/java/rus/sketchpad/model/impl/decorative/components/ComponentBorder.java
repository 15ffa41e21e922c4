package rus.sketchpad.model.impl.decorative.components;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Border of a text component on the canvas.
 */
public interface ComponentBorder {

  /**
   * Marks border as not calculated.
   */
  void invalidate();

  /**
   * Passes the data the border needs to calculate its position.
   *
   * @param sizable component size source
   * @param screenAnchor anchor position of the component on the screen
   */
  void calculate(SizeProvider sizable, Point2D screenAnchor);

  /**
   * Renders border of a component on a screen.
   * @param paint color to paint border in
   */
  void paint(Graphics2D g, Color paint);

  /**
   * Rectangles and points are in screen coordinates, like the anchor given to calculate.
   */
  boolean intersects(Rectangle2D r);

  boolean contains(Point2D p);

  boolean touchesBorder(Point2D p);

  boolean touchesHandle(Point2D p);

  /**
   * Returns the index of the handle under the point.
   */
  int getHandleAt(Point2D p);

  /**
   * Obtains the shape of the full border.
   */
  Shape getFullBorder();

  /**
   * Obtains the inner rectangle, i.e. the rectangle without border.
   */
  Rectangle2D getInnerRectangle();

  /** same as calculate(SizeProvider, Point2D) */
  default void update(SizeProvider sizable, Point2D screenAnchor) {
    calculate(sizable, screenAnchor);
  }

  /** same as contains(Point2D) */
  default boolean containsPoint(Point2D p) {
    return contains(p);
  }

  /** @return whether the point lies anywhere within the outer edge, same as contains(Point2D) */
  default boolean touchesPoint(Point2D p) {
    return contains(p);
  }


    /** Whether the point is inside the content (the inner rectangle). */
    default boolean isInsideContent(Point2D p) { return getInnerRectangle().contains(p); }
    default boolean isInContent(Point2D p) { return isInsideContent(p); }
    default boolean isOverContent(Point2D p) { return isInsideContent(p); }
    default boolean isInside(Point2D p) { return isInsideContent(p); }

    /** Whether the point is on the border band (handles included). */
    default boolean isOnBorder(Point2D p) { return touchesBorder(p); }
    default boolean isOverBorder(Point2D p) { return touchesBorder(p); }
    default boolean isOnResizeEdge(Point2D p) { return touchesBorder(p); }
    default boolean isOnFrame(Point2D p) { return touchesBorder(p); }

    /** The handle mask under the point: 1 body (move), 2 north, 4 west, 8 south, 16 east. */
    default int getDirection(Point2D p) { return getHandleAt(p); }
    default int resizeDirectionAt(Point2D p) { return getHandleAt(p); }
    default int getHandleMask(Point2D p) { return getHandleAt(p); }

    default void updateGeometry(SizeProvider sizable, Point2D screenAnchor) { calculate(sizable, screenAnchor); }
    default void paintOutline(Graphics2D g, Color paint) { paint(g, paint); }
    default void draw(Graphics2D g, Color paint) { paint(g, paint); }
    default void paintDecoration(Graphics2D g, Color paint) { paint(g, paint); }

}
