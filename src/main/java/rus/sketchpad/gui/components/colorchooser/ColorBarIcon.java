/*
 * Draws a base icon and then fills a one-color rectangle over it, inset by top, bottom and left
 * offsets, with the right inset mirroring the left. The instance form paints straight into the
 * given Graphics on each call and reports the base icon's size. createFrontColorIcon renders the
 * same result once into an ARGB image and returns it as an ImageIcon.
 */
package rus.sketchpad.gui.components.colorchooser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ColorBarIcon implements Icon {
    private static final int DEFAULT_ICON_WIDTH = 16;

    private static final int DEFAULT_ICON_HEIGHT = 16;

    private static final int DEFAULT_GRADIENT_HEIGHT = 10;

    private final Icon baseIcon;

    private final Color color;

    private final int topShift;

    private final int bottomShift;

    private final int leftShift;

    public static ImageIcon createFrontColorIcon(Icon baseIcon, Color color, int top, int bottom, int left) {
        final int w = baseIcon.getIconWidth();
        final int h = baseIcon.getIconHeight();
        // The image is the size of the base icon and can hold transparency; the base icon is
        // painted into it with a null component.
        Image image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics g = image.getGraphics();
        try {
            baseIcon.paintIcon(null, g, 0, 0);
            g.setColor(color);
            // For a 16 by 16 base with top 12, bottom 0 and left 1, the bar covers 14 by 4 pixels
            // starting at (1, 12).
            g.fillRect(left, top, w - 2 * left, h - top - bottom);
        } finally {
            // Disposal is in finally so the image's graphics are released even if the base icon's
            // painting throws.
            g.dispose();
        }
        return new ImageIcon(image);
    }

    public ColorBarIcon(Icon baseIcon, Color color, int topShift, int bottomShift, int leftShift) {
        this.baseIcon = baseIcon;
        this.color = color;
        this.topShift = topShift;
        this.bottomShift = bottomShift;
        this.leftShift = leftShift;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The caller's color is saved and put back at the end so later painting with the same
        // Graphics is unaffected; the cast requires a Graphics2D.
        final Color c0 = g.getColor();
        final Graphics2D g2d = ((Graphics2D)g);

        baseIcon.paintIcon(c, g, x, y);
        g2d.setColor(color);
        g2d.fillRect(x + leftShift,
                        y + topShift,
                        baseIcon.getIconWidth() - 2 * leftShift,
                        baseIcon.getIconHeight() - topShift - bottomShift);
        g2d.setColor(c0);
    }

    public int getIconWidth() {
        return baseIcon.getIconWidth();
    }

    public int getIconHeight() {
        return baseIcon.getIconHeight();
    }

}
