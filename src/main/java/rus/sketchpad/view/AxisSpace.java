package rus.sketchpad.view;

import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.Vector2D;

/**
 * Base of the spaces whose X and Y axes may have scales of their own. Subclasses give the
 * per-axis mapping; this class builds the point, rectangle and size conversions on it and keeps
 * the listeners.
 */
abstract class AxisSpace implements ISpace {
    /**
     * Kept free of null and duplicates by addChangeListener.
     */
    private final List listeners = new ArrayList(5);

    protected abstract double toScreenX(double x);

    protected abstract double toScreenY(double y);

    protected abstract double toLogicalX(double screenX);

    protected abstract double toLogicalY(double screenY);

    /**
     * Screen length of a logical length along X.
     */
    protected abstract double scaleToScreenX(double length);

    protected abstract double scaleToScreenY(double length);

    public Point2D toScreen(Vector2D point) {
        return new Point2D.Double(toScreenX(point.x), toScreenY(point.y));
    }

    public Point2D toScreen(double x, double y) {
        return new Point2D.Double(toScreenX(x), toScreenY(y));
    }

    /**
     * The logical bottom edge maps to the screen bottom, so the screen top is the mapped logical
     * max Y.
     */
    public Rectangle2D toScreen(Rectangle2D rectangle) {
        double x = toScreenX(rectangle.getX());
        // Example: for a logical rectangle from y=2 to y=5, the screen top is toScreenY(5).
        double y = toScreenY(rectangle.getMaxY());
        double width = scaleToScreenX(rectangle.getWidth());
        double height = scaleToScreenY(rectangle.getHeight());
        return new Rectangle2D.Double(x, y, width, height);
    }

    public ScreenSize toScreen(ScreenSize size) {
        return new ScreenSize(scaleToScreenX(size.width), scaleToScreenY(size.height));
    }

    public double scaleToScreen(double length) {
        // A single length takes the mean of both axes: with 2 pixels per unit on X and 4 on Y,
        // length 1 gives 3.
        return (scaleToScreenX(length) + scaleToScreenY(length)) / 2.0;
    }

    public ScreenSize scaleToScreen(double width, double height) {
        return new ScreenSize(scaleToScreenX(width), scaleToScreenY(height));
    }

    public Vector2D toLogical(Point2D screen) {
        return new Vector2D(toLogicalX(screen.getX()), toLogicalY(screen.getY()));
    }

    public Vector2D toLogical(double screenX, double screenY) {
        return new Vector2D(toLogicalX(screenX), toLogicalY(screenY));
    }

    public ScreenSize toLogical(Dimension2D size) {
        return scaleToLogical(size.getWidth(), size.getHeight());
    }

    /**
     * The screen bottom edge (max Y) becomes the logical minimum Y because the Y axis is flipped.
     */
    public Rectangle2D toLogical(Rectangle2D screen) {
        double x = toLogicalX(screen.getX());
        double y = toLogicalY(screen.getMaxY());
        ScreenSize size = scaleToLogical(screen.getWidth(), screen.getHeight());
        return new Rectangle2D.Double(x, y, size.width, size.height);
    }

    public Vector2D vectorToLogical(double screenDX, double screenDY) {
        // A vector is the difference of two mapped points, so the origin offset cancels and only
        // the scale remains.
        Vector2D zero = toLogical(0, 0);
        Vector2D moved = toLogical(screenDX, screenDY);
        return new Vector2D(moved.x - zero.x, moved.y - zero.y);
    }

    public double scaleToLogical(double length) {
        ScreenSize size = scaleToLogical(length, length);
        // The mean of both axes' logical lengths.
        return (size.width + size.height) / 2.0;
    }

    /**
     * Example: at 50 pixels per unit along X, a width of 100 pixels is 2 units.
     */
    public ScreenSize scaleToLogical(double width, double height) {
        // the mapping is linear, so a length is the ratio to the screen length of one unit
        return new ScreenSize(width / scaleToScreenX(1.0), height / scaleToScreenY(1.0));
    }

    /**
     * Built from where the logical origin and unit points land on screen, so it holds for any
     * chain of nested spaces.
     */
    public AffineTransform toTransform() {
        double x0 = toScreenX(0), y0 = toScreenY(0);
        // Screen distance of one logical unit per axis; with Y flipped, m11 is negative.
        double m00 = toScreenX(1) - x0;
        double m11 = toScreenY(1) - y0;
        // No shear or rotation, since each axis maps on its own. Example: origin at screen (100,
        // 300) and 20 pixels per unit gives (20, 0, 0, -20, 100, 300).
        return new AffineTransform(m00, 0, 0, m11, x0, y0);
    }

    public void addChangeListener(ISpaceListener listener) {
        // Null and already-added listeners are ignored, so each listener hears an event at most
        // once.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeChangeListener(ISpaceListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }

    public ISpace createChild(Rectangle2D parentFrame, Vector2D origin, double scale) {
        // The child gets the same scale on both axes.
        return new ScaledSpace(this, parentFrame, origin, scale, scale);
    }

    private ISpaceListener[] listenersCopy() {
        // a copy, so listeners may remove themselves while being notified
        return (ISpaceListener[]) listeners.toArray(new ISpaceListener[listeners.size()]);
    }

    protected void fireTransformationChanged() {
        // Listeners added during a notification hear only later events.
        ISpaceListener[] copy = listenersCopy();
        for (int i = 0; i < copy.length; i++)
            copy[i].transformationChanged();
    }

    protected void fireSpaceMoved() {
        ISpaceListener[] copy = listenersCopy();
        for (int i = 0; i < copy.length; i++)
            copy[i].spaceMoved();
    }

    protected void fireSpaceResized() {
        ISpaceListener[] copy = listenersCopy();
        for (int i = 0; i < copy.length; i++)
            copy[i].spaceResized();
    }
}
