/*
 * Declares four independent permission flags for model objects, change-listener registration and
 * copying; extending Storable ties implementations to the storage layer.
 */
package rus.sketchpad.view;

import javax.swing.event.ChangeListener;

import rus.sketchpad.storage.Storable;

/**
 * <p>
 * Complex approach to define restriction of model's manipulations.
 * <p>
 */
public interface IModelRestriction extends Cloneable, Storable {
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
     * Public and free of checked exceptions, so callers can copy a restriction without a try
     * block.
     */
    Object clone();
}
