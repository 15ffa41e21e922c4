/*
 * Combo box model that lists recently used colours followed by one "..." entry. It listens to a
 * ColorSelectionModel, and each newly selected colour not yet in the shared list is put at its
 * front.
 */
package rus.sketchpad.gui.components;

import java.io.Serializable;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.view.renderers.PaintUtils;

/**
 * RecentColorsComboBoxModel.java
 */
class RecentColorsComboBoxModel extends AbstractListModel implements ComboBoxModel, Serializable, ChangeListener {
    public final static String SHOW_MORE = "...";

    private final List recentColors;
    private final ColorSelectionModel selectionModel;
    private Object selectedItem;

    public RecentColorsComboBoxModel(ColorSelectionModel selectionModel, List recentColors) {
        super();
        this.selectionModel = selectionModel;
        this.recentColors = recentColors;
        selectionModel.addChangeListener(this);
        // The event argument is not read, so calling with null seeds the selection and the list
        // from the current colour.
        stateChanged(null);
    }

    // ChangeListener Interface
     public void stateChanged(ChangeEvent changeEvent) {
         // The colour is passed through PaintUtils.alpha with 255 before it is compared and
         // stored.
         selectedItem = PaintUtils.alpha(selectionModel.getSelectedColor(),255);
         if(!recentColors.contains(selectedItem)) {
             recentColors.add(0, selectedItem);
             fireIntervalAdded(this, 0, 1);
         }
    }

    public void setSelectedItem(Object aItem) {
         if ((selectedItem != null && !selectedItem.equals( aItem )) ||
             selectedItem == null && aItem != null) {
             selectedItem = aItem;
             fireContentsChanged(this, -1, -1);
         }
     }

    public Object getSelectedItem() {
         return selectedItem;
     }

    public int getSize() {
        // The extra slot is the "..." entry; with 3 colours the size is 4, index 3 gives "..." and
        // index 4 gives null.
        return recentColors.size() + 1;
    }

    public Object getElementAt(int idx) {
         if ( idx >= 0 && idx < recentColors.size() )
             return recentColors.get(idx);
         else if (idx == recentColors.size())
             return SHOW_MORE;
         else
             return null;
     }

    public int getIndexOf(Object anItem) {
        // "..." maps to the index just past the colours, which matches getElementAt.
        if(SHOW_MORE.equals(anItem))
            return recentColors.size();
        return recentColors.indexOf(anItem);
    }

}
