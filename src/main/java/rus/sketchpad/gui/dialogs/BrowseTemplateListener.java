/*
 * Opens a file chooser for JSP pages that starts from the path in the dialog's URL field, and
 * writes the chosen file's path back into that field; cancelling the chooser leaves the field
 * unchanged.
 */
package rus.sketchpad.gui.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * "Browse" of the template of the import dialog: the chosen file goes into the URL field.
 */
class BrowseTemplateListener implements ActionListener {

    private final ImportJSPDialog dialog;

    BrowseTemplateListener(ImportJSPDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new JspFileFilter());
        String current = dialog.txtURL.getText();
        if (null != current && current.length() > 0) {
            File f = new File(current);
            // A path that is not a folder starts the chooser in its parent folder.
            chooser.setCurrentDirectory(f.isDirectory() ? f : f.getParentFile());
        }
        if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
            dialog.txtURL.setText(chooser.getSelectedFile().getPath());
        }
    }
}
