/*
 * Holds five flags that restrict a canvas model: editing, moving, selecting, removing and hiding.
 * Each of the four public setters notifies the registered change listeners. An instance is built
 * from flags or read from a storage node, and save writes it back. Only four flags go through
 * storage, so modelHidden shows only in memory and in toString. A clone starts with its own empty
 * listener list, so changes to the copy reach none of the original's listeners.
 */
package app.selnonia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.ChangeListenerList;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;

@TypeDescription(
 description="/rus/sketchpad/view/selnonia/CommonModelRestriction.xml"
)
public class CommonModelRestriction implements CanvasView {
    
    private boolean editable;
    private boolean movable;
    private boolean selectable;
    private boolean removable;
    private boolean modelHidden;
    
    protected ChangeListenerList listeners = new ChangeListenerList(3);
    /**
     * The same event object is sent with every notification, and its source is this instance.
     */
    protected ChangeEvent changeEvent = new ChangeEvent(this);

    
    /**
     * Takes its arguments in the order editable, movable, selectable, removable, hidden, which is
     * not the order toString prints them in.
     */
    public CommonModelRestriction(boolean isEditable, boolean isMovable,
            boolean isSelectable, boolean isRemovable, boolean doHideModel){
        editable = isEditable;
        movable = isMovable;
        selectable = isSelectable;
        removable = isRemovable;
        modelHidden = doHideModel;
    }

    public String getTypeID() {
        return "common-mr";
    }

    public void addChangeListener(ChangeListener changeListener) {
        listeners.addListener(changeListener);
    }

    public void removeChangeListener(ChangeListener changeListener) {
        listeners.removeListener(changeListener);
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean isRemovable) {
        removable = isRemovable;

        // Listeners are notified on every call, even when the new value equals the old one.
        listeners.fireStateChanged(changeEvent);
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean isEditable) {
        editable = isEditable;
        listeners.fireStateChanged(changeEvent);
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean isSelectable) {
        this.selectable = isSelectable;
        listeners.fireStateChanged(changeEvent);
    }

    public boolean isMovable() {
        return movable;
    }

    public void setMovable(boolean isMovable) {
        this.movable = isMovable;
        listeners.fireStateChanged(changeEvent);
    }
    
    public CommonModelRestriction(StorageReadNode node) throws StorageException {
        // Each fallback passed in is the field's initial value, false, because nothing has been
        // assigned yet. modelHidden is never read here, so it stays false.
        movable = node.getChild("movable").getBooleanOrDefault(movable);
        
        editable = node.getChild("editable").getBooleanOrDefault(editable);

        selectable = node.getChild("selectable").getBooleanOrDefault(selectable);
        
        removable = node.getChild("removable").getBooleanOrDefault(removable);
    }
    
    /**
     * Writes the same four child names the storage constructor reads, so a saved node loads back
     * with matching flags.
     */
    public void save(StorageWriteNode node) throws StorageException {
        
        node.createChild("movable").setBoolean(movable);
        
        node.createChild("editable").setBoolean(editable);

        node.createChild("selectable").setBoolean(selectable);
        
        node.createChild("removable").setBoolean(removable);
        
    }

    public CanvasView clone(){
        try {
            // super.clone carries over all five flags, so the copy starts with the same
            // restrictions.
            CommonModelRestriction res = (CommonModelRestriction) super.clone();
            // the copy gets its own listeners and event source
            res.listeners = new ChangeListenerList(3);
            res.changeEvent = new ChangeEvent(res);
            return res;
        } catch (CloneNotSupportedException ex) {
            // Rethrows the checked exception unchecked, so callers of clone need no try block.
            throw new RuntimeException("A!! Panic!!! Your Java is not Java!");
        }
    }

    /**
     * For the flags (false, true, true, true, false) this gives {selectable:true; editable:false;
     * movable:true; removable:true; model-hidden:false}.
     */
    public String toString() {
        return "{selectable:"+selectable+"; editable:"+editable
                +"; movable:"+movable+"; removable:"+removable
                +"; model-hidden:"+modelHidden+"}";
    }

}
