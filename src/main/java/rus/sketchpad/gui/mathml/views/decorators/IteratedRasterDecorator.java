/*
 * Draws a decoration from three raster images: a left/top end, a middle piece repeated a fixed
 * number of times, and a right/bottom end, laid edge to edge. Top and bottom orientations lay the
 * parts in a row. Every other orientation stacks them in a column. Sizes come from the base
 * class's blocking width and height lookups, and any surplus length in the target region is split
 * by the alignment fraction before drawing starts.
 */
package rus.sketchpad.gui.mathml.views.decorators;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

public class IteratedRasterDecorator extends AbstractRasterDecorator {
  /**
   * Number of copies of the middle image between the two ends; with 0 the ends touch.
   */
  private int lengthenerCount;

  private IteratedRasterDecorator(Map decorationImages, int decorationOrientation, float decorationAlignment,
      int pLengthenerCount) {
    super(decorationImages, decorationOrientation, decorationAlignment);

    this.decorationOrientation = decorationOrientation;
    lengthenerCount = pLengthenerCount;
  }

  /**
   * Follows the "create" plus class-name convention, so the factory can reach it by name.
   */
  public static IteratedRasterDecorator createIteratedRasterDecorator(int pOrientation, float pAlignment,
      Image pLeftTopCorner, Image pLengthener, Image pRightBottomCorner, int pLengthenerCount) {
    // These keys are the names that every size and draw method uses to look up images. Passing the
    // map to the base constructor blocks until all three images are loaded.
    Map decorationImages = new HashMap(3);
    decorationImages.put("LT-corner-decoration-image", pLeftTopCorner);
    decorationImages.put("RB-corner-decoration-image", pRightBottomCorner);
    decorationImages.put("lengthener-decoration-image", pLengthener);

    return new IteratedRasterDecorator(decorationImages, pOrientation, pAlignment,
        pLengthenerCount);
  }

  /**
   * @see rus.sketchpad.gui.mathml.views.decorators.Decorator#getDecorationWidth(java.awt.Graphics, float, float)
   */
  public float getDecorationWidth(Graphics g, float maxAvailableWidth, float maxAvailableHeight) {
    // A top or bottom decoration lays its parts side by side, so its width is their sum; a left or
    // right one stacks them across this axis, so the widest part decides.
    float ltWidth = getDecorationImageWidth("LT-corner-decoration-image");
    float middleWidth = getDecorationImageWidth("lengthener-decoration-image");
    float rbWidth = getDecorationImageWidth("RB-corner-decoration-image");

    if (TOP_DECORATION == decorationOrientation || BOTTOM_DECORATION == decorationOrientation)
      return ltWidth + lengthenerCount * middleWidth + rbWidth;

    // Across the axis the result is the largest of the three widths; for example, widths 4, 6 and
    // 5 give 6.
    return (ltWidth > middleWidth) && (ltWidth > rbWidth) ? ltWidth : (middleWidth > rbWidth ? middleWidth : rbWidth);
  }

  /**
   * @see rus.sketchpad.gui.mathml.views.decorators.Decorator#getDecorationHeight(java.awt.Graphics, float, float)
   */
  public float getDecorationHeight(Graphics g, float maxAvailableWidth, float maxAvailableHeight) {
    float ltHeight = getDecorationImageHeight("LT-corner-decoration-image");
    float middleHeight = getDecorationImageHeight("lengthener-decoration-image");
    float rbHeight = getDecorationImageHeight("RB-corner-decoration-image");

    // A left or right decoration stacks its parts, so its height is their sum.
    if (TOP_DECORATION != decorationOrientation && BOTTOM_DECORATION != decorationOrientation)
      return ltHeight + lengthenerCount * middleHeight + rbHeight;

    // Top and bottom decorations are as tall as their tallest part.
    return (ltHeight > middleHeight) && (ltHeight > rbHeight) ? ltHeight : (middleHeight > rbHeight ? middleHeight
        : rbHeight);
  }

  /**
   * @see rus.sketchpad.gui.mathml.views.decorators.Decorator#drawDecoration(java.awt.Graphics, java.awt.Rectangle)
   */
  public void drawDecoration(Graphics g, Rectangle decorationBounds) {
    // Only top and bottom run horizontally; left, right and any other value are drawn vertically.
    if (TOP_DECORATION == decorationOrientation || BOTTOM_DECORATION == decorationOrientation)
      drawHorizontalDecoration(g, decorationBounds);
    else drawVerticalDecoration(g, decorationBounds);
  }

  protected void drawHorizontalDecoration(Graphics g, Rectangle targetDecorationRegion) {
    int ltWidth = getDecorationImageWidth("LT-corner-decoration-image");
    int middleWidth = getDecorationImageWidth("lengthener-decoration-image");
    int rbWidth = getDecorationImageWidth("RB-corner-decoration-image");

    int decorationWidth = ltWidth + lengthenerCount * middleWidth + rbWidth;

    int x = targetDecorationRegion.x;
    int y = targetDecorationRegion.y;

    // Surplus width is split by the alignment. Widths 4, 3×5 and 4 total 23, so in a 33-wide
    // region with alignment 0.5 the start moves 5 to the right. The compound assignment truncates
    // the float product to int. When the region is no wider than the decoration, no shift is made.
    if (decorationWidth < targetDecorationRegion.width) x += decorationAlignment
        * (targetDecorationRegion.width - decorationWidth);

    // Render LT corner
    drawDecorationImage("LT-corner-decoration-image", g, x, y);
    // Each part starts where the previous one ends, so all parts share the region's top edge and
    // abut without gaps.
    x += ltWidth;

    // Render middle content
    for (int i = 0; i < lengthenerCount; i++) {
      drawDecorationImage("lengthener-decoration-image", g, x, y);
      x += middleWidth;
    }

    // Finally, render RB corner
    drawDecorationImage("RB-corner-decoration-image", g, x, y);
  }

  protected void drawVerticalDecoration(Graphics g, Rectangle targetDecorationRegion) {
    int ltHeight = getDecorationImageHeight("LT-corner-decoration-image");
    int middleHeight = getDecorationImageHeight("lengthener-decoration-image");
    int rbHeight = getDecorationImageHeight("RB-corner-decoration-image");

    int decorationHeight = ltHeight + lengthenerCount * middleHeight + rbHeight;

    int x = targetDecorationRegion.x;
    int y = targetDecorationRegion.y;

    // The same split is applied along the height: alignment 0 keeps the parts at the top, and
    // alignment 1 pushes them to the bottom.
    if (decorationHeight < targetDecorationRegion.height) y += decorationAlignment
        * (targetDecorationRegion.height - decorationHeight);

    // Render LT corner
    drawDecorationImage("LT-corner-decoration-image", g, x, y);
    y += ltHeight;

    // Render middle content
    for (int i = 0; i < lengthenerCount; i++) {
      drawDecorationImage("lengthener-decoration-image", g, x, y);
      y += middleHeight;
    }

    // Finally, render RB corner
    drawDecorationImage("RB-corner-decoration-image", g, x, y);
  }
}
