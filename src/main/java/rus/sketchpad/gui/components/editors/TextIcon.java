/*
 * Icon that paints a short string inside a fixed width and height by rendering it as a text block.
 * The constructor picks a font able to show the string, falling back to the given one, and formats
 * the block with that font, the colour and a transparent background. paintIcon lays the block out
 * against one shared render context, then paints it centred horizontally with its vertical place
 * set by alignY.
 */
package rus.sketchpad.gui.components.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.Icon;

import tex.tree.AbstractTextBlock;
import tex.tree.Element2;
import tex.tree.View2;
import rus.sketchpad.gui.components.FontsUtils;
import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.SimpleRenderTarget;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.SimpleFormat;

public final class TextIcon implements Icon {
  private final AbstractTextBlock box;
  private final int width;
  private final int height;
  /**
   * Fraction of the icon height left below the text's bottom edge; with 0.35 and height 20 the
   * bottom sits at y + 13.
   */
  private float alignY = 0.35f;
  /**
   * One render context, built once from a default SimpleFormat, serves every icon for layout.
   */
  private final static RenderTarget __emptyCtx;

  static {
    final SimpleFormat format = new SimpleFormat();
    __emptyCtx = new SimpleRenderTarget(format);
  }

  public TextIcon(char c, Font f, int width, int height) {
    this(String.valueOf(c), f, Color.BLACK, width, height);
  }

  public TextIcon(String str, Font f, int width, int height) {
    this(str, f, Color.BLACK, width, height);
  }

  public TextIcon(String str, Font defaultFont, Color color, int width, int height) {

    this.width = width;
    this.height = height;

    Font font = FontsUtils.findAppropriateFont(str, defaultFont);
    // A null lookup result means no better font was found, so the caller's font is kept.
    if (null == font) {
      font = defaultFont;
    }

    this.box = new TextBlock(str);
    this.box.getFormat().copyValuesFrom(FontFormat.createDefault());
    this.box.getFormat().setParametersFromFont(font);
    this.box.getFormat().setForegroundColour(color);
    // Background opacity 0 lets whatever lies behind the icon show around the text.
    this.box.getFormat().setBGOpacity(0.0);
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    final Graphics2D g2d = (Graphics2D) g;
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    final View2 view = box.getView(__emptyCtx);

    Element2.Metrics m = view.getMetrics();
    final int boxWidth = (int) m.width;
    final int boxHeight = (int) m.height;
    final int topY = (int) (m.height + m.ascent);

    // Example: icon 40 by 20, box 12 wide and 10 high, x = y = 0: actualY is 13, actualX is (40 -
    // 12) / 2 = 14, and the paint rectangle starts at (14, 3) with height + ascent as its height.
    final int actualY = y + (int) (height * (1 - alignY));
    final int actualX = x + (width - boxWidth) / 2;
    final Rectangle rect = new Rectangle(actualX, actualY - boxHeight, boxWidth, topY);

    view.paint(g2d, rect);
  }

  public int getIconWidth() {
    return width;
  }

  public int getIconHeight() {
    return height;
  }
}
