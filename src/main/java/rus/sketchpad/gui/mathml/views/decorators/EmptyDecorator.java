package rus.sketchpad.gui.mathml.views.decorators;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Performs no decoration. It is used when there is no need for specific
 * decorator. This way the actual decorator does not have to take care for
 * possible <code>null</code> values.
 */
public class EmptyDecorator implements Decorator {
  /**
   * Stateless, so a single shared instance serves every symbol.
   */
  private static final EmptyDecorator INSTANCE = new EmptyDecorator();

  private EmptyDecorator() {
  }

  /**
   * Named per the factory's "create" plus class-name convention.
   */
  public static EmptyDecorator createEmptyDecorator() {
    return INSTANCE;
  }

  public float getDecorationWidth(Graphics g, float maxAvailableWidth, float maxAvailableHeight) {
    return 0f;
  }

  public float getDecorationHeight(Graphics g, float maxAvailableWidth, float maxAvailableHeight) {
    return 0f;
  }

  public float getDecorationAlignment(Graphics g) {
    // FIXME: What should be the alignment of this box in case
    // there is more space
    // available that needed?
    return 0f;
  }

  public void drawDecoration(Graphics g, Rectangle decorationBounds) {
  }

}
