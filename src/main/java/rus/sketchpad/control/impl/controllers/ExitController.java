package rus.sketchpad.control.impl.controllers;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import action.SimpleAction;
import app.resource.FileFilters;
import app.resource.ResourceFactory;
import controller.AbstractTool;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.GuiUtils;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.storage.TypeSerializer;
import rus.sketchpad.view.ErrorReporter;

/**
 * Leaves the program (the "exit" command, and closing the main window). A modified workbook is
 * offered for saving first; cancelling that question keeps the program running. Also saves the
 * workbook (commands "save" and "save-as").
 */
public class ExitController extends AbstractTool {
    private static final Log log = LogFactory.getLog(ExitController.class);

    public ExitController() {
        super("exit");
    }

    /** Hints of the "save" and "save-as" commands. */
    public static final String HINT_SAVE = "save";
    public static final String HINT_SAVE_AS = "save-as";

    /**
     * All three actions route to this tool's type ID, and the hint tells save and save-as apart
     * from exit.
     */
    @Override
    protected void register() {
        SimpleAction.create(getActionDispatcher(), getTypeID());
        SimpleAction.createWithLabel(getActionDispatcher(), HINT_SAVE, getTypeID(), HINT_SAVE);
        SimpleAction.createWithLabel(getActionDispatcher(), HINT_SAVE_AS, getTypeID(), HINT_SAVE_AS);
    }

    @Override
    public void handleAction(ActionControllerEvent event) {
        final IApplicationGlobal application = getApplication();
        if (HINT_SAVE.equals(event.getDefaultHint())) {
            save(getWorkbook(), application.getGlobalFactory(), false);
            return;
        }
        if (HINT_SAVE_AS.equals(event.getDefaultHint())) {
            save(getWorkbook(), application.getGlobalFactory(), true);
            return;
        }
        // Exit stops here when the user cancels the save question or saving fails.
        if (!saveIfModified(getWorkbook(), application.getGlobalFactory())) {
            return;
        }
        log.info("exit");
        // Order: the application is shut down first, then the window is released, then the JVM
        // ends with status 0.
        application.destroy();
        final Frame frame = GuiUtils.getRootFrame();
        if (frame != null) {
            frame.dispose();
        }
        System.exit(0);
    }

    /**
     * Asks whether to save a modified workbook and saves it when the answer is yes.
     *
     * @return false when the user cancels (or the save fails), so the caller must stop
     */
    static boolean saveIfModified(IWorkbook workbook, TypeSerializer serializer) {
        if (workbook == null || !workbook.isModified()) {
            return true;
        }
        final int answer = JOptionPane.showConfirmDialog(GuiUtils.getRootFrame(),
                ResourceHelper.getString("gui.warning.save-changes"),
                ResourceHelper.getString("global.application.name"),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // No goes on without saving. Cancel and closing the dialog (CLOSED_OPTION) both fall to
        // the next check and stop the caller.
        if (answer == JOptionPane.NO_OPTION) {
            return true;
        }
        if (answer != JOptionPane.YES_OPTION) {
            return false;
        }
        return save(workbook, serializer, false);
    }

    /**
     * Saves the workbook where it came from, or into a file chosen in a dialog (always chosen
     * when <code>choose</code> is set).
     *
     * @return true when the workbook was saved
     */
    static boolean save(IWorkbook workbook, TypeSerializer serializer, boolean choose) {
        ResourceStore store = workbook.getSource();
        // A dialog is needed when it is forced or when the source is not a local file: a workbook
        // with no source, no URL, or a non-file URL.
        if (choose || store == null || store.toURL() == null || !"file".equals(store.toURL().getProtocol())) {
            final JFileChooser chooser = new JFileChooser(OpenController.getLastDirectory());
            chooser.setFileFilter(FileFilters.APPLICATION_FILTER);
            if (chooser.showSaveDialog(GuiUtils.getRootFrame()) != JFileChooser.APPROVE_OPTION) {
                return false;
            }
            File file = chooser.getSelectedFile();
            // Example: "sketch" gets the application extension added, while "sketch.v2" is kept as
            // typed because it already has a dot.
            if (file.getName().indexOf('.') < 0) {
                file = new File(file.getPath() + "." + FileFilters.EXTENSION);
            }
            // Stored in OpenController, so open and save dialogs start in the same folder.
            OpenController.setLastDirectory(file.getAbsoluteFile().getParentFile());
            store = ResourceFactory.filePackage(file);
        }
        try {
            workbook.save(store, serializer);
            return true;
        } catch (Exception e) {
            log.error("Error in saving " + store.getName(), e);
            ErrorReporter.showError(ResourceHelper.formatMessage("error.saving-construction", store.getName(),
                    StackTraces.getRootCause(e)));
            return false;
        }
    }
}
