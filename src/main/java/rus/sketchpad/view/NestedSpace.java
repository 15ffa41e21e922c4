/*
 * Places a child coordinate system inside a parent space: a local value is (parent value - origin)
 * * scale, and each screen conversion goes from local to parent and then through the parent's own
 * conversion. The space registers itself as a listener of its parent and forwards the parent's
 * moved and transformation events to its own listeners, so changes travel down chains of nested
 * spaces. The frame field caches the parent-side frame expressed in local coordinates and is
 * recomputed by recalculate.
 */
package rus.sketchpad.view;

import java.awt.geom.Rectangle2D;

import rus.sketchpad.helpers.Utils;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;

/**
 * Represents transformation for view objects to get them zooming and scrolling
 * support
 */
public final class NestedSpace extends AbstractSpace implements ISpace, ISpaceListener {
    private AbstractSpace parentSpace;
    /**
     * Local units per parent unit; a zero value makes every toParent and scaleToParent division
     * non-finite.
     */
    private double scale = 0;

    private Rectangle2D parentFrame;
    private Vector2D parentOrigin;

    /**
     * Derived and not saved; it is updated in place by setFrame, so callers of getFrame keep a
     * live view of it.
     */
    private final transient Rectangle2D frame = new Rectangle2D.Double(0, 0, 0, 0);

    public NestedSpace(AbstractSpace parent, Rectangle2D parentFrame, Vector2D origin, double scale) {
        // Attach comes first so setup can use the parent; parentFrame and parentOrigin are still
        // null, so setup takes its first-call branch.
        attach(parent);
        this.scale = scale;
        setup(parentFrame, origin);
    }

    public NestedSpace(StorageReadNode node) throws StorageException {
        // The parent is not stored in the node; loading needs the enclosing space supplied as the
        // "space" context variable.
        parentSpace = (AbstractSpace) node.getContextVariable("space");
        attach(parentSpace);

        // -1 marks a missing "scale" entry, in which case the value is read from "zoom" instead.
        scale = node.subNode("scale").getDouble(-1);
        if (scale < 0)
            scale = node.subNode("zoom").getDouble();

        Rectangle2D parentFrame = (Rectangle2D) node.subNode("frame-rect").getObject();
        Vector2D origin = (Vector2D) node.subNode("origin").getObject();
        setup(parentFrame, origin);
    }

    /**
     * Changes initial parent point of the object.
     *
     * @param parent new parent space to attach to.
     */
    public void attach(ISpace parent) {
        // The cast requires an AbstractSpace, since the conversions call its protected per-axis
        // methods.
        parentSpace = (AbstractSpace) parent;
        parentSpace.addChangeListener(this);

        listeners.fireSpaceMoved();
        listeners.fireTransformationChanged();
    }

    public void detach() {
        if (parentSpace != null)
            parentSpace.removeChangeListener(this);
    }

    public Rectangle2D getFrame() {
        return frame;
    }

    public Rectangle2D getParentFrame() {
        return parentFrame;
    }

    /**
     * Setups coordinates limit for the inner canvas.
     * <p/>
     * In case canvas (rectangle) is changed with equal origin, a resized event is
     * sent
     *
     * @param newFrame  the new inner rectangle of the view
     * @param newOrigin the new origin in parent coordinates
     */
    public void setup(Rectangle2D newFrame, Vector2D newOrigin) {
        if (parentOrigin == null || parentFrame == null) {
            recalculate(newFrame, newOrigin, scale);
            listeners.fireTransformationChanged();
        } else {
            // Resized means a different frame (within 1e-10) under the same origin.
            boolean resized = !Utils.equals(parentFrame, newFrame, 1e-10)
                    && parentOrigin.equals(newOrigin);

            boolean moved = false;
            if (!resized) {
                // Moved means the size is unchanged and frame and origin shifted by the same
                // amount, which leaves the local frame as it was: frame (0,0,10,10) with origin
                // (0,0) replaced by frame (5,5,10,10) with origin (5,5) gives four zero
                // differences. Calling setup again with equal values also counts as moved.
                moved = Utils.isZero(parentFrame.getWidth() - newFrame.getWidth())
                        && Utils.isZero(parentFrame.getHeight() - newFrame.getHeight())
                        && Utils.isZero(parentFrame.getX() - newFrame.getX() - (parentOrigin.getX() - newOrigin.getX()))
                        && Utils.isZero(parentFrame.getY() - newFrame.getY() - (parentOrigin.getY() - newOrigin.getY()));
            }

            // Anything else, such as a new origin with the same frame, is reported as a full
            // transformation change.
            boolean changed = !moved && !resized;

            // Recalculating before firing lets listeners read the new state.
            recalculate(newFrame, newOrigin, scale);

            if (changed)
                listeners.fireTransformationChanged();
            else if (moved)
                listeners.fireSpaceMoved();
            else if (resized)
                listeners.fireSpaceResized();
        }
    }

