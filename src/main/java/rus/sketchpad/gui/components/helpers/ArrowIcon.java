package rus.sketchpad.gui.components.helpers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Small downward triangle, the mark of a button that opens a drop-down list. Without a colour it
 * takes the foreground of the component it is painted on.
 */
public class ArrowIcon implements Icon {

    private static final int WIDTH = 7;
    private static final int HEIGHT = 4;

    private final Color color;

    public ArrowIcon() {
        this(null);
    }

    public ArrowIcon(Color color) {
        this.color = color;
    }

    public int getIconWidth() {
        return WIDTH;
    }

    public int getIconHeight() {
        return HEIGHT;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Paints on a copy, so the antialiasing hint and colour do not stay on the caller's
        // Graphics. The copy is disposed even if painting fails.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color paint = color;
            if (null == paint)
                paint = null == c ? Color.BLACK : c.getForeground();
            g2.setColor(paint);
            // The top corners are at x and x + 7, the tip at x + 3 (7 / 2 in int), 4 pixels down.
            int[] xs = { x, x + WIDTH, x + WIDTH / 2 };
            int[] ys = { y, y, y + HEIGHT };
            g2.fillPolygon(xs, ys, 3);
        } finally {
            g2.dispose();
        }
    }
}
