/*
 * Draws and hit-tests a fixed-width band around a component, with eight small square handles on
 * its corners and side midpoints. Geometry is cached: invalidate marks it stale, and sync
 * recomputes the inner, outer and band shapes plus the handle positions from the component's size
 * and location. Callers must sync after each invalidate before drawing or querying, because
 * checkValid throws IllegalStateException while the cache is stale.
 */
package rus.sketchpad.model.impl.decorative.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.helpers.Utils;

public class SimpleComponentBorder implements IComponentBorder {
    private static final Color BORDER_COLOR = new Color(200, 200, 200, 100);

    private static final int BORDER_THICKNESS = 6;

    /**
     * Starts true, so no checked query works before the first sync.
     */
    private boolean dirty = true;

    private final Rectangle2D innerRect = new Rectangle2D.Double();
    private final Rectangle2D outerRect = new Rectangle2D.Double();
    /**
     * Outer rectangle minus inner rectangle; stays null until the first sync.
     */
    private Area borderArea = null;

    /**
     * Each handle is a BORDER_THICKNESS square whose position sync changes while its size stays
     * fixed.
     */
    private final Rectangle2D nwHandle = new Rectangle2D.Double(0, 0, BORDER_THICKNESS, BORDER_THICKNESS);
    private final Rectangle2D neHandle = new Rectangle2D.Double(0, 0, BORDER_THICKNESS, BORDER_THICKNESS);
    private final Rectangle2D swHandle = new Rectangle2D.Double(0, 0, BORDER_THICKNESS, BORDER_THICKNESS);
    private final Rectangle2D seHandle = new Rectangle2D.Double(0, 0, BORDER_THICKNESS, BORDER_THICKNESS);
    private final Rectangle2D nHandle = new Rectangle2D.Double(0, 0, BORDER_THICKNESS, BORDER_THICKNESS);
    private final Rectangle2D eHandle = new Rectangle2D.Double(0, 0, BORDER_THICKNESS, BORDER_THICKNESS);
    private final Rectangle2D sHandle = new Rectangle2D.Double(0, 0, BORDER_THICKNESS, BORDER_THICKNESS);
    private final Rectangle2D wHandle = new Rectangle2D.Double(0, 0, BORDER_THICKNESS, BORDER_THICKNESS);

    public void invalidate() {
        dirty = true;
    }

    public void sync(final ISizeable layoutSizeable, final Point2D location) {
        if (dirty) {
            Dimension size = layoutSizeable.getSize();
            double x = location.getX();
            double y = location.getY();

            // Example: location (10,20) and size 100x50 give inner (10,20,100,50) and outer
            // (4,14,112,62), a 6-pixel band on every side.
            innerRect.setFrame(x, y, size.width, size.height);
            outerRect.setFrame(x - BORDER_THICKNESS, y - BORDER_THICKNESS, size.width + BORDER_THICKNESS * 2, size.height + BORDER_THICKNESS * 2);
            Area area = new Area(outerRect);
            area.subtract(new Area(innerRect));
            borderArea = area;

            // Corner handles fill the band's corner squares exactly; in the example, nw sits at
            // (4,14), ne at (110,14), se at (110,70) and sw at (4,70).
            Utils.moveRectTo(nwHandle, outerRect.getMinX(), outerRect.getMinY());
            Utils.moveRectTo(neHandle, innerRect.getMaxX(), outerRect.getMinY());
            Utils.moveRectTo(seHandle, innerRect.getMaxX(), innerRect.getMaxY());
            Utils.moveRectTo(swHandle, outerRect.getMinX(), innerRect.getMaxY());

            // Side handles are centred on each edge by subtracting half the thickness; in the
            // example, n starts at (57,14) and e at (110,42).
            Utils.moveRectTo(nHandle, innerRect.getCenterX() - (BORDER_THICKNESS / 2d), outerRect.getMinY());
            Utils.moveRectTo(eHandle, innerRect.getMaxX(), innerRect.getCenterY() - (BORDER_THICKNESS / 2d));
            Utils.moveRectTo(sHandle, innerRect.getCenterX() - (BORDER_THICKNESS / 2d), innerRect.getMaxY());
            Utils.moveRectTo(wHandle, outerRect.getMinX(), innerRect.getCenterY() - (BORDER_THICKNESS / 2d));
            dirty = false;
        }
    }

    public void drawBorder(final Graphics2D g2d, final Color defaultColor) {
        checkValid();

        // The translucent band is filled first, so the outline and handles drawn after it in
        // defaultColor stay on top.
        g2d.setPaint(BORDER_COLOR);
        g2d.fill(getFullBorder());
        g2d.setColor(defaultColor);
        g2d.draw(outerRect);
        g2d.fill(nHandle);
        g2d.fill(neHandle);
        g2d.fill(eHandle);
        g2d.fill(seHandle);
        g2d.fill(sHandle);
        g2d.fill(swHandle);
        g2d.fill(wHandle);
        g2d.fill(nwHandle);
    }

    public boolean intersects(final Rectangle2D rect) {
        checkValid();
        return outerRect.intersects(rect);
    }

    public boolean contains(final Point2D pointOfInterest) {
        checkValid();
        return outerRect.contains(pointOfInterest);
    }

    public boolean isInner(Point2D pointOfInterest) {
        checkValid();
        return innerRect.contains(pointOfInterest);
    }

    public boolean isInBorder(final Point2D pointOfInterest) {
        checkValid();
        return borderArea.contains(pointOfInterest);
    }

    // Direction codes: 1 = border without handle, 0 = outside the border
    public int getResizeDirection(final Point2D pointOfInterest) {
        // Side codes are single bits (n 2, w 4, s 8, e 16), and each corner is the OR of its two
        // sides, such as nw 6 = 2|4 and se 24 = 8|16. Handles are tested before the band. If a
        // component is smaller than a handle, the handles overlap and the first match in this
        // order wins.
        if (nHandle.contains(pointOfInterest)) {
            return 2;
        } else if (nwHandle.contains(pointOfInterest)) {
            return 6;
        } else if (wHandle.contains(pointOfInterest)) {
            return 4;
        } else if (swHandle.contains(pointOfInterest)) {
            return 12;
        } else if (sHandle.contains(pointOfInterest)) {
            return 8;
        } else if (seHandle.contains(pointOfInterest)) {
            return 24;
        } else if (eHandle.contains(pointOfInterest)) {
            return 16;
        } else if (neHandle.contains(pointOfInterest)) {
            return 18;
        } else if (isInBorder(pointOfInterest)) {
            return 1;
        } else {
            return 0;
        }
    }

    public Shape getFullBorder() {
        checkValid();
        return borderArea;
    }

    /**
     * Returns the same rectangle that sync rewrites in place, and skips checkValid, so before the
     * first sync it is an empty rectangle at the origin.
     */
    public Rectangle2D getInnerRectangle() {
        return innerRect;
    }

    private void checkValid() {
        if (dirty) {
            throw new IllegalStateException("Border should be sync'ed first");
        }
    }
}
