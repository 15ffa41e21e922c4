package rus.sketchpad.view;

import java.awt.geom.Rectangle2D;

import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.Storable;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Space of a frame nested in a parent space. The frame occupies parentFrame of the parent; a
 * local point p is the parent point origin + p / scale, with scales of their own for X and Y
 * (local units per parent unit).
 */
public final class ScaledSpace extends AxisSpace implements Storable, ISpaceListener {
    public static final String TYPE_ID = "nested-space-transformer"; //NON-NLS

    private ISpace parent;
    private double scaleX;
    private double scaleY;
    private Rectangle2D parentFrame;
    private Vector2D parentOrigin;

    /**
     * Frame in local coordinates, rebuilt whenever the geometry changes.
     */
    private final transient Rectangle2D frame = new Rectangle2D.Double();

    public ScaledSpace(ISpace parent, Rectangle2D parentFrame, Vector2D origin, double scaleX, double scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.parentFrame = copy(parentFrame);
        this.parentOrigin = origin;
        // The frame is computed before attachTo fires, so listeners see the current geometry.
        recalculate();
        attachTo(parent);
    }

    /**
     * Loads the geometry; the parent is given later by attachTo.
     */
    public ScaledSpace(StorageReadNode node) throws StorageException {
        // -1 marks "scale" as absent; the "zoom" key is then tried, else 1.0. A stored negative
        // scale also falls through to "zoom".
        double scale = node.getChild("scale").getDoubleOrDefault(-1);
        if (scale < 0)
            scale = node.getChild("zoom").getDoubleOrDefault(1.0);
        // Per-axis keys default to the single scale, so data holding only "scale" loads with equal
        // X and Y scales.
        scaleX = node.getChild("scale-x").getDoubleOrDefault(scale);
        scaleY = node.getChild("scale-y").getDoubleOrDefault(scale);
        parentFrame = copy((Rectangle2D) node.getChild("frame-rect").getObject());
        parentOrigin = (Vector2D) node.getChild("origin").getObject();
        // The parent stays null until attachTo; the screen conversions need it.
        recalculate();
    }

