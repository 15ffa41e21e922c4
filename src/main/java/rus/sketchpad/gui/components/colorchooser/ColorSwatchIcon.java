/*
 * Paints equal vertical bands, one per list colour, across the icon's width and full height.
 */
package rus.sketchpad.gui.components.colorchooser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * A strip of equal vertical bands, one per colour of the list, filling the icon's size (the mark
 * of a cycling colour source). An empty list paints nothing.
 */
public class ColorSwatchIcon implements Icon {

    private List colors;
    private int width;
    private int height;

    public ColorSwatchIcon(List colors, int width, int height) {
        // The list is copied here and in setColors, so later changes to the caller's list do not
        // affect painting.
        this.colors = new ArrayList(colors);
        this.width = width;
        this.height = height;
    }

    public List getColors() {
        return colors;
    }

    public void setColors(List colors) {
        this.colors = new ArrayList(colors);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        int n = colors.size();
        // Nothing is painted for an empty list or a non-positive size.
        if (n == 0 || width <= 0 || height <= 0)
            return;
        Color old = g.getColor();
        for (int i = 0; i < n; ++i) {
            // Band edges come from integer division, so bands meet with no gaps and the last one
            // absorbs the remainder. For width 10 and 3 colours, the edges are 0, 3, 6 and 10,
            // giving widths 3, 3 and 4.
            int x0 = x + i * width / n;
            int x1 = x + (i + 1) * width / n;
            g.setColor((Color) colors.get(i));
            g.fillRect(x0, y, x1 - x0, height);
        }
        // Restores the caller's colour after the bands are filled.
        g.setColor(old);
    }
}
