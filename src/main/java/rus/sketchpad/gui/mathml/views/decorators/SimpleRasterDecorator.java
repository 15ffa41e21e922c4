/*
 * Draws a single raster image with a fixed reported width and height, whatever space is offered.
 * When drawing, it pins the image to one edge of the bounds according to the orientation. The base
 * class loads the image before construction finishes and supplies its pixel size for placement.
 */
package rus.sketchpad.gui.mathml.views.decorators;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.Map;

import rus.sketchpad.gui.mathml.views.DebugUtils;

public class SimpleRasterDecorator extends AbstractRasterDecorator {
  /**
   * Fixed size taken from the configuration, independent of the available space.
   */
  private final float width;

  private final float height;

  private SimpleRasterDecorator(Map decorationImages, int decorationOrientation, float decorationAlignment,
      float pWidth, float pHeight) {
    super(decorationImages, decorationOrientation, decorationAlignment);

    width = pWidth;
    height = pHeight;
  }

  public static SimpleRasterDecorator createSimpleRasterDecorator(Image decorationImage, int decorationOrientation,
      float decorationAlignment, float pWidth, float pHeight) {
    Map decorationImages = Collections.singletonMap("simple-decoration-image", decorationImage);

    return new SimpleRasterDecorator(decorationImages, decorationOrientation,
        decorationAlignment, pWidth, pHeight);
  }

  /**
   * @see rus.sketchpad.gui.mathml.views.decorators.Decorator#getDecorationWidth(java.awt.Graphics, float, float)
   */
  public float getDecorationWidth(Graphics g, float maxAvailableWidth, float maxAvailableHeight) {
    return width;
  }

  /**
   * @see rus.sketchpad.gui.mathml.views.decorators.Decorator#getDecorationHeight(java.awt.Graphics, float, float)
   */
  public float getDecorationHeight(Graphics g, float maxAvailableWidth, float maxAvailableHeight) {
    return height;
  }

  /**
   * @see rus.sketchpad.gui.mathml.views.decorators.Decorator#drawDecoration(java.awt.Graphics, java.awt.Rectangle)
   */
  public void drawDecoration(Graphics g, Rectangle decorationBounds) {
    int x;
    int y;

    // The image is pinned to the edge named by the orientation: the right edge for right, the
    // bottom edge for bottom and any other value, the top-left corner for top and vertical. For
    // example, bounds at x 10 with width 20 and a 6-wide image give x 24, so the image ends at 30.
    if (AbstractRasterDecorator.RIGHT_DECORATION == decorationOrientation) {
      x = decorationBounds.x + decorationBounds.width
          - getDecorationImageWidth("simple-decoration-image");
      y = decorationBounds.y;
    }
    else if (AbstractRasterDecorator.TOP_DECORATION == decorationOrientation) {
      x = decorationBounds.x;
      y = decorationBounds.y;
    }
    else if (Decorator.VERTICAL_DECORATION == decorationOrientation) {
      x = decorationBounds.x;
      y = decorationBounds.y;
    }
    else {
      x = decorationBounds.x;
      y = decorationBounds.y + decorationBounds.height
          - getDecorationImageHeight("simple-decoration-image");
    }

    // Called before the image is drawn, so the image is painted on top of whatever it draws.
    DebugUtils.drawBounds(g, decorationBounds, Color.CYAN);
    drawDecorationImage("simple-decoration-image", g, x, y);
  }
}
