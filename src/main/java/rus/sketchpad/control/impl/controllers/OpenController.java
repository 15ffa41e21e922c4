package rus.sketchpad.control.impl.controllers;

import java.io.File;

import javax.swing.JFileChooser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import action.SimpleAction;
import app.resource.FileFilters;
import app.resource.ResourceFactory;
import controller.AbstractTool;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.GuiUtils;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.view.ErrorReporter;

/**
 * Opens a construction file into the workbook (command "open"), or starts an empty one (command
 * "new"). The file comes with the event (a file dropped on the canvas) or is chosen in a file
 * dialog. A modified workbook is offered for saving first.
 */
public class OpenController extends AbstractTool {
    private static final Log log = LogFactory.getLog(OpenController.class);

    /** The folder of the last file opened or saved, where the next dialog starts. */
    private static File lastDirectory = null;

    public OpenController() {
        super("open");
    }

    /** Hint of the "new" command. */
    public static final String HINT_NEW = "new";

    @Override
    protected void register() {
        SimpleAction.create(getActionDispatcher(), getTypeID());
        SimpleAction.createWithLabel(getActionDispatcher(), HINT_NEW, getTypeID(), HINT_NEW);
    }

    @Override
    public void handleAction(ActionControllerEvent event) {
        final IWorkbook workbook = getWorkbook();
        // Runs before both "new" and "open", so cancelling the save question leaves the current
        // workbook untouched.
        if (!ExitController.saveIfModified(workbook, getApplication().getGlobalFactory())) {
            return;
        }
        if (HINT_NEW.equals(event.getDefaultHint())) {
            workbook.clear();
            return;
        }
        // A File hint, such as a file dropped on the canvas, skips the dialog. A cancelled dialog
        // gives null, and then nothing is opened.
        File file = event.getDefaultHint() instanceof File ? (File) event.getDefaultHint() : chooseFile();
        if (file != null) {
            open(workbook, file);
        }
    }

    private File chooseFile() {
        // When the last directory is null, the chooser starts in its default directory.
        final JFileChooser chooser = new JFileChooser(lastDirectory);
        chooser.setFileFilter(FileFilters.APPLICATION_FILTER);
        if (chooser.showOpenDialog(GuiUtils.getRootFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }

    private void open(IWorkbook workbook, File file) {
        // Set before loading, so the folder is remembered even when loading fails.
        lastDirectory = file.getAbsoluteFile().getParentFile();
        try {
            final ResourceStore store = ResourceFactory.filePackage(file);
            workbook.load(store, getApplication().getGlobalFactory());
        } catch (Exception e) {
            log.error("Error in loading file " + file, e);
            ErrorReporter.showError(ResourceHelper.formatMessage("error.loading-construction", file.getPath(),
                    StackTraces.getRootCause(e)));
        }
    }

    static File getLastDirectory() {
        return lastDirectory;
    }

    /**
     * Package access so ExitController can share this folder for its save dialogs.
     */
    static void setLastDirectory(File directory) {
        lastDirectory = directory;
    }
}
