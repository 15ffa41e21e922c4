package rus.sketchpad.gui.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * One-pixel line border with a drop shadow of the given width to the right and below. The painted
 * area includes the shadow, so the outline is shift pixels smaller than the area. Works without a
 * component (c may be null).
 */
public class ShadowBorder extends AbstractBorder {

    private final int shift;
    private final Color shadowColor;
    private final Color borderColor;

    public ShadowBorder(int shift, Color shadowColor, Color borderColor) {
        this.shift = shift;
        this.shadowColor = shadowColor;
        this.borderColor = borderColor;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Color old = g.getColor();
        // The outline leaves the shadow out: width 100 and shift 3 give a 97-pixel wide outline.
        int w = width - shift;
        int h = height - shift;
        if (shift > 0 && null != shadowColor) {
            g.setColor(shadowColor);
            // right and bottom strips, offset by the shift
            g.fillRect(x + w, y + shift, shift, h);
            // The bottom strip runs from x + shift to x + w, where the right strip starts, so the
            // two never overlap.
            g.fillRect(x + shift, y + h, w - shift, shift);
        }
        if (null != borderColor) {
            g.setColor(borderColor);
            // drawRect covers width + 1 pixels, hence the minus one.
            g.drawRect(x, y, w - 1, h - 1);
        }
        g.setColor(old);
    }

    public Insets getBorderInsets(Component c) {
        // Room for the one-pixel line on every side, plus the shadow on the right and bottom.
        return new Insets(1, 1, 1 + shift, 1 + shift);
    }

    public Insets getBorderInsets(Component c, Insets insets) {
        insets.top = 1;
        insets.left = 1;
        insets.bottom = 1 + shift;
        insets.right = 1 + shift;
        return insets;
    }

    public boolean isBorderOpaque() {
        return false;
    }
}