    private static Rectangle2D copy(Rectangle2D r) {
        return new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * Puts this space into a parent space (leaving the former one) and listens to it.
     */
    public void attachTo(ISpace newParent) {
        if (parent != null)
            parent.removeChangeListener(this);
        parent = newParent;
        if (parent != null)
            parent.addChangeListener(this);
        // Fires even when the parent is unchanged or null.
        fireTransformationChanged();
    }

    /**
     * The parent reference is kept: getParent still returns it and conversions still go through
     * it.
     */
    public void detach() {
        if (parent != null)
            parent.removeChangeListener(this);
    }

    public ISpace getParent() {
        return parent;
    }

    public Rectangle2D getFrame() {
        // Returns the live field, which recalculate overwrites in place.
        return frame;
    }

    public Rectangle2D getParentFrame() {
        return copy(parentFrame);
    }

    public void setParentFrame(Rectangle2D parentFrame) {
        setFrame(parentFrame, parentOrigin);
    }

    public Vector2D getParentOrigin() {
        return parentOrigin;
    }

    public void setParentOrigin(Vector2D origin) {
        setFrame(parentFrame, origin);
    }

    /**
     * Places the space: the part of the parent it occupies and the parent point of its origin.
     * A changed frame with the same origin is a resize, a frame shifted together with the origin
     * is a move, anything else changes the transformation.
     */
    public void setFrame(Rectangle2D newFrame, Vector2D newOrigin) {
        // Example: frame (0,0,10,10) with origin (0,0) becoming (5,5,10,10) with origin (5,5)
        // gives dx = dy = 5 and the same size, so it is a move. (0,0,20,10) with the same origin
        // is a resize. The same frame and the same origin match neither and fire
        // transformationChanged.
        boolean resized = !sameRect(parentFrame, newFrame) && parentOrigin.equals(newOrigin);
        boolean moved = false;
        if (!resized) {
            double dx = newOrigin.x - parentOrigin.x;
            double dy = newOrigin.y - parentOrigin.y;
            moved = (dx != 0 || dy != 0)
                    && isZero(parentFrame.getWidth() - newFrame.getWidth())
                    && isZero(parentFrame.getHeight() - newFrame.getHeight())
                    && isZero(newFrame.getX() - parentFrame.getX() - dx)
                    && isZero(newFrame.getY() - parentFrame.getY() - dy);
        }
        parentFrame = copy(newFrame);
        parentOrigin = newOrigin;
        recalculate();
        if (moved)
            fireSpaceMoved();
        else if (resized)
            fireSpaceResized();
        else
            fireTransformationChanged();
    }

    private static boolean isZero(double value) {
        // An absolute tolerance, so rounding in the dx/dy sums cannot turn a move into a
        // transformation change.
        return Math.abs(value) < 1e-10;
    }

    private static boolean sameRect(Rectangle2D a, Rectangle2D b) {
        return isZero(a.getX() - b.getX()) && isZero(a.getY() - b.getY())
                && isZero(a.getWidth() - b.getWidth()) && isZero(a.getHeight() - b.getHeight());
    }

    private void recalculate() {
        // Inverse of toParent: local = (parent - origin) * scale. Frame (10,20,50,40), origin
        // (10,20), scale 2 gives (0,0,100,80).
        frame.setFrame(
                (parentFrame.getX() - parentOrigin.x) * scaleX,
                (parentFrame.getY() - parentOrigin.y) * scaleY,
                parentFrame.getWidth() * scaleX,
                parentFrame.getHeight() * scaleY);
    }

    public double getScaleX() {
        return scaleX;
    }

    public void setScaleX(double scaleX) {
        setScales(scaleX, scaleY);
    }

    public double getScaleY() {
        return scaleY;
    }

    public void setScaleY(double scaleY) {
        setScales(scaleX, scaleY);
    }

    /**
     * Mean of the two scales; equal to both when they are locked together.
     */
    public double getScale() {
        // Scales 2 and 4 give 3.
        return (scaleX + scaleY) / 2.0;
    }

    /**
     * Sets one scale for both axes.
     */
    public void setScale(double scale) {
        setScales(scale, scale);
    }

    private void setScales(double newScaleX, double newScaleY) {
        // Zero would divide by zero in the local-to-parent conversions. setScaleX and setScaleY
        // pass the current value for the other axis.
        if (newScaleX <= 0 || newScaleY <= 0)
            throw new IllegalArgumentException("Scale must be positive: " + newScaleX + ", " + newScaleY);
        // Unchanged scales fire no event.
        if (newScaleX != scaleX || newScaleY != scaleY) {
            scaleX = newScaleX;
            scaleY = newScaleY;
            recalculate();
            fireTransformationChanged();
        }
    }

    //
    // local <-> parent <-> screen
    //

    private double toParentX(double x) {
        // With x = 100, scale 2 and origin 10 this gives 60; toLogicalX maps it back to (60 - 10)
        // * 2 = 100.
        return x / scaleX + parentOrigin.x;
    }

    private double toParentY(double y) {
        return y / scaleY + parentOrigin.y;
    }

    protected double toScreenX(double x) {
        // Each axis goes through the parent alone, with 0 for the other. That is right only while
        // the parent's screen X does not depend on Y, and likewise for Y.
        return parent.toScreen(toParentX(x), 0).getX();
    }

    protected double toScreenY(double y) {
        return parent.toScreen(0, toParentY(y)).getY();
    }

    protected double toLogicalX(double screenX) {
        return (parent.toLogical(screenX, 0).x - parentOrigin.x) * scaleX;
    }

    protected double toLogicalY(double screenY) {
        return (parent.toLogical(0, screenY).y - parentOrigin.y) * scaleY;
    }

    protected double scaleToScreenX(double length) {
        // 10 local units at scale 2 are 5 parent units; the origin plays no part in lengths.
        return parent.scaleToScreen(length / scaleX, 0).width;
    }

    protected double scaleToScreenY(double length) {
        return parent.scaleToScreen(0, length / scaleY).height;
    }

    //
    // ISpaceListener: the parent changed
    //

    public void spaceMoved() {
        // Moving the parent moves this space on screen as well.
        fireSpaceMoved();
    }

    public void spaceResized() {
        // the parent's size does not change this space
    }

    public void transformationChanged() {
        fireTransformationChanged();
    }

    //
    // Storable
    //

    public String getTypeID() {
        return TYPE_ID;
    }

    public void save(StorageWriteNode node) throws StorageException {
        // Only the per-axis scales are written; "scale" and "zoom" are read only as fallbacks. The
        // parent is not stored and must be set again by attachTo after loading.
        node.createChild("scale-x").setDouble(scaleX);
        node.createChild("scale-y").setDouble(scaleY);
        node.createChild("frame-rect").put(parentFrame);
        node.createChild("origin").put(parentOrigin);
    }

    public String toString() {
        return "ScaledSpace[scale=" + scaleX + "x" + scaleY + ", parentFrame=" + parentFrame
                + ", origin=" + parentOrigin + "]";
    }
}
