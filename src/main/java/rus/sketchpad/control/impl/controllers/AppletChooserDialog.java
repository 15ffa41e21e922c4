/*
 * Shows a table of objects with a checkbox column and a formatted text column, letting the user
 * pick a subset. The chosen list starts as a copy of the given selection and is edited in place as
 * boxes are toggled; OK keeps it, while Cancel or closing the window replaces it with an empty
 * list. After the dialog closes, callers read wasOkPressed and getReturnValue.
 */
package rus.sketchpad.control.impl.controllers;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.gui.dialogs.SwixmlDialog;
import richtext.ObjectFormatter;

@TypeDescription(description = "/rus/sketchpad/control/impl/controllers/AppletChooserDialog.xml")
public class AppletChooserDialog extends SwixmlDialog {
    private boolean okPressed = false;

    protected JTable objectsTable;
    private final ObjectFormatter formatter;
    private final String[] columnNames;
    protected List objects;
    protected List selectedObjects;
    public JCheckBox chkImportInSeparatedSheets;
    public JLabel lblTable;

    /**
     * OK hides and disposes the dialog but leaves selectedObjects as edited.
     */
    public final Action okAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            okPressed = true;
            setVisible(false);
            dispose();
        }
    };
    public final Action cancelAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            okPressed = false;
            // Collections.EMPTY_LIST is immutable, so a caller that tries to modify the returned
            // list gets UnsupportedOperationException.
            selectedObjects = Collections.EMPTY_LIST;
            setVisible(false);
            dispose();
        }
    };

    public AppletChooserDialog(Frame owner,
                               List objects, List selection,
                               ObjectFormatter formatter, String[] columnNames) {
        super(owner, false);
        this.formatter = formatter;
        this.columnNames = columnNames;
        // setup uses objectsTable at once, so buildGUI is called first.
        buildGUI();
        setup(objects, selection);
    }

    public AppletChooserDialog(Frame owner, String title,
                               List objects, List selection,
                               ObjectFormatter formatter, String[] columnNames) {
        this(owner, objects, selection, formatter, columnNames);
        setTitle(title);
    }

    private void setup(final List objects, List selection) {
        this.objects = objects;
        // Copying the selection keeps toggles in the table from changing the caller's list.
        selectedObjects = new ArrayList(selection);
        objectsTable.setModel(new ObjectsTableModel(formatter, columnNames));
        objectsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        // Column 0 holds the checkboxes and is pinned to 20 pixels; AUTO_RESIZE_LAST_COLUMN gives
        // any extra width to the text column.
        TableColumn boolcol = objectsTable.getTableHeader().getColumnModel().getColumn(0);
        boolcol.setMaxWidth(20);
        boolcol.setMinWidth(20);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                // Closing the window acts like Cancel for the returned list; okPressed is not
                // touched here.
                selectedObjects = Collections.EMPTY_LIST;
            }
        });
        pack();
    }

    public void setTableLabel(String aString) {
        lblTable.setText(aString);
    }

    public JTable getObjectsTable() {
        return objectsTable;
    }

    public void setObjectsTable(JTable objectsTable) {
        this.objectsTable = objectsTable;
    }

    public Object getReturnValue() {
        return selectedObjects;
    }

    public boolean wasOkPressed() {
        return okPressed;
    }

    /**
     * Reads the dialog's objects and selectedObjects directly, so rows always reflect the current
     * selection; columnNames needs at least two entries because getColumnName indexes it for both
     * columns.
     */
    private class ObjectsTableModel extends AbstractTableModel {
        private final ObjectFormatter formatter;
        private final String[] columnNames;

        public ObjectsTableModel(ObjectFormatter formatter, String[] columnNames) {
            this.formatter = formatter;
            this.columnNames = columnNames;
        }

        public int getRowCount() {
            return objects.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            Object obj = objects.get(rowIndex);
            if (columnIndex == 0) {
                // Column 0 shows whether the row's object is in the selection, found with
                // contains, so equal objects share one checked state.
                return selectedObjects.contains(obj);
            } else {
                if (columnIndex == 1) {
                    return formatter.format(obj);
                }
                return null;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Only column 0 is editable; checking adds the row's object and unchecking removes one
            // occurrence of it.
            if (columnIndex == 0) {
                if (Boolean.TRUE.equals(aValue)) {
                    selectedObjects.add(objects.get(rowIndex));
                } else {
                    selectedObjects.remove(objects.get(rowIndex));
                }
            }
        }

        @Override
        public Class getColumnClass(int columnIndex) {
            if (columnIndex == 0) {
                return Boolean.class;
            }
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }
    }
}
