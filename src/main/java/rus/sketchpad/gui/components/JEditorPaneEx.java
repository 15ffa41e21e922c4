package rus.sketchpad.gui.components;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

/**
 * JEditorPane whose HTML content follows the component's font and foreground colour (a plain
 * JEditorPane keeps the style sheet's defaults for HTML).
 */
public class JEditorPaneEx extends JEditorPane {

    public JEditorPaneEx() {
        super();
        // Makes the HTML default styles use the component's font and foreground.
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    }

    public void setText(String t) {
        // The body rule is written after the new text is in place.
        super.setText(t);
        updateFontAndColors(this);
    }

    public void setFont(Font font) {
        super.setFont(font);
        updateFontAndColors(this);
    }

    public void setForeground(Color fg) {
        super.setForeground(fg);
        updateFontAndColors(this);
    }

    /**
     * Writes the pane's font and foreground into the body rule of its HTML document; other
     * documents are left alone.
     */
    public static void updateFontAndColors(JEditorPane pane) {
        // A null pane and non-HTML documents are ignored.
        if (null == pane)
            return;
        Document doc = pane.getDocument();
        if (!(doc instanceof HTMLDocument))
            return;
        Font font = pane.getFont();
        Color color = pane.getForeground();
        StringBuilder rule = new StringBuilder("body {");
        if (null != font) {
            // The family is quoted so names with spaces, such as "Times New Roman", stay one
            // value.
            rule.append(" font-family: \"").append(font.getFamily()).append("\";");
            // Whole points only, from Font.getSize.
            rule.append(" font-size: ").append(font.getSize()).append("pt;");
            rule.append(" font-weight: ").append(font.isBold() ? "bold" : "normal").append(';');
            rule.append(" font-style: ").append(font.isItalic() ? "italic" : "normal").append(';');
        }
        if (null != color) {
            // Written as #rrggbb with alpha dropped: red 255, green 0, blue 128 gives #ff0080.
            rule.append(" color: ").append(String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue())).append(';');
        }
        rule.append(" }");
        ((HTMLDocument) doc).getStyleSheet().addRule(rule.toString());
    }
}
