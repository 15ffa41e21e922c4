package app.undo;

import rus.sketchpad.model.ICanvasObject;

/**
 * Puts a new parent at one index of an object's parents; invert keeps the parent it replaced for
 * the next invert.
 */
public class ReplaceParentChange implements UndoAction {
    private final ICanvasObject object;
    private final int index;
    private ICanvasObject parent;

    public ReplaceParentChange(ICanvasObject object, int index, ICanvasObject parent) {
        if (object == null || parent == null)
            throw new NullPointerException("object and parent can't be null");
        this.object = object;
        this.index = index;
        this.parent = parent;
    }

    public UndoAction invert() {
        // Read before the swap, so the next invert puts it back. The index must lie within the
        // object's parents.
        final ICanvasObject old = (ICanvasObject) object.getParents().get(index);
        object.setParent(index, parent);
        parent = old;
        return this;
    }

    public boolean affects(Object o) {
        // Only the child counts as affected, not the old or the new parent.
        return o == object;
    }

    @Override
    public String toString() {
        return "ReplaceParent(" + object + "[" + index + "]<-" + parent + ")";
    }
}
