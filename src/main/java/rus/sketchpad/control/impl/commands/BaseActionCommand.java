/*
 * Base for commands that forward their execution to an action dispatcher. Each instance builds one
 * ActionControllerEvent, with itself as source, at construction. The instance registers itself as
 * its own interceptor: before running it asks whether the dispatcher is enabled, and after running
 * it reports its id to the keyboard dispatcher. Two static counters track live named and anonymous
 * instances; constructors increase them and finalize decreases them.
 */
package rus.sketchpad.control.impl.commands;

import org.valtenix.command.ActionCommand;
import org.valtenix.command.ActionCommandInterceptor;
import org.valtenix.command.CommandManager;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;

public abstract class BaseActionCommand 
        
        extends ActionCommand
        
        implements ActionCommandInterceptor {

    protected final IActionDispatcher adisp;
    protected final ActionControllerEvent event;
    /**
     * Named instances that have been built and not yet finalized. It is a static counter updated
     * without synchronization.
     */
    protected static int count = 0;
    /**
     * The same count for anonymous instances, built with the constructor that takes no command id.
     */
    protected static int anonymousCount = 0;

    public BaseActionCommand(CommandManager commandManager, String commandId,
            String actionId, Object actionData, IActionDispatcher adisp) {
        super(commandManager, commandId);
        this.adisp = adisp;
        // The single event this command sends to the dispatcher on every execution, with this
        // command as its source.
        this.event = new ActionControllerEvent(this, actionId, actionData);
        count++;
    }

    public BaseActionCommand(CommandManager commandManager, String actionId,
            Object actionData, IActionDispatcher adisp) {
        super(commandManager);
        this.adisp = adisp;
        this.event = new ActionControllerEvent(this, actionId, actionData);
        anonymousCount++;
    }

    protected void setupInterseptors() {

        // The before/after hooks below take effect only once this has been called.
        addInterceptor(this);
    }

    public ActionControllerEvent getEvent() {
        return event;
    }

    public IActionDispatcher getDispatcher() {
        return adisp;
    }

    @Override
    protected void finalize() {
        // Which counter is decreased depends on isAnonymous, so it must agree with the constructor
        // that increased it.
        if (isAnonymous()) {
            anonymousCount--;
        } else {
            count--;
        }
    }

    public boolean beforeExecute(ActionCommand cmd) {
        // The dispatcher's enabled flag is returned as the interceptor's answer before the command
        // runs.
        return getDispatcher().isEnabled();
    }

    public void afterExecute(ActionCommand cmd) {
        // Tells the keyboard dispatcher which command id just ran.
        getCommandManager().getKeyboardDispatcher().activatedCommand(getId());
    }
}
