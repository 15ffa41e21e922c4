package rus.sketchpad.gui.components;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import rus.sketchpad.model.ICanvasObject;

/**
 * Carries a choice made in the combo of an ObjectChooserField2 into its selected object.
 */
class ItemSelectionHandler implements ItemListener {

    private final ObjectChooserField2 field;

    ItemSelectionHandler(ObjectChooserField2 field) {
        this.field = field;
    }

    public void itemStateChanged(ItemEvent e) {
        // Items that are not ICanvasObject, such as the empty entry, clear the selected object.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            Object item = field.label.getSelectedItem();
            field.setSelectedObject(item instanceof ICanvasObject ? (ICanvasObject) item : null);
        } else if (null == field.label.getSelectedItem() && field.label.getItemCount() > 0) {
            // The empty entry was chosen. A deselection while the list is emptied (the field
            // rebuilding its list for a new filter) keeps the object, which the rebuild reselects.
            field.setSelectedObject(null);
        }
    }
}
