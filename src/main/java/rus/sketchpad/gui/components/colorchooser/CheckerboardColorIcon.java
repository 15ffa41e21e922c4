/*
 * Paints a fixed-size swatch by drawing a two-by-two checker pattern of a dark and a light color
 * and then filling the whole area with the current color. The pattern shows only where that color
 * is translucent. The color can be changed after construction. The static factories size an inner
 * icon and wrap it in one or two BorderedIcon layers, using the look and feel's "controlDkShadow"
 * color for the outer one.
 */
package rus.sketchpad.gui.components.colorchooser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

import rus.sketchpad.gui.components.BorderedIcon;

public class CheckerboardColorIcon implements Icon {
    private Color color = Color.BLACK;


    private final int iconWidth;


    private final int iconHeight;

    private final Color dark;


    private final Color light;

    public CheckerboardColorIcon(int w, int h) {
        this(w, h, Color.WHITE, Color.LIGHT_GRAY, Color.WHITE);
    }

    public CheckerboardColorIcon(int iconWidth, int iconHeight, Color color, Color dark, Color light) {
        this.color = color;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.dark = dark;
        this.light = light;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {

        final int steps = 2;

        // These are integer halves: a 21-pixel width gives 10-pixel squares that cover 20 columns,
        // while the final fill below still spans all 21.
        final int stepW = iconWidth / steps;
        final int stepH = iconHeight / steps;

        g.setColor(dark);
        g.fillRect(x, y, stepW, stepH);
        g.fillRect(x + stepW, y + stepH, stepW, stepH);

        g.setColor(light);
        g.fillRect(x + stepW, y, stepW, stepH);
        g.fillRect(x, y + stepH, stepW, stepH);

        // This fill is drawn last and over the full area, so an opaque color hides the checker
        // squares entirely.
        g.setColor(color);
        g.fillRect(x, y, iconWidth, iconHeight);
    }

    @Override
    public int getIconWidth() {
        return iconWidth;
    }

    @Override
    public int getIconHeight() {
        return iconHeight;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public static Icon createBordered(Color color, int w, int h, int border) {
        // Each side shrinks by 2 plus twice the border before wrapping; for example, w 32 with
        // border 3 gives a 24-pixel inner icon.
        final CheckerboardColorIcon inner = new CheckerboardColorIcon(w - 2 - 2 * border, h - 2 - 2 * border);
        inner.setColor(color);
        final Color controlDkShadow = UIManager.getColor("controlDkShadow");

        return new BorderedIcon(inner, border, controlDkShadow);
    }

    public static Icon createDoubleBordered(Color color, int w, int h) {
        // The border defaults to a tenth of the shorter side, integer-divided, so 32 by 20 gives
        // 2.
        return createDoubleBordered(color, w, h, Math.min(w, h) / 10);
    }

    public static Icon createDoubleBordered(Color color, int w, int h, int border) {
        // Each side shrinks by 4 plus twice the border, so 32 with border 2 gives 24. The inner
        // icon is wrapped first in a zero-width white border and then in the shadow-colored
        // border.
        final CheckerboardColorIcon inner = new CheckerboardColorIcon(w - 4 - 2 * border, h - 4 - 2 * border);
        inner.setColor(color);
        final BorderedIcon doubleInner = new BorderedIcon(inner, 0, Color.WHITE);
        final Color controlDkShadow = UIManager.getColor("controlDkShadow");

        return new BorderedIcon(doubleInner, border, controlDkShadow);
    }
}
