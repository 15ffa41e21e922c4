/*
 * A dispatcher-backed command with no selected state. Running it sends the shared event to the
 * dispatcher and then clears the event's hints. It joins and leaves SpecialCommandGroup
 * registrations after the superclass's own group handling. Named commands come from the
 * createCommand factories, which export them. Anonymous ones come from createAnonymousCommand and
 * are not exported.
 */
package rus.sketchpad.control.impl.commands;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.CommandGroup;
import org.valtenix.command.SpecialCommandGroup;

import rus.sketchpad.control.IActionDispatcher;

public class SimpleActionCommand extends BaseActionCommand {
    private static final Log log = LogFactory.getLog(SimpleActionCommand.class);

    private SimpleActionCommand(IActionDispatcher adisp, String actionId) {
        this(adisp, actionId, null);
    }

    private SimpleActionCommand(IActionDispatcher adisp, String actionId, Object actionData) {
        // The action id also serves as the command id.
        this(adisp, actionId, actionId, actionData);
    }

    private SimpleActionCommand(String actionId, IActionDispatcher adisp) {
        this(actionId, adisp, null);
    }

    private SimpleActionCommand(IActionDispatcher adisp, String commandId, String actionId, Object actionData) {
        super(
                adisp.getApplication().getViewManager().getCommandManager(),
                commandId, actionId, actionData, adisp);
    }

    /**
     * The anonymous variant: no command id is passed to the superclass, so the base class counts
     * it as anonymous.
     */
    private SimpleActionCommand(String actionId, IActionDispatcher adisp, Object actionData) {
        super(
                adisp.getApplication().getViewManager().getCommandManager(),
                actionId, actionData, adisp);
    }

    @Override
    public void addNotify(CommandGroup cmdGroup) {
        // The superclass handles the group first; registration with a SpecialCommandGroup is added
        // on top.
        super.addNotify(cmdGroup);

        if (cmdGroup instanceof SpecialCommandGroup) {
            ((SpecialCommandGroup) cmdGroup).registerCommand(this);
        }
    }

    @Override
    public void removeNotify(CommandGroup cmdGroup) {
        // Mirrors addNotify: superclass removal first, then unregistration from a
        // SpecialCommandGroup.
        super.removeNotify(cmdGroup);

        if (cmdGroup instanceof SpecialCommandGroup) {
            ((SpecialCommandGroup) cmdGroup).unregisterCommand(this);
        }
    }

    @Override
    protected void handleExecute() {
        // No hints are prepared here, unlike the selectable command. The finally block still
        // clears any hints left on the event, even if the controller throws.
        try {
            adisp.invokeActionController(event);
        } finally {
            event.clearHints();
        }
    }

    /**
     * Exported before return, so callers get a command ready to use by its id.
     */
    public static SimpleActionCommand createCommand(IActionDispatcher adisp, String actionId) {
        SimpleActionCommand command = new SimpleActionCommand(adisp, actionId);
        command.export();
        return command;
    }

    public static SimpleActionCommand createCommand(IActionDispatcher adisp, String actionId, Object actionData) {
        SimpleActionCommand command = new SimpleActionCommand(adisp, actionId, actionData);
        command.export();
        return command;
    }

    public static SimpleActionCommand createCommand(IActionDispatcher adisp, String commandId, String actionId, Object actionData) {
        SimpleActionCommand command = new SimpleActionCommand(adisp, commandId, actionId, actionData);
        command.export();
        return command;
    }

    public static SimpleActionCommand createAnonymousCommand(IActionDispatcher adisp, String commandId) {
        // The commandId argument is passed on as the event's action id, because anonymous commands
        // have no command id.
        return new SimpleActionCommand(commandId, adisp);
    }

    public static SimpleActionCommand createAnonymousCommand(IActionDispatcher adisp, String commandId, Object actionData) {
        return new SimpleActionCommand(commandId, adisp, actionData);
    }

    public String toString() {
        // Returns "simple[" plus the command id, which tells these apart from selectable commands
        // in logs.
        return "simple[" + getId() + "]";
    }

}
