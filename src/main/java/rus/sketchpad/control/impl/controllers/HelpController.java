/*
 * Serves two commands under one controller type: an about command that opens an AboutDialog, and a
 * help command that opens a help topic through the application's help broker.
 * initializeActionCommand creates both commands. execute tells them apart by comparing the event's
 * command with the stored about command by reference. Failures from the help broker are logged and
 * shown in an error dialog, so they do not leave execute.
 */
package rus.sketchpad.control.impl.controllers;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.AbstractActionController;
import rus.sketchpad.control.impl.commands.SimpleActionCommand;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.gui.dialogs.AboutDialog;
import rus.sketchpad.helpers.Debug;
import rus.sketchpad.view.ViewHelpers;

/**
 * Для обработки помощи
 */
public final class HelpController extends AbstractActionController {
    /**
     * Logger for this class
     */
    private static final Log LOG = LogFactory.getLog(HelpController.class);

    /**
     * ID типа.
     */
    public static final String TYPE_ID = "help";

    /**
     * Ид помощи о.
     */
    public static final String ABOUT_ID = "about";
    /**
    * Подсказка о.
    */
    public static final String ABOUT_HINT = "about";

    /**
     * Команда о.
     */
    private SimpleActionCommand aboutCommand;
    /**
     * Команда помощи.
     */
    private SimpleActionCommand helpCommand;

    /**
     * Конструктор
     */
    public HelpController() {
        super(TYPE_ID);
    }

    /**
     * Инициализация команлы.
     */
    protected void initializeActionCommand() {
        // The help command uses the controller's type id as both its id and its type. Its hint,
        // main-index, is what execute later passes to the help broker as the help id.
        this.helpCommand = SimpleActionCommand.createCommand(getActionDispatcher(), getTypeID(), getTypeID(), "main-index");
        // The about command also uses TYPE_ID as its type, so both commands reach this controller.
        // The about branch never reads this hint.
        this.aboutCommand = SimpleActionCommand.createCommand(getActionDispatcher(), ABOUT_ID, TYPE_ID, ABOUT_HINT);
    }

    /**
     * Выполнить.
     *
     * @param e
     */
    public void execute(final ActionControllerEvent e) {
        // This is a reference comparison. Any other command, helpCommand included, falls through
        // to the help branch.
        if (e.getActionCommand() == aboutCommand) {
            final AboutDialog dialog = new AboutDialog();
            dialog.setVisible(true);
        } else {
            // The default hint is cast to String, so a hint of another type fails here, before the
            // try block. For helpCommand the value is main-index.
            final String helpID = (String)e.getDefaultHint();
            try {
                getApplication().getHelpBroker().showHelp(helpID);
            } catch (final Exception ex) {
                LOG.error("Error in showing help", ex);
                // The message is built from the help id and the root cause that Debug.getRootCause
                // finds for the exception.
                ViewHelpers.showErrorDialog(
                    SketchpadResources.formatMessage(
                        "error.showing-help", helpID, Debug.getRootCause(ex)
                    )
                );
            }
        }
    }
}
