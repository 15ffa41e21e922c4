/*
 * Computes and paints the selection frame around a canvas component, and hit-tests points against
 * it. The frame is a 6-pixel band outside the component's rectangle, with eight 6x6 resize handles
 * placed inside that band. The geometry is cached. invalidate marks it stale, and updateLayout
 * recomputes it only while it is stale. The queries throw IllegalStateException while the geometry
 * is stale, so each invalidate must be followed by updateLayout before they are used.
 */
package rus.sketchpad.model.impl.decorative.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.view.renderers.RenderUtils;

public class DefaultBorder implements ComponentBorder {

  /**
   * Light grey at alpha 100 of 255, used to fill the band translucently beneath the outline and
   * handles.
   */
  private static final Color BORDER_COLOR = new Color(200, 200, 200, 100);

  /**
   * Starts true, so no query works until the first updateLayout.
   */
  private boolean needsSync = true;

  private final Rectangle2D innerRectangle = new Rectangle2D.Double(0, 0, 0, 0);
  private final Rectangle2D outerRectangle = new Rectangle2D.Double(0, 0, 0, 0);
  /**
   * A new Area replaces this on each recompute, whereas the rectangles and handles are reframed in
   * place.
   */
  private Area fullBorder = null;

  private final Rectangle2D topLeftHandle = new Rectangle2D.Double(0, 0, 6, 6);
  private final Rectangle2D topRightHandle = new Rectangle2D.Double(0, 0, 6, 6);
  private final Rectangle2D bottomLeftHandle = new Rectangle2D.Double(0, 0, 6, 6);
  private final Rectangle2D bottomRightHandle = new Rectangle2D.Double(0, 0, 6, 6);
  private final Rectangle2D topHandle = new Rectangle2D.Double(0, 0, 6, 6);
  private final Rectangle2D rightHandle = new Rectangle2D.Double(0, 0, 6, 6);
  private final Rectangle2D bottomHandle = new Rectangle2D.Double(0, 0, 6, 6);
  private final Rectangle2D leftHandle = new Rectangle2D.Double(0, 0, 6, 6);

  public void invalidate() {
    needsSync = true;
  }

  public void updateLayout(SizeProvider componentSize, Point2D position) {
    if (!needsSync) {
      return;
    }
    final Dimension borderSize = componentSize.getSize();
    final double x = position.getX();
    final double y = position.getY();
    innerRectangle.setFrame(x, y, borderSize.width, borderSize.height);
    // Worked example: position (10, 20) and size 100x40 give an inner rectangle of (10, 20, 100,
    // 40) and an outer one of (4, 14, 112, 52). The top handle lands at (57, 14), because the
    // centre x of 60 minus half a handle is 57. The top-right handle lands at (110, 14).
    outerRectangle.setFrame(x - 6, y - 6, borderSize.width + 12, borderSize.height + 12);
    final Area area = new Area(outerRectangle);
    // Subtracting the inner rectangle leaves only the band, so fullBorderContains is false for
    // points over the component itself.
    area.subtract(new Area(innerRectangle));

    this.fullBorder = area;

    // Each 6x6 square is placed inside the band. Left and top handles sit at the outer edge, right
    // and bottom handles at the inner edge, and the side handles are centred on the inner
    // rectangle's midlines.
    GeometryHelper.setPosition(topLeftHandle, outerRectangle.getMinX(), outerRectangle.getMinY());
    GeometryHelper.setPosition(topRightHandle, innerRectangle.getMaxX(), outerRectangle.getMinY());
    GeometryHelper.setPosition(bottomRightHandle, innerRectangle.getMaxX(), innerRectangle.getMaxY());
    GeometryHelper.setPosition(bottomLeftHandle, outerRectangle.getMinX(), innerRectangle.getMaxY());
    GeometryHelper.setPosition(topHandle, innerRectangle.getCenterX() - 3, outerRectangle.getMinY());
    GeometryHelper.setPosition(rightHandle, innerRectangle.getMaxX(), innerRectangle.getCenterY() - 3);
    GeometryHelper.setPosition(bottomHandle, innerRectangle.getCenterX() - 3, innerRectangle.getMaxY());
    GeometryHelper.setPosition(leftHandle, outerRectangle.getMinX(), innerRectangle.getCenterY() - 3);
    needsSync = false;
  }

  public void paint(Graphics2D g, Color borderColor) {
    final Shape clip = g.getClip();
    // Returns before drawing when a clip is set and does not touch the outer rectangle.
    if (clip != null && !clip.intersects(outerRectangle)) return;

    ensureValid();

    g.setPaint(BORDER_COLOR);
    g.fill(getFullBorder());

    g.setColor(borderColor);
    g.setStroke(RenderUtils.NORMAL_STROKE);

    g.draw(outerRectangle);
    g.fill(topHandle);
    g.fill(topRightHandle);
    g.fill(rightHandle);
    g.fill(bottomRightHandle);
    g.fill(bottomHandle);
    g.fill(bottomLeftHandle);
    g.fill(leftHandle);
    g.fill(topLeftHandle);
  }

  public boolean intersects(Rectangle2D rectangle) {
    ensureValid();
    return outerRectangle.intersects(rectangle);
  }

  public boolean contains(Point2D point) {
    ensureValid();
    return outerRectangle.contains(point);
  }

  public boolean innerContains(Point2D point) {
    ensureValid();
    return innerRectangle.contains(point);
  }

  public boolean fullBorderContains(Point2D point) {
    ensureValid();
    return fullBorder.contains(point);
  }

  // Bit masks: 1 body, 2 north, 4 west, 8 south, 16 east; corners combine two sides.
  public int handleAt(Point2D point) {
    ensureValid();

    // Handles are tested in a fixed order, so where they overlap, as on a component narrower than
    // 6 pixels, the earlier one wins. A point on the band but off every handle gives 1. Any other
    // point, including one over the component, gives 0.
    if (topHandle.contains(point)) {
      return 2;
    }

    if (topLeftHandle.contains(point)) {
      return 6;
    }

    if (leftHandle.contains(point)) {
      return 4;
    }

    if (bottomLeftHandle.contains(point)) {
      return 12;
    }

    if (bottomHandle.contains(point)) {
      return 8;
    }

    if (bottomRightHandle.contains(point)) {
      return 24;
    }

    if (rightHandle.contains(point)) {
      return 16;
    }

    if (topRightHandle.contains(point)) {
      return 18;
    }

    if (fullBorderContains(point)) {
      return 1;
    }

    return 0;
  }

  public Shape getFullBorder() {
    ensureValid();
    return fullBorder;
  }

  public Rectangle2D getInnerRectangle() {
    ensureValid();
    // Returns the internal rectangle itself, which later recomputes reframe in place.
    return innerRectangle;
  }

  private void ensureValid() {
    if (needsSync) throw new IllegalStateException("Border should be sync'ed first");
  }

  public boolean isValid() {
    return !needsSync;
  }

  /** same as updateLayout(SizeProvider, Point2D) */
  public void calculate(SizeProvider sizable, Point2D screenAnchor) {
    updateLayout(sizable, screenAnchor);
  }

  /** @return whether the point is on the border band */
  public boolean touchesBorder(Point2D p) {
    return fullBorderContains(p);
  }

  /** @return whether the point is on one of the resize handles */
  public boolean touchesHandle(Point2D p) {
    // Values above 1 exclude the band body (1) and misses (0), so any side or corner handle
    // counts.
    return handleAt(p) > 1;
  }

  /** same as handleAt(Point2D) */
  public int getHandleAt(Point2D p) {
    return handleAt(p);
  }
}
