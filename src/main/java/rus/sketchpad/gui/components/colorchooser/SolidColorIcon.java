/*
 * Fills a rectangle of a settable color at a fixed size, 15 by 15 unless another size is given.
 * The static factories shrink the requested size to leave room for a border and wrap the icon with
 * BorderedIcon's single or double border helpers.
 */
package rus.sketchpad.gui.components.colorchooser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import rus.sketchpad.gui.components.BorderedIcon;

public class SolidColorIcon implements Icon {

    private static final int ICON_WIDTH = 15;

    private static final int ICON_HEIGHT = 15;

    private Color color;

    private final int iconWidth;

    private final int iconHeight;

    public SolidColorIcon(Color color) {
        this.color = color;
        this.iconHeight = ICON_HEIGHT;
        this.iconWidth = ICON_WIDTH;
    }

    public SolidColorIcon(Color color, int iconWidth, int iconHeight) {
        this.color = color;
        this.iconHeight = iconHeight;
        this.iconWidth = iconWidth;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(color);
        g.fillRect(x, y, iconWidth, iconHeight);
    }

    public int getIconWidth() {
        return iconWidth;
    }

    public int getIconHeight() {
        return iconHeight;
    }

    public static Icon createBordered(Color color, int w, int h) {
        // The border defaults to a sixteenth of the shorter side; for 32 by 32 that is 2, leaving
        // a 26 by 26 solid area after subtracting 2 plus twice the border.
        return createBordered(color, w, h, Math.min(w, h) / 16);
    }

    public static Icon createBordered(Color color, int w, int h, int border) {
        return BorderedIcon.wrapBordered(new SolidColorIcon(color, w - 2 - 2 * border, h - 2 - 2* border), border);
    }

    public static Icon createDoubleBordered(Color color, int w, int h) {
        // The border defaults to a tenth of the shorter side; for 32 by 32 that is 3, and 32 minus
        // 4 minus 6 leaves a 22 by 22 solid area.
        return createDoubleBordered(color, w, h, Math.min(w, h) / 10);
    }

    public static Icon createDoubleBordered(Color color, int w, int h, int border) {
        return BorderedIcon.wrapDoubleBordered(new SolidColorIcon(color, w - 4 - 2 * border, h - 4 - 2* border), border);
    }
}
