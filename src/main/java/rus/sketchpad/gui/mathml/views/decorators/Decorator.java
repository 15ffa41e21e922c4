package rus.sketchpad.gui.mathml.views.decorators;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Decorates views.
 * 
 */
public interface Decorator {

  /**
   * These values are also the left and bottom orientations of AbstractRasterDecorator.
   */
  public static final int VERTICAL_DECORATION = 0;

  public static final int HORIZONTAL_DECORATION = 1;

  /**
   * Returns the width of the decoration for the available space.
   */
  public float getDecorationWidth(Graphics g, float maxAvailableWidth, float maxAvailableHeight);

  /**
   * Returns the height of the decoration for the available space.
   */
  public float getDecorationHeight(Graphics g, float maxAvailableWidth, float maxAvailableHeight);

  public float getDecorationAlignment(Graphics g);

  /**
   * decorationBounds is the region sized from the width and height reported above.
   */
  public void drawDecoration(Graphics g, Rectangle decorationBounds);

}
