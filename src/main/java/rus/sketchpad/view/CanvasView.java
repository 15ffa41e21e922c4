package rus.sketchpad.view;

import javax.swing.event.ChangeListener;

import rus.sketchpad.storage.Storable;

/**
 * What the user may do with an object on the canvas: select, edit, move or remove it.
 * Listeners hear of every change.
 */
public interface CanvasView extends Storable, Cloneable {
    boolean isEditable();

    void setEditable(boolean editable);

    boolean isSelectable();

    void setSelectable(boolean selectable);

    boolean isMovable();

    void setMovable(boolean movable);

    boolean isRemovable();

    void setRemovable(boolean removable);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    /**
     * Narrows Object.clone to a public method returning CanvasView, so a copy needs no cast and no
     * CloneNotSupportedException handling.
     */
    CanvasView clone();
}
