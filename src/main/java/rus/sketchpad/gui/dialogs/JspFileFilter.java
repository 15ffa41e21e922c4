package rus.sketchpad.gui.dialogs;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter of the import dialog: folders and JSP pages.
 */
class JspFileFilter extends FileFilter {

    /**
     * Folders always pass so the user can move between them. The extension test ignores case.
     */
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".jsp");
    }

    public String getDescription() {
        return "JSP (*.jsp)";
    }
}
