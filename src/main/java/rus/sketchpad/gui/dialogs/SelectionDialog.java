/*
 * Shows a list of items beside OK and Cancel buttons in a form layout and records the chosen item
 * as the dialog's return value. OK or a double-click on a selected row stores the selected value.
 * Cancel stores null. Each of these paths then disposes the dialog, and the caller reads the
 * result through the return value kept by AbstractInputDialog.
 */
package rus.sketchpad.gui.dialogs;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;

import app.UiUtils;
import rus.sketchpad.global.ResourceHelper;

public class SelectionDialog extends AbstractInputDialog implements ActionListener {

    public static final String OK_COMMAND = "OK";
    public static final String CANCEL_COMMAND = "CANCEL";

    protected JList list = null;

    public SelectionDialog(Frame owner, String title, String name, Object[] items, final Object currentItem) throws HeadlessException {
        super(owner, title);

        list = new JList(items);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click while nothing is selected is ignored and keeps the dialog open.
                if (e.getClickCount() == 2) {
                    if (!list.isSelectionEmpty()) {
                        setReturnValue(list.getSelectedValue());
                        dispose();
                    }
                }
            }
        });
        // Selects and scrolls to the current item; when that item is not among the items, no row
        // is selected.
        list.setSelectedValue(currentItem, true);

        JButton okButton = new JButton(ResourceHelper.getString("gui.editor.dialog.okbutton"));
        okButton.setActionCommand(OK_COMMAND);
        okButton.addActionListener(this);
        getRootPane().setDefaultButton(okButton);
        JButton cancelButton = new JButton(ResourceHelper.getString("gui.editor.dialog.cancelbutton"));
        cancelButton.setActionCommand(CANCEL_COMMAND);
        cancelButton.addActionListener(this);

        // Build dialog layout
        FormLayout formLayout = new FormLayout("fill:max(90dlu;pref):grow, 6dlu, pref", // 3 columns
                "pref, pref, 2dlu, pref, fill:max(80dlu;pref):grow"); // 5 rows

        DefaultFormBuilder builder = new DefaultFormBuilder(formLayout);
        builder.setDefaultDialogBorder();

        CellConstraints cc = new CellConstraints();

        builder.addSeparator(name, cc.xyw(1, 1, 3));
        // The list spans rows 2 to 5, so the growing last row gives it the extra height, while the
        // buttons sit in rows 2 and 4 of the third column beside it.
        builder.add(new JScrollPane(list), cc.xywh(1, 2, 1, 4));
        builder.add(okButton, cc.xy(3, 2));
        builder.add(cancelButton, cc.xy(3, 4));

        // Show dialog
        getContentPane().add(builder.getPanel(), BorderLayout.CENTER);
        getRootPane().setDefaultButton(okButton);

        list.requestFocusInWindow();
        pack();
        UiUtils.centerDialogOnParent(this);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals(OK_COMMAND)) {
            // getSelectedValue yields null when nothing is selected, so OK with an empty selection
            // returns the same as Cancel.
            setReturnValue(list.getSelectedValue());
        } else {
            // Any command other than OK counts as cancel.
            setReturnValue(null);
        }
        dispose();
    }
}
