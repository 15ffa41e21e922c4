package app.view;

import java.awt.Font;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.html.InlineView;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.components.FontsUtils;

/**
 * Вью, использующий {@link FontsUtils#findAppropriateFont} для выбора шрифта,
 * если подходящего для отображения текста нет в текущей гарнитуре.
 */
public class FontFallbackView extends InlineView {

  private static final Log log = LogFactory.getLog(FontFallbackView.class);

  /**
   * Null unless the last attribute refresh found a font that differs from the inherited one;
   * getFont then returns it in place of the inherited font.
   */
  private transient Font substituteFont = null;
  private final transient Segment textSegment = new Segment();

  public FontFallbackView(Element el) {
    super(el);
  }

  protected void setPropertiesFromAttributes() {
    super.setPropertiesFromAttributes();
    getAttributes();
    try {
      // Fills the shared segment with this view's text; if the offsets are bad the error is logged
      // and the segment keeps whatever it held before.
      getDocument().getText(getStartOffset(), getEndOffset() - getStartOffset(), textSegment);
    } catch (BadLocationException e) {
      log.error(e);
    }
    // Cleared first so a substitute picked for older text does not outlive a refresh that no
    // longer needs it.
    substituteFont = null;
    Font baseFont = super.getFont();
    int startOffset = textSegment.getBeginIndex();
    int endOffset = textSegment.getEndIndex();
    Font font = FontsUtils.findAppropriateFont(textSegment, startOffset, endOffset, baseFont);
    // Returning the base font itself means the current face can show the text, so nothing is
    // replaced; null means no face was found and the inherited font stays.
    if (font != baseFont) {
      if (font != null) {
        substituteFont = font;
        log.info("font substituted:" + substituteFont);
      } else {
        log.info("appropriate font not found:'" + textSegment + "' -> default used (" + baseFont + ")");
      }
    }
  }

  /**
   * Returns the substitute font if one was found for the text, otherwise the inherited font.
   *
   * @return the font
   */
  public Font getFont() {
    if (substituteFont != null) {
      return substituteFont;
    }
    return super.getFont();
  }

  /**
   * Returns BadBreakWeight when the document property "no-break" is "true",
   * otherwise delegates to the inherited implementation.
   *
   * @param axis      may be either {@link javax.swing.text.View#X_AXIS} or {@link javax.swing.text.View#Y_AXIS}
   * @param pos       the potential location of the start of the broken view
   * @param len       specifies the relative length from <em>pos</em> where a potential
   *                  break is desired
   * @return the weight
   */

  public int getBreakWeight(int axis, float pos, float len) {
    // The formula editor sets this property on its own document so embedded formula text is laid
    // out on one line.
    if ("true".equals(getDocument().getProperty("no-break"))) {
      return BadBreakWeight;
    }
    return super.getBreakWeight(axis, pos, len);
  }
}
