/*
 * Measures text and glyph geometry in one shared FontRenderContext. That context is built once in
 * the static initializer from a 1x1 image compatible with the default screen, with antialiasing on
 * and fractional metrics off. Because it needs a screen device, the class cannot initialize in a
 * headless environment. Glyph measurements return [up, down] pairs relative to the baseline. Font
 * height/depth and midline results are cached per Font and never evicted. matchFontSize bisects
 * over sizes of a second font until its ink height matches a reference font.
 */
package rus.sketchpad.gui.components;

import gnu.trove.THashMap;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

public class FontMetricsUtil {
  /**
   * Keyed by Font; values are float[2] arrays here and Float values in fontMidlines.
   */
  private static final Map fontHeightAndDepths = new THashMap();
  private static final Map fontMidlines = new THashMap();

  // measurements are taken with antialiasing turned on
  private static final FontRenderContext measurementsContext;

  static {
    BufferedImage temp = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(1, 1);
    Graphics2D g = (Graphics2D) temp.getGraphics();
    g.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(
        RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHint(
        RenderingHints.KEY_FRACTIONALMETRICS,
        RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    try {
      // The context is read before dispose in the finally block, so the rendering hints set above
      // are captured in it.
      measurementsContext = g.getFontRenderContext();
    } finally {
      g.dispose();
      temp.flush();
    }
  }

  /**
   * Lets a caller build an arbitrary GlyphVector inside the shared measurement context.
   */
  public interface GlyphCreator {
    GlyphVector create(FontRenderContext context);
  }

  private FontMetricsUtil() {
  }

  /**
   * Derived from the line metrics of "(": height minus descent gives the part above the baseline.
   * For example, height 14 and descent 3 give {11, 3}. The cached array instance is returned on
   * every later call, so callers must not modify it.
   */
  public static float[] getFontHeightAndDepth(final Font font) {
    float[] result = (float[]) fontHeightAndDepths.get(font);
    if (null == result) {
      LineMetrics lm = font.getLineMetrics("(", measurementsContext);
      float height = lm.getHeight();
      float depth = lm.getDescent();
      result = new float[]{height - depth, depth};
      fontHeightAndDepths.put(font, result);
    }
    return result;
  }

  public static float[] getGlyphHeightAndDepth(GlyphCreator creator) {
    return getGlyphHeightAndDepth(creator.create(measurementsContext));
  }

  /**
   * Outline bounds have negative y above the baseline. For example, y = -7.3 and height 9.5 give
   * up = ceil(7.3) = 8 and down = floor(2.2) = 2.
   */
  public static float[] getGlyphHeightAndDepth(GlyphVector vector) {
    Rectangle2D rect = vector.getOutline().getBounds2D();
    return new float[] {
        (float) Math.ceil(-rect.getY()), // up
        (float) Math.floor(rect.getY() + rect.getHeight()) // down
    };
  }

  public static float getGlyphsWidth(final String text, final Font font) {
    GlyphVector vector = font.createGlyphVector(measurementsContext, text);
    // Logical bounds follow glyph advances, so trailing space counts, unlike the ink outline.
    return (float) vector.getLogicalBounds().getWidth();
  }

  public static float getLeadingOffset(final String text, final Font font) {
    GlyphVector vector = font.createGlyphVector(measurementsContext, text);
    // A negative outline x means the ink starts left of the origin; that overhang is returned,
    // otherwise 0.
    return Math.max(0, -(float) vector.getOutline().getBounds2D().getX());   
  }

  /**
   * The midline comes from the outline of the Unicode minus sign. For example, y = -5.2 and height
   * 0.8 give up 6 and down floor(-4.4) = -5, so the result is (6 - (-5)) / 2 = 5.5.
   */
  public static float midLine(final Font font) {
    Float result = (Float) fontMidlines.get(font);
    if (null == result) {
      float[] heightAndDepth = FontMetricsUtil.getGlyphHeightAndDepth(new FontMetricsUtil.GlyphCreator() {
        public GlyphVector create(FontRenderContext context) {
          return font.createGlyphVector(context, "\u2212");
        }
      });
      result = (heightAndDepth[0] - heightAndDepth[1]) / 2;
      fontMidlines.put(font, result);
    }
    return result;
  }
  // thickness of minus sign in a given font
  public static float minusThickness(final Font font) {
    // Unlike midLine, this result is recomputed on each call.
    return (float) font.createGlyphVector(measurementsContext, "\u2212").getOutline().getBounds2D().getHeight();
  }

  public static float nullskipForFont(Font font) {
    // A null font yields 0 rather than a width.
    return null != font ? FontMetricsUtil.getGlyphsWidth("'", font) : 0;
  }

  /**
   * Bisects 16 times over sizes of planeFont, comparing the ink height of "a" against the same
   * glyph in fontName at digitalHeight. For example, digitalHeight 12 searches 0..48 with a first
   * probe of 24. The final interval is 48/65536 wide, and its midpoint is rounded up.
   */
  public static int matchFontSize(String fontName, int digitalHeight, Font planeFont) {
    final GlyphVector pattern =
        new Font(fontName, Font.PLAIN, digitalHeight).createGlyphVector(
            measurementsContext, "a");
    float[] patternHeightAndDepth = getGlyphHeightAndDepth(pattern);

    final float patternLength = patternHeightAndDepth[0] + patternHeightAndDepth[1];
    final float minTeXSize = 0;
    final float maxTeXSize = 4 * digitalHeight;
    float lowerBound = minTeXSize, upperBound = maxTeXSize;
    for (int i = 0; i < 16; ++i) {
      float next = (lowerBound + upperBound) / 2;
      GlyphVector candidate = planeFont.deriveFont(Font.PLAIN, next).
          createGlyphVector(measurementsContext, "a");

      float[] candidateHeightAndDepth = getGlyphHeightAndDepth(candidate);

      // When the candidate is taller than the reference, the upper half is discarded; otherwise
      // the lower half is.
      if (candidateHeightAndDepth[0] + candidateHeightAndDepth[1] > patternLength) {
        upperBound = next;
      } else {
        lowerBound = next;
      }
    }
    return (int) Math.ceil((lowerBound + upperBound) / 2);
  }
}
