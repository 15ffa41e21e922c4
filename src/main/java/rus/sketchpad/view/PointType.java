package rus.sketchpad.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import rus.sketchpad.global.ResourceHelper;

/**
 * Shape drawn for a point.
 */
public enum PointType {
    DOT, CIRCLE, SQUARE, ROMBIC, CROSS;

    /**
     * The list follows declaration order. Reordering the constants changes the menu order,
     * getNumber, next() and the cursor each type names.
     */
    private static final List POINT_TYPES = Collections.unmodifiableList(Arrays.asList(values()));

    /**
     * All point shapes in the order the point style menu shows them.
     */
    public static List getPointTypes() {
        return POINT_TYPES;
    }

    /**
     * The constant's name, as stored in files.
     */
    public String getName() {
        // Renaming a constant changes the string stored for it.
        return name();
    }

    /**
     * Position in the menu order, from 1; names the cursor of the type.
     */
    public int getNumber() {
        // DOT is 1 and CROSS is 5.
        return ordinal() + 1;
    }

    /**
     * The following type, after the last the first again.
     */
    public PointType next() {
        PointType[] all = values();
        // CROSS.next() gives (4 + 1) % 5 = 0, which is DOT.
        return all[(ordinal() + 1) % all.length];
    }

    /**
     * 12x12 picture of the point shape.
     */
    public Icon getIcon() {
        final PointType type = this;
        return new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                // Works on a copy, so the antialiasing, translation and color never reach the
                // caller's graphics; the copy is disposed in finally.
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.translate(x, y);
                    // Black is used when no component is given.
                    g2.setColor(c != null ? c.getForeground() : Color.BLACK);
                    switch (type) {
                        case DOT:
                            g2.fillOval(4, 4, 4, 4);
                            break;
                        case CIRCLE:
                            g2.drawOval(2, 2, 8, 8);
                            break;
                        case SQUARE:
                            g2.drawRect(2, 2, 8, 8);
                            break;
                        case ROMBIC:
                            // A diamond centered at (6, 6) with its corners 5 pixels out, which
                            // keeps it inside the 12x12 icon.
                            g2.drawPolygon(new int[]{6, 11, 6, 1}, new int[]{1, 6, 11, 6}, 4);
                            break;
                        case CROSS:
                            g2.drawLine(2, 2, 10, 10);
                            g2.drawLine(2, 10, 10, 2);
                            break;
                    }
                } finally {
                    g2.dispose();
                }
            }

            public int getIconWidth() {
                return 12;
            }

            public int getIconHeight() {
                return 12;
            }
        };
    }

    /**
     * Label from the message resources under the class name plus the constant name, else the
     * constant name.
     */
    public String toString() {
        String key = PointType.class.getName() + "." + name();
        try {
            String label = ResourceHelper.getString(key);
            // A null result or the key itself counts as a missing label.
            if (label != null && !label.equals(key))
                return label;
        } catch (IllegalStateException e) {
            // resources not loaded yet
        }
        return name();
    }
}
