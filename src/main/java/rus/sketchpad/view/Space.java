/*
 * Root coordinate space: maps logical coordinates, with y pointing up, to screen pixels, with y
 * pointing down, using a uniform scale and placing the logical rectangle's top-left corner at the
 * screen origin. Changes to the rectangle or the scale are announced to listeners as
 * transformation changes, and it has no parent.
 */
package rus.sketchpad.view;

import java.awt.geom.Rectangle2D;

import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;

/**
 * <i>Coordinate processor</i> is utility, that helps the model
 * to be displayed by some {@link IView <i>view</i>}. <p>
 * <p>
 * This class translates between
 *
 * <pre>
 * screen coordinates
 * and
 * logical coordinates
 * </pre>
 * <p>
 * To achive that, it uses the logical rectangle and the scale.
 *
 * @see IView
 */
public final class Space extends AbstractSpace {
    private double scale = 0;

    private Rectangle2D logicalRect;
    /**
     * Derived from logicalRect by setLogicalRect and not saved.
     */
    private transient Vector2D offset;

    public Space(Rectangle2D logicalRect, double scale) {
        this.scale = scale;
        setLogicalRect(logicalRect);
    }

    public Space(StorageReadNode node) throws StorageException {
        scale = node.subNode("scale").getDouble(-1);
        if (scale < 0)
            scale = node.subNode("zoom").getDouble();

        // Reads "frame-rect" first and falls back to "canvas-rect"; scale likewise falls back from
        // "scale" to "zoom".
        Rectangle2D logicalRect = (Rectangle2D) node.subNode("frame-rect").getObject(null);
        if (logicalRect == null)
            setLogicalRect((Rectangle2D) node.subNode("canvas-rect").getObject());
        else
            setLogicalRect(logicalRect);
    }

    public Rectangle2D getFrame() {
        return logicalRect;
    }

    public void setLogicalRect(Rectangle2D logicalRect) {
        // For a rectangle (-50, -20, 100, 80) the offset is (50, 60), so logical (-50, 60), its
        // top-left corner, maps to screen (0, 0).
        Vector2D offset = new Vector2D(-logicalRect.getX(), logicalRect.getMaxY());

        this.logicalRect = logicalRect;
        this.offset = offset;

        // notify listeners
        listeners.fireTransformationChanged();
    }

    public ISpace getParent() {
        return null;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        // Exact comparison: setting the same scale fires no event.
        if (this.scale != scale) {
            this.scale = scale;
            listeners.fireTransformationChanged();
        }
    }

    public double scaleToScreen(double logicalLength) {
        return logicalLength * scale;
    }

    protected double toScreenX(double x) {
        return scaleToScreen(x + offset.x);
    }

    protected double toScreenY(double y) {
        // Negating y flips the axis; toLogicalY undoes it by solving screenY = scale * (offset.y -
        // y) for y.
        return scaleToScreen(-y + offset.y);
    }

    public double scaleToLogical(double screenLength) {
        return screenLength / scale;
    }

    protected double toLogicalX(double screenX) {
        return screenX / scale - offset.x;
    }

    protected double toLogicalY(double screenY) {
        return -screenY / scale + offset.y;
    }

    //
    // IStorable
    //

    public String getTypeID() {
        return "space-transformer"; //NON-NLS
    }

    public void save(StorageWriteNode node) throws StorageException {
        // Only scale and the rectangle are written; offset is rebuilt by setLogicalRect when the
        // node is read back.
        node.subNode("scale").put(scale);
        node.subNode("frame-rect").put(logicalRect);
    }
}
