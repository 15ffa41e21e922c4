/*
 * Text view for an identifier element that can show resolved text in place of the document's own
 * characters. The identifier comes from the element's id attribute. The resolver is read from a
 * document property once, at construction, so that property must be set before views are built.
 * With no resolver the view behaves exactly like LabelView. Painting follows LabelView's order of
 * background, layered highlights, then glyphs, and uses the selected-text color only when one
 * selection covers the whole view.
 */
package rus.sketchpad.helpers.expressions.editorkit;

import sun.swing.SwingUtilities2;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LabelView;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Segment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IdentifierView extends LabelView {
    private static final Log log = LogFactory.getLog(IdentifierView.class);

    /**
     * Document property key under which the resolver is looked up.
     */
    public static final String NAMES_RESOLVER_KEY = "NAMES_RESOLVER";
    private INamesResolver namesResolver;
    private final String id;

    public IdentifierView(Element elem) {
        super(elem);
        AttributeSet attr = elem.getAttributes();
        id = (String) attr.getAttribute("id");
        namesResolver = (INamesResolver) getDocument().getProperty(NAMES_RESOLVER_KEY);
    }

    /**
     * For a reference, the returned segment holds the full resolved text whatever p0 and p1 are.
     * Any failure from the resolver is wrapped in a RuntimeException.
     */
    public Segment getText(int p0, int p1) {
        getDocument();
        if (namesResolver == null) {
            return super.getText(p0, p1);
        }
        try {
            if (namesResolver.isReference(id)) {
                String resolvedText = namesResolver.resolve(id);
                char[] txt = resolvedText.toCharArray();
                return new Segment(txt, 0, txt.length);
            } else {
                return super.getText(p0, p1);
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public void paint(Graphics g, Shape shape) {
        if (namesResolver == null) {
            super.paint(g, shape);
            return;
        }
        boolean selected = false;

        checkPainter();
        Container host = getContainer();
        int p0 = getStartOffset();
        int p1 = getEndOffset();
        // A non-rectangular allocation is reduced to its bounding box for the background fill.
        Rectangle r = (shape instanceof Rectangle) ? (Rectangle)shape : shape.getBounds();

        Color bg = getBackground();
        Color fg = getForeground();

        if (host instanceof JTextComponent) {
            JTextComponent c = (JTextComponent) host;
            if (! c.isEnabled()) {
                // A disabled host paints its text in the host's disabled color instead of the
                // view's foreground.
                fg = c.getDisabledTextColor();
            }
        }

        if (bg != null) {
            g.setColor(bg);
            g.fillRect(r.x, r.y, r.width, r.height);
        }

        if (host instanceof JTextComponent) {
            JTextComponent tc = (JTextComponent) host;
            Highlighter h = tc.getHighlighter();
            if (h instanceof LayeredHighlighter) {
                ((LayeredHighlighter)h).paintLayeredHighlights(g, p0, p1, shape,
                        tc, this);
            }

            Color selectedColor = tc.getSelectedTextColor();
            // The highlights are checked only when the selection color differs from the
            // foreground, since otherwise both paths would draw the same thing.
            if(tc.getHighlighter() != null && selectedColor != null && !selectedColor.equals(fg)) {
                Highlighter.Highlight [] highlights = tc.getHighlighter().
                getHighlights();
                if(highlights.length != 0) {
                    // Use the selection color only if one selection covers the whole view
                    for(Highlighter.Highlight highlight : highlights) {
                        int hlStart = highlight.getStartOffset();
                        int hlEnd = highlight.getEndOffset();
                        // The containment test implies the overlap test. For a view spanning 5 to
                        // 9, a highlight from 3 to 12 uses the selected color but one from 6 to 12
                        // does not. Only highlights that SwingUtilities2 accepts as using the
                        // selected text color qualify.
                        if(hlStart <= p1 && hlEnd >= p0 && SwingUtilities2.useSelectedTextColor
                                (highlight, tc) && hlStart <= p0 && hlEnd >= p1) {
                            paintTextUsingColor(g, shape, selectedColor, p0, p1);
                            selected = true;
                            break;
                        }
                    }
                }
            }
        }
        // With no covering selection, the glyphs are drawn once in the normal or disabled color.
        if (!selected) {
            paintTextUsingColor(g, shape, fg, p0, p1);
        }
    }

    /**
     * Sets the color, then delegates to the glyph painter, which checkPainter in paint has already
     * made available.
     */
    final void paintTextUsingColor(Graphics g, Shape shape, Color c,
                                          int p0, int p1) {
        g.setColor(c);
        getGlyphPainter().paint(this, g, shape, p0, p1);
    }

}
