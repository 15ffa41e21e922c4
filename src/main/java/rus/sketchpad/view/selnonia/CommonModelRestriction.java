/*
 * Holds five on/off permissions for one model object and notifies registered change listeners
 * after each setter call. Four of the flags can be written to and read back from named boolean
 * storage subnodes. Cloning copies the flags but gives the copy its own empty listener list and
 * event.
 */
package rus.sketchpad.view.selnonia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.helpers.ChangeListenerList;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.IModelRestriction;

/** Some common binary restrictions over some model object */
public class CommonModelRestriction implements IModelRestriction {


    /**
     * Replaced in clone(), so a copy never notifies the original's listeners.
     */
    protected ChangeListenerList listeners = new ChangeListenerList(3);
    private boolean editable;
    private boolean movable;
    private boolean selectable;
    private boolean removable;
    private boolean modelHidden;
    /**
     * One shared event whose source is this object; clone() rebuilds it so a copy's event names
     * the copy.
     */
    protected ChangeEvent event = new ChangeEvent(this);

    public CommonModelRestriction(boolean editable, boolean movable, boolean selectable, boolean removable,
                                  boolean modelHidden) {
        this.editable = editable;
        this.movable = movable;
        this.selectable = selectable;
        this.removable = removable;
        this.modelHidden = modelHidden;
    }

    public String getTypeID() {
        return "common-mr";
    }

    protected void firePropertyChange() {
        listeners.fireStateChanged(event);
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
        // Listeners are notified on every call, even when the flag keeps its old value.
        listeners.fireStateChanged(event);
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        listeners.fireStateChanged(event);
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        listeners.fireStateChanged(event);
    }

    public boolean isMovable() {
        return movable;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
        listeners.fireStateChanged(event);
    }

    public CommonModelRestriction(StorageReadNode loader) {
        // At this point each field still holds false, so false is what each getBoolean call
        // receives as its argument; modelHidden is never read here and stays false.
        movable = loader.subNode("movable").getBoolean(movable);
        editable = loader.subNode("editable").getBoolean(editable);
        selectable = loader.subNode("selectable").getBoolean(selectable);
        removable = loader.subNode("removable").getBoolean(removable);
    }


    /**
     * Writes the same four keys the loading constructor reads; modelHidden is not written, so a
     * save and load round trip always yields false for it.
     */
    public void save(StorageWriteNode saver) {
        saver.subNode("movable").put(movable);
        saver.subNode("editable").put(editable);
        saver.subNode("selectable").put(selectable);
        saver.subNode("removable").put(removable);
    }

    public Object clone() {
        try {
            // super.clone() copies the fields shallowly, so the listener list and event would
            // still be the original's objects until the next two lines replace them.
            CommonModelRestriction copy = (CommonModelRestriction) super.clone();
            copy.listeners = new ChangeListenerList(3);
            copy.event = new ChangeEvent(copy);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Object.clone() throws this only when the class does not implement Cloneable.
            throw new RuntimeException("A!! Panic!!! Your Java is not Java!");
        }
    }

    public String toString() {
        return "{selectable:" + selectable + "; editable:" + editable + "; movable:" + movable
                + "; removable:" + removable + "; model-hidden:" + modelHidden + "}";
    }
}
