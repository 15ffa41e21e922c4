/*
 * Puts an HTML view and a raw TeX view behind one text component and routes each query by the mode
 * of the last text set. TEX text goes to the raw view and every other mode to the HTML view. Most
 * setters (colors, font, margin, border, opacity, resolver, formatter, context) go to both views,
 * so switching mode keeps the look and the resolving setup. Base URL and size are forwarded to
 * both but not stored. Before any text is set, the component, size and sizeable queries return
 * null.
 */
package app.colors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.border.Border;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;
import richtext.TextComponent;
import rus.sketchpad.model.impl.decorative.components.SizeProvider;
import rus.sketchpad.view.TextMode;

public class SwitchingTextView implements TextComponent {
    private static final Log log = LogFactory.getLog(SwitchingTextView.class);

    private final HtmlView htmlView = new HtmlView();
    private final RawTextView texView = new RawTextView();

    /**
     * Last text passed to setText; its mode chooses the view for every query. Null until the first
     * setText.
     */
    private RichText text;

    /**
     * The getters answer from these fields, not from the views.
     */
    private Color foreground;
    private Color background;
    private Font font;
    private boolean opaque;
    private Insets margin;
    private Border border;
    private NamesResolver resolver;
    private ObjectFormatter formatter;
    private Object context;

    public JComponent getComponent() {
        if (text == null)
            return null;
        if (text.getMode() == TextMode.TEX)
            return texView.getComponent();
        else
            return htmlView.getComponent();
    }

    public void setForeground(final Color color) {
        htmlView.setForeground(color);
        texView.setForeground(color);
        foreground = color;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setBackground(final Color color) {
        htmlView.setBackground(color);
        texView.setBackground(color);
        background = color;
    }

    public Color getBackground() {
        return background;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(final Font font) {
        htmlView.setFont(font);
        texView.setFont(font);
        this.font = font;
    }

    public void setMargin(final Insets margin) {
        htmlView.setMargin(margin);
        texView.setMargin(margin);
        this.margin = margin;
    }

    public Insets getMargin() {
        return margin;
    }

    public void setNamesResolver(final NamesResolver resolver) {
        htmlView.setNamesResolver(resolver);
        texView.setNamesResolver(resolver);
        this.resolver = resolver;
    }

    public void setObjectFormatter(final ObjectFormatter formatter) {
        htmlView.setObjectFormatter(formatter);
        texView.setObjectFormatter(formatter);
        this.formatter = formatter;
    }

    public void setContext(final Object context) {
        htmlView.setContext(context);
        texView.setContext(context);
        this.context = context;
    }

    /**
     * Only the view for the text's mode gets the text; the other keeps its earlier content but is
     * no longer consulted.
     */
    public void setText(final RichText text) {
        if (text.getMode() == TextMode.TEX)
            texView.setText(text);
        else
            htmlView.setText(text);
        this.text = text;
    }

    /**
     * Not stored; the HTML view applies it only to the document it currently holds.
     */
    public void setBaseURL(final URL baseURL) {
        htmlView.setBaseURL(baseURL);
        texView.setBaseURL(baseURL);
    }

    public void setBorder(final Border border) {
        htmlView.setBorder(border);
        texView.setBorder(border);
        this.border = border;
    }

    public Border getBorder() {
        return border;
    }

    public boolean isOpaque() {
        return opaque;
    }

    public void setOpaque(final boolean opaque) {
        htmlView.setOpaque(opaque);
        texView.setOpaque(opaque);
        this.opaque = opaque;
    }

    /**
     * Null until text is set.
     */
    public Dimension getPreferredSize() {
        if (text == null)
            return null;
        if (text.getMode() == TextMode.TEX)
            return texView.getPreferredSize();
        else
            return htmlView.getPreferredSize();
    }

    /**
     * For TEX the width is passed on; for other modes the HTML view's plain preferred size is
     * returned, since it ignores width anyway.
     */
    public Dimension getPreferredSize(int width) {
        if (null == text) {
            return null;
        } else if (TextMode.TEX == text.getMode()) {
            return texView.getPreferredSize(width);
        } else {
            return htmlView.getPreferredSize();
        }
    }

    public void setSize(final Dimension size) {
        htmlView.setSize(size);
        texView.setSize(size);
    }

    public SizeProvider getSizeable() {
        if (text == null)
            return null;
        if (text.getMode() == TextMode.TEX)
            return texView.getSizeable();
        else
            return htmlView.getSizeable();
    }

    /**
     * With no text yet the alignment is 1.0.
     */
    public float getVerticalAlignment() {
        if (text == null)
            return 1.0F;
        if (text.getMode() == TextMode.TEX)
            return texView.getVerticalAlignment();
        else
            return htmlView.getVerticalAlignment();
    }

}
