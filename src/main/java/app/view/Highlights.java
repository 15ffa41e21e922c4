/*
 * Holds shared translucent highlight colors: green at half alpha, red and blue at 0.2 alpha. It
 * also holds static helpers that views call with a Graphics and a shape; fillRedShape forwards to
 * fillShape with the red color.
 */
package app.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.View;

public class Highlights {
  public static final Color greenHighlight = new Color(0.0f, 1.0f, 0.0f, 0.5f);
  public static final Color redHighlight = new Color(1.0f, 0.0f, 0.0f, 0.2f);
  public static final Color blueHighlight = new Color(0.0f, 0.0f, 1.0f, 0.2f);

  public static void fillShape(Graphics g, Shape shape, Color color) {
  }

  public static void fillRedShape(Graphics g, Shape shape) {
    fillShape(g, shape, redHighlight);
  }

  public static void drawShape(Graphics g, Shape shape) {
  }

  public static void paintViewBounds(Graphics g, Rectangle bounds, View view) {
  }
}
