package labels;

import app.canvas.factory.MovableCanvasObject;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.view.SpaceListener;

/**
 * Superclass of all labels' glues. Can be attached to the 
 * hierarchy of objects and listens to the space for changes.
 *
 * @see LabelGlue
 */
public abstract class AbstractLabelGlue extends MovableCanvasObject 
    implements SpaceListener, LabelGlue {
    
    protected AbstractLabelGlue(String typeID) {
        super(typeID);
    }
    
    protected AbstractLabelGlue(StorageReadNode node, String typeID) throws StorageException {
        super(node, typeID);
    }
    
    /**
     * A parent may carry only one label. Attaching a second, different label throws before any
     * state changes.
     */
    public void attach(Label owner) {
        ILabelable parent = getParent();
        ILabelObject otherLabel = ModelHelpers.findLabel(parent);
        if (otherLabel != null && otherLabel != owner) throw new IllegalStateException("duplicate label for "+ parent + " " + owner + " <> " + otherLabel);
        super.attach(owner);
        // A space listener is registered on the label's frame, so the label must already be
        // attached to a frame; detach() removes the same listener before detaching.
        Label label = (Label) getOwner();
        label.getOwner().addSpaceListener(this);
    }    
    
    public void detach() {
        Label label = (Label) getOwner();
        label.getOwner().removeSpaceListener(this);
        super.detach();
    }
    
    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(getParent());
    }

    public boolean doesStrictlyDependsOn(ICanvasObject obj) {
        ILabelable parent = getParent();
        // The dependency counts directly on the parent, or through any object the parent itself
        // depends on.
        return obj == parent || parent.doesStrictlyDependOn(obj);
    }
    public void validate(InvalidationFlags invalidations) {
        Label label = (Label) getOwner();
        ILabelable parent = getParent();
        // Copies the parent's text and z-order, so the label follows its parent on every
        // validation.
        label.setLabel(parent.getLabel());
        label.setZOrder(parent.getZOrder());
    }

    public void spaceMoved() {
    }
    public void spaceResized() {
    }    
    public void transformationChanged() {
        refreshTransform();
    }
    /**
     * The label keeps its offset from the parent in screen units, so a new space transformation
     * moves it: its location is computed again.
     */
    protected void refreshTransform() {
        invalidateLocation();
    }
    /**
     * Recomputes the label's location on the next validation.
     */
    protected void invalidateLocation() {
        invalidate(InvalidationFlags.MATH);
    }
    /**
     * Both overloads cast, so any owner that is not a Label causes a ClassCastException.
     */
    public void attach(ICanvasObject owner) {
        attach((Label) owner);
    }
    public void attach(Object owner) {
        attach((Label) owner);
    }
}
