package adapters;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.border.Border;

import editing.EditorStyle;

import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.styles.ComponentStyle;

/**
 * Gives an inline editor the look of the text component it edits: font, colours, border, margin
 * and text mode of the component's style.
 */
public class TextStyleAdapter implements EditorStyle {

    private final ComponentStyle style;

    /**
     * Every getter reads the style again on each call, so changes made to this style object reach
     * the editor.
     */
    public TextStyleAdapter(ComponentStyle style) {
        this.style = style;
    }

    public TextMode getTextMode() {
        return style.getTextMode();
    }

    public Font getFont() {
        return style.getFont();
    }

    public Color getColor() {
        return style.getColor();
    }

    public Color getBackgroundColor() {
        return style.getBackgroundColor();
    }

    public Border getBorder() {
        return style.getBorder();
    }

    public Insets getMargin() {
        return style.getMargin();
    }
}
