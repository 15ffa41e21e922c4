package rus.sketchpad.gui.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

/**
 * The file chooser of the import dialog: approving runs the export and closes the dialog,
 * cancelling closes it.
 */
class ImportFileChooserListener implements ActionListener {

    private final ImportJSPDialog dialog;

    ImportFileChooserListener(ImportJSPDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Only the approve and cancel commands act; any other chooser command leaves the dialog open.
     * The export runs before the dialog is disposed.
     */
    public void actionPerformed(ActionEvent e) {
        if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
            dialog.export();
            dialog.dispose();
        } else if (JFileChooser.CANCEL_SELECTION.equals(e.getActionCommand())) {
            dialog.dispose();
        }
    }
}
