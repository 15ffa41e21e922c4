/*
 * Draws one font glyph, picked by glyph code, scaled so that the unit decorative font's line
 * height matches the height of the bounds. Width is derived from height through the aspect ratio.
 * Only vertical decorations are drawn. The baseline comes from the unit font's letter alignment,
 * while the alignment field only shifts the glyph horizontally.
 */
package rus.sketchpad.gui.mathml.views.decorators;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.font.GlyphVector;

import rus.sketchpad.gui.mathml.MathMLUtils;
import rus.sketchpad.gui.mathml.views.DecoratedBoxView;

public class SimpleFontDecorator implements Decorator {
  /**
   * Glyph index in the font, drawn through a GlyphVector rather than as a character.
   */
  final int glyphCode;

  final int orientation;

  /**
   * Width divided by height. A vertical decoration's width is height × ratio and a horizontal
   * one's height is width ÷ ratio; for example, ratio 0.5 with height 20 gives width 10.
   */
  final float aspectRatio;

  /**
   * Fraction of the bounds' width added to x where the glyph is drawn.
   */
  final float alignment;

  private SimpleFontDecorator(int orientation, int glyphCode, float aspectRatio, float alignment) {
    assert (Decorator.VERTICAL_DECORATION == orientation || Decorator.HORIZONTAL_DECORATION == orientation) : "Invalid value specified for the orientation of the decorator.";

    this.glyphCode = glyphCode;
    this.orientation = orientation;
    this.aspectRatio = aspectRatio;
    this.alignment = alignment;
  }

  public static SimpleFontDecorator createSimpleFontDecorator(int orientation, int glyphCode, float aspectRatio,
      float alignment) {
    return new SimpleFontDecorator(orientation, glyphCode, aspectRatio, alignment);
  }

  public float getDecorationWidth(Graphics g, float maxAvailableWidth, float maxAvailableHeight) {
    if (orientation == VERTICAL_DECORATION) return maxAvailableHeight * aspectRatio;

    return maxAvailableWidth;
  }

  public float getDecorationHeight(Graphics g, float maxAvailableWidth, float maxAvailableHeight) {
    if (orientation == VERTICAL_DECORATION) return maxAvailableHeight;

    return maxAvailableWidth / aspectRatio;
  }

  public float getDecorationAlignment(Graphics g) {
    // The baseline fraction comes from the unit decorative font's letter alignment, not from the
    // alignment field.
    return MathMLUtils.getLettersAlignment(g, DecoratedBoxView.UNIT_DECORATIVE_FONT);
  }

  public void drawDecoration(Graphics g, Rectangle decorationBounds) {
    FontAndMetricsPair fontAndMetrics = getFontForSize(g, decorationBounds.width, decorationBounds.height);

    if (orientation == VERTICAL_DECORATION) {
      // Baseline of the glyph within the decoration bounds.
      float yBaseline = decorationBounds.y
          + getDecorationAlignment(g)
          * decorationBounds.height;

      Graphics2D g2 = (Graphics2D) g;
      Stroke oldStroke = g2.getStroke();

      // The glyph vector is built from the scaled font, so the glyph's size follows the height of
      // the bounds.
      GlyphVector gv = fontAndMetrics.getFont().createGlyphVector(g2.getFontRenderContext(), new int[] { glyphCode });
      g2.setFont(fontAndMetrics.getFont());
      g2.drawGlyphVector(gv, decorationBounds.x + decorationBounds.width * this.alignment, yBaseline);

      g2.setStroke(oldStroke);
    }
  }

  private FontAndMetricsPair getFontForSize(Graphics g, float width, float height) {
    if (orientation == HORIZONTAL_DECORATION) throw new UnsupportedOperationException(
        "Horizontal decorations not yet supported!");

    Font font = DecoratedBoxView.UNIT_DECORATIVE_FONT;
    Font fontScaledToFitSize;
    float fontScale;
    {
      // Scale the font so that the line height of the unit font
      // fits the requested height.
      FontMetrics metrics = g.getFontMetrics(font);

      // For example, unit size 10 with a line height of 12 and 24-high bounds gives scale 2 and a
      // derived size of 20.
      float symbolHeight = metrics.getLineMetrics("(", g).getHeight();

      fontScale = height / symbolHeight;
      fontScaledToFitSize = font.deriveFont(font.getSize() * fontScale);
    }

    return new FontAndMetricsPair(fontScaledToFitSize, g.getFontMetrics(fontScaledToFitSize));
  }

  static class FontAndMetricsPair {
    final Font font;

    final FontMetrics metrics;

    FontAndMetricsPair(Font font, FontMetrics metrics) {
      this.font = font;
      this.metrics = metrics;
    }

    Font getFont() {
      return font;
    }

    FontMetrics getMetrics() {
      return metrics;
    }
  }
}