    private void recalculate(Rectangle2D parentFrame, Vector2D origin, double scale) {
        this.scale = scale;
        this.parentFrame = parentFrame;
        this.parentOrigin = origin;

        // Needs the fields set above, since toLocal reads parentOrigin and scale; frame
        // (10,20,4,2) with origin (10,20) and scale 2 gives local frame (0,0,8,4).
        double x = toLocalX(this.parentFrame.getX());
        double y = toLocalY(this.parentFrame.getY());
        double width = scaleToLocal(this.parentFrame.getWidth());
        double height = scaleToLocal(this.parentFrame.getHeight());

        frame.setFrame(x, y, width, height);
    }

    public Vector2D getParentOrigin() {
        return parentOrigin;
    }

    public ISpace getParent() {
        return parentSpace;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        // Fires a transformation change even when the scale is unchanged.
        recalculate(parentFrame, parentOrigin, scale);
        listeners.fireTransformationChanged();
    }

    //
    // implementation of abstract conversions
    //

    public double scaleToScreen(double logicalLength) {
        return parentSpace.scaleToScreen(scaleToParent(logicalLength));
    }

    public double scaleToLogical(double screenLength) {
        // Screen length becomes parent length, then multiplying by scale turns it into local
        // length.
        return parentSpace.scaleToLogical(screenLength) * scale;
    }

    protected double toScreenX(double x) {
        return parentSpace.toScreenX(toParentX(x));
    }

    protected double toScreenY(double y) {
        return parentSpace.toScreenY(toParentY(y));
    }

    protected double toLogicalX(double screenX) {
        return toLocalX(parentSpace.toLogicalX(screenX));
    }

    protected double toLogicalY(double screenY) {
        return toLocalY(parentSpace.toLogicalY(screenY));
    }

    //
    // direct parent/local conversion functions
    //

    double toParentX(double x) {
        // Inverse of toLocalX: with scale 2 and origin x 10, local 8 gives parent 14, and (14 -
        // 10) * 2 returns 8.
        return x / scale + parentOrigin.x;
    }

    final double toParentY(double y) {
        return y / scale + parentOrigin.y;
    }

    private final double toLocalX(double parentX) {
        return (parentX - parentOrigin.x) * scale;
    }

    private final double toLocalY(double parentY) {
        return (parentY - parentOrigin.y) * scale;
    }

    private final double scaleToLocal(double length) {
        return length * scale;
    }

    final double scaleToParent(double length) {
        return length / scale;
    }

    //
    // IStorable
    //

    public String getTypeID() {
        return "nested-space-transformer"; //NON-NLS
    }

    /**
     * Neither the parent space nor the derived frame is written; loading takes the parent from
     * context and rebuilds frame through setup.
     */
    public void save(StorageWriteNode node) throws StorageException {
        node.subNode("scale").put(scale);
        node.subNode("frame-rect").put(parentFrame);
        node.subNode("origin").put(parentOrigin);
    }

    //
    // ISpaceListener
    //

    public void spaceResized() {
        // parent resizing is ignored
    }

    public void spaceMoved() {
        // Passes the parent's move on to this space's own listeners.
        recalculate(parentFrame, parentOrigin, scale);
        listeners.fireSpaceMoved();
    }

    public void transformationChanged() {
        recalculate(parentFrame, parentOrigin, scale);
        listeners.fireTransformationChanged();
    }
}
