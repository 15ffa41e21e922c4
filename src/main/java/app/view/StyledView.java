package app.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.mathml.MathBoxView;

/**
 * Box view whose font and colours come from the HTML style sheet; they are cached until the parent
 * or the attributes change.
 */
@Deprecated
public class StyledView extends MathBoxView {
    private static final Log log = LogFactory.getLog(StyledView.class);
    /**
     * The styles and other attributes needed to render.
     */
    private AttributeSet attributes;
    private Font font;
    private Color foreground;
    private Color background;


    /**
     * Constructs a new view for the given element along the given axis.
     */
    public StyledView(Element element, int axis) {
        super(element, axis);
    }

    /**
     * Fetches the background color to use to render the component.
     *
     * @return the background color
     */
    public Color getBackground() {
        sync();
        return background;
    }

    /**
     * Fetches the foreground color to use to render the component.
     *
     * @return the foreground color
     */
    public Color getForeground() {
        sync();
        return foreground;
    }

    /**
     * Fetches the font to use to render the component.
     *
     * @return the font
     */
    public Font getFont() {
        sync();
        return font;
    }

    /*
     * Synchronizes the view's cached values with the model.
     */
    final void sync() {
        // Loads styles only when attributes is null, so resetting that field is the way to force a
        // reload.
        loadStyles();
    }

    /**
     * Loads the styles from the AttributeSet.
     */
    protected void loadStyles() {
        if (attributes == null) {
            // Assumes the document is an HTMLDocument; any other document type fails with a
            // ClassCastException.
            attributes = getStyleSheet().getViewAttributes(this);
            if (attributes != null) {
                HTMLDocument doc = (HTMLDocument) getDocument();
                font = doc.getFont(attributes);

                foreground = doc.getForeground(attributes);
                if (foreground == null) {
                    foreground = getContainer().getForeground();
                }

                // The background stays null unless it is set explicitly, so callers must treat
                // null as "do not paint a background".
                if (attributes.isDefined(StyleConstants.Background)) {
                    background = doc.getBackground(attributes);
                } else {
                    background = null;
                }
            }
        }
    }


    /**
     * Fetches the stylesheet the view should use.  This is useful for
     * view implementations that wish to share UI knowledge (i.e. forms
     * know how they like to be rendered ... so they can ask it from
     * their own stylesheet if they have one registered).
     */
    protected StyleSheet getStyleSheet() {
        HTMLDocument doc = (HTMLDocument) getDocument();
        return doc.getStyleSheet();
    }

    /**
     * Sets the parent of the view.  This is reimplmented to provide
     * the superclass behavior as well as calculating any values that
     * can't be calculated until the parent view is known.
     */
    public void setParent(View parent) {
        super.setParent(parent);
        if (parent != null) {
            // lose any information we already had.
            attributes = null;
            loadStyles();
        }
    }

    /**
     * Fetches the attributes to use when rendering.  This
     * is implemented to multiplex the attributes specified in the
     * model with a StyleSheet.
     */
    public AttributeSet getAttributes() {
        if (attributes == null) {
            loadStyles();
        }
        return attributes;
    }

    /**
     * Updates any cached values that come from attributes.
     */
    public void changedUpdate(DocumentEvent ev, Shape a, ViewFactory f) {
        // Styles are reloaded before the superclass handles the change, so its layout sees the
        // current font.
        attributes = null;
        loadStyles();
        super.changedUpdate(ev, a, f);
    }
}
