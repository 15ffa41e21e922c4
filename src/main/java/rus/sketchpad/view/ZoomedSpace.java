/*
 * Maps logical coordinates to screen pixels for the root space of a sheet. Logical y grows upward
 * and screen y grows downward, and the logical rectangle's left edge and top (its maxY) land on
 * the screen origin before scaling. Changing the rectangle or the scale fires a transformation
 * change to the space's listeners. The storage constructor accepts two key names for each value,
 * while save writes only the newer names.
 */
package rus.sketchpad.view;

import java.awt.geom.Rectangle2D;

import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.Storable;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Root space of a sheet: a logical rectangle whose top-left corner is screen (0,0), shown at a
 * zoom factor (screen length = logical length * scale).
 */
public final class ZoomedSpace extends AxisSpace implements Storable {
    public static final String TYPE_ID = "space-transformer"; //NON-NLS

    private double scale;
    private Rectangle2D logicalRect;
    /**
     * Derived from logicalRect: logical (-x, maxY) shifts to the origin.
     */
    private transient Vector2D offset;

    public ZoomedSpace(Rectangle2D logicalRect, double scale) {
        this.scale = scale;
        setLogicalRect(logicalRect);
    }

    public ZoomedSpace(StorageReadNode node) throws StorageException {
        // older files keep the scale under "zoom" and the rectangle under "canvas-rect"
        double scale = node.getChild("scale").getDoubleOrDefault(-1);
        if (scale < 0)
            scale = node.getChild("zoom").getDouble();
        this.scale = scale;
        Rectangle2D rect = (Rectangle2D) node.getChild("frame-rect").getObjectOrDefault(null);
        if (rect == null)
            rect = (Rectangle2D) node.getChild("canvas-rect").getObject();
        setLogicalRect(rect);
    }

    public Rectangle2D getFrame() {
        return logicalRect;
    }

    public void setLogicalRect(Rectangle2D logicalRect) {
        // The rectangle is copied into a new Rectangle2D.Double, so later changes to the caller's
        // rectangle do not move this space without firing an event.
        this.logicalRect = new Rectangle2D.Double(logicalRect.getX(), logicalRect.getY(),
                logicalRect.getWidth(), logicalRect.getHeight());
        // Example: rect x=10, y=20, height=30 gives offset (-10, 50), so logical (10, 50) maps to
        // screen ((10-10)*s, (-50+50)*s) = (0, 0).
        this.offset = new Vector2D(-logicalRect.getX(), logicalRect.getMaxY());
        fireTransformationChanged();
    }

    public ISpace getParent() {
        return null;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        // Listeners hear nothing when the scale is set to the value it already has.
        if (this.scale != scale) {
            this.scale = scale;
            fireTransformationChanged();
        }
    }

    protected double toScreenX(double x) {
        return (x + offset.x) * scale;
    }

    protected double toScreenY(double y) {
        // The sign flip turns upward logical y into downward screen y; at scale 2 with offset.y
        // 50, logical y 40 gives (-40+50)*2 = 20.
        return (-y + offset.y) * scale;
    }

    protected double toLogicalX(double screenX) {
        return screenX / scale - offset.x;
    }

    protected double toLogicalY(double screenY) {
        // Inverse of toScreenY: with the same numbers, screen y 20 gives -20/2 + 50 = 40.
        return -screenY / scale + offset.y;
    }

    protected double scaleToScreenX(double length) {
        return length * scale;
    }

    protected double scaleToScreenY(double length) {
        return length * scale;
    }

    public double scaleToScreen(double length) {
        return length * scale;
    }

    public double scaleToLogical(double length) {
        return length / scale;
    }

    public String getTypeID() {
        return TYPE_ID;
    }

    public void save(StorageWriteNode node) throws StorageException {
        node.createChild("scale").setDouble(scale);
        // Only the newer key names are written, so the fallback keys in the reading constructor
        // are never produced by this method.
        node.createChild("frame-rect").put(logicalRect);
    }

    public String toString() {
        return "ZoomedSpace[scale=" + scale + ", frame=" + logicalRect + "]";
    }
}
