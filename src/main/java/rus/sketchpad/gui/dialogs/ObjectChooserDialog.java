/*
 * Shows a two-column table with a tick box beside each object's text, starting with the given
 * selection ticked. Ticks are kept in a set beside a copy of the object list. OK and Cancel record
 * which button closed the dialog before disposing it. getReturnValue then walks the list in its
 * own order and returns the ticked objects, or null unless OK was pressed.
 */
package rus.sketchpad.gui.dialogs;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;

/**
 * Lets the user tick some of the given objects; the ticked ones (in the given order) are the
 * return value when OK is pressed.
 */
@TypeDescription(description = "/rus/sketchpad/gui/dialogs/ObjectChooserDialog.xml")
public class ObjectChooserDialog extends SwixmlDialog {

    public JLabel lblTable;
    public JTable tblObjects;
    public JButton btnOK;
    public JButton btnCANCEL;

    private final List objects;
    /**
     * Ticks are looked up by equals and hashCode, so equal objects in the list share one tick.
     */
    private final Set checked = new HashSet();
    private boolean okPressed = false;

    public final Action okAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            okPressed = true;
            dispose();
        }
    };

    public final Action cancelAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            okPressed = false;
            dispose();
        }
    };

    public ObjectChooserDialog(Frame owner, List objects, List selected) {
        // built after the fields, so the layout can bind the actions
        super(owner, false);
        buildGUI();
        // Copied, so later changes to the caller's list do not change the rows.
        this.objects = new ArrayList(objects);
        if (null != selected)
            checked.addAll(selected);
        tblObjects.setModel(new ChoiceModel());
        // No header, no grid lines and a narrow first column leave a plain list of tick boxes with
        // their texts.
        tblObjects.setTableHeader(null);
        tblObjects.setShowGrid(false);
        tblObjects.getColumnModel().getColumn(0).setMaxWidth(30);
        getRootPane().setDefaultButton(btnOK);
        pack();
        setLocationRelativeTo(owner);
    }

    public void setTableLabel(String text) {
        lblTable.setText(text);
        // Packed again because the new label text can change the dialog size.
        pack();
    }

    public boolean wasOkPressed() {
        return okPressed;
    }

    /** The ticked objects, in the order they were given; null when the dialog was cancelled. */
    public Object getReturnValue() {
        if (!okPressed)
            return null;
        // The order comes from the object list, not the order of ticking: with objects a, b and c,
        // and c ticked before a, the result is a, c.
        List result = new ArrayList();
        for (Object o : objects) {
            if (checked.contains(o))
                result.add(o);
        }
        return result;
    }

    private static String describe(Object o) {
        if (o instanceof ICanvasObject) {
            try {
                // by name, as a list of objects to pick: the texts' formatter would write a value
                return ((ICanvasObject) o).toString(FormatType.RICH_TEXT).getText();
            } catch (RuntimeException e) {
                // When the rich text form cannot be made, the object's name is used.
                return ((ICanvasObject) o).getName();
            }
        }
        return String.valueOf(o);
    }

    private class ChoiceModel extends AbstractTableModel {
        public int getRowCount() {
            return objects.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            // Boolean.class makes the table show and edit column 0 as tick boxes.
            return column == 0 ? Boolean.class : String.class;
        }

        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        public Object getValueAt(int row, int column) {
            Object o = objects.get(row);
            return column == 0 ? Boolean.valueOf(checked.contains(o)) : describe(o);
        }

        public void setValueAt(Object value, int row, int column) {
            if (column != 0)
                return;
            Object o = objects.get(row);
            if (Boolean.TRUE.equals(value))
                checked.add(o);
            else
                checked.remove(o);
            // Tells the table to repaint the changed tick.
            fireTableCellUpdated(row, column);
        }
    }
}
