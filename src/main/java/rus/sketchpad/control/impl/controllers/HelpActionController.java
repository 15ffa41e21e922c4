/*
 * Handles the help menu actions. register creates one action for each of the about, intro,
 * quick-start, reference and manual entries, and every event goes to showHelp. The about action
 * opens the about dialog; any other action takes the event's default hint as a help topic id and
 * passes it to the application's help broker. An error message naming the topic is shown if the
 * broker returns false or throws; when it throws, the exception is also logged and its root cause
 * is added to the message.
 */
package rus.sketchpad.control.impl.controllers;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import action.SimpleAction;
import controller.AbstractTool;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.AboutDialog;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.view.ErrorReporter;

public final class HelpActionController extends AbstractTool {
    private static final Log log = LogFactory.getLog(HelpActionController.class);

    private SimpleAction aboutAction;
    private SimpleAction introAction;
    private SimpleAction quickStartAction;
    private SimpleAction referenceAction;
    private SimpleAction manualAction;

    public HelpActionController() {
        super("help");
    }

    @Override
    protected void register() {
        introAction = SimpleAction.createWithLabel(getActionDispatcher(), "help:intro",
            getTypeID(), "intro");
        quickStartAction = SimpleAction.createWithLabel(getActionDispatcher(), "help:quick-start",
            getTypeID(), "quick-start");
        referenceAction = SimpleAction.createWithLabel(getActionDispatcher(), "help:reference",
            getTypeID(), "reference");
        // Unlike the three actions above, the manual action uses the controller's own type id as
        // its action id.
        manualAction = SimpleAction.createWithLabel(getActionDispatcher(), getTypeID(),
            getTypeID(), "manual");
        aboutAction = SimpleAction.createWithLabel(getActionDispatcher(), "about", "help", "about");
    }

    @Override
    public void handleAction(ActionControllerEvent event) {
        showHelp(event);
    }

    public void showHelp(ActionControllerEvent event) {
        // Compared by identity with the instance created in register.
        if (event.getActionCommand() == aboutAction) {
            new AboutDialog().setVisible(true);
        } else {
            // The cast assumes the default hint is a String; the same id goes into both error
            // messages below.
            String id = (String)event.getDefaultHint();
            try {
                if (!getApplication().getHelpBroker().showTopic(id)) {
                    // The empty last argument fills the slot that holds the root cause in the
                    // exception case.
                    ErrorReporter.showError(ResourceHelper.formatMessage("error.showing-help", id, ""));
                }
            } catch (Exception ex) {
                log.error("Error in showing help", ex);
                ErrorReporter.showError(ResourceHelper.formatMessage("error.showing-help",
                    id, StackTraces.getRootCause(ex)));
            }
        }
    }
}
