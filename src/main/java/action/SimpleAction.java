package action;

import org.valtenix.command.CommandGroup;
import org.valtenix.command.FrontableCommandGroup;

import monitor.UserMonitor;

import rus.sketchpad.control.IActionDispatcher;

/**
 * Simple action command that associates with action controller event
 */
public class SimpleAction extends ActionControllerCommand {

    /**
     * Initializes a newly created <code>SimpleAction</code> object with the given id.
     * @param dispatcher Dispatcher that receive selection action controller event
     * @param id Unique id of the command
     */
    private SimpleAction( IActionDispatcher dispatcher, String id ) {
        this( dispatcher, id, null );
    }

    /**
     * Initializes a newly created <code>SimpleAction</code> object with the given id.
     * @param dispatcher Dispatcher that receive selection action controller event
     * @param id Unique id of the command
     * @param object Arbitary command data
     */
    private SimpleAction( IActionDispatcher dispatcher, String id, Object object ) {
        // Without a separate label, the id doubles as the event's label.
        this( dispatcher, id, id, object );
    }

    /**
     * Initializes a newly created <code>SimpleAction</code> object with the given id.
     * @param dispatcher Dispatcher that receive selection action controller event
     * @param id Unique id of the command
     * @param label Short name of the command
     * @param object Arbitary command data
     */
    private SimpleAction( IActionDispatcher dispatcher, String id, String label, Object object ) {
        super( dispatcher.getApplication().getViewManager().getCommandManager(), id, label, object, dispatcher );
    }

    private SimpleAction( String anonymousId, IActionDispatcher dispatcher, Object object ) {
        // No id reaches the command here, so the action is anonymous and uses the given string
        // only as the event label.
        super( dispatcher.getApplication().getViewManager().getCommandManager(), anonymousId, object, dispatcher );
    }
    
    // ///////////////////////////////////////////// //
    // Group notification                            //
    // ///////////////////////////////////////////// //

    /**
     * @see org.valtenix.command.ActionCommand#addNotify(org.valtenix.command.CommandGroup)
     */
    public void addNotify( CommandGroup group ) {
        super.addNotify( group );

        if ( group instanceof FrontableCommandGroup ) {
            ( ( FrontableCommandGroup ) group ).registerCommand( this );
        }
    }

    /**
     * @see org.valtenix.command.ActionCommand#removeNotify(org.valtenix.command.CommandGroup)
     */
    public void removeNotify( CommandGroup group ) {
        super.removeNotify( group );
        if ( group instanceof FrontableCommandGroup ) {
            ( ( FrontableCommandGroup ) group ).unregisterCommand( this );
        }
    }

    // ///////////////////////////////////////// //
    // Selection Event handling                  //
    // ///////////////////////////////////////// //

    /**
     * Logs the invocation and passes the event to the dispatcher. The hints of
     * the event are cleared afterwards.
     */
    protected void handleExecute() {
        // The hints are cleared in the finally block so a failure in logging or dispatching cannot
        // leave hints on the reused event.
        try {
            UserMonitor.logToolInvoked( this );
            dispatcher.invokeActionController( event );
        } finally {
            event.clearHints();
        }
    }

    // ///////////////////////////// //
    // Factory methods               //
    // ///////////////////////////// //

    /**
     * @param dispatcher
     * @param id
     * @return the newly created action
     */
    public static SimpleAction create( IActionDispatcher dispatcher, String id ) {
        SimpleAction action = new SimpleAction( dispatcher, id );
        action.export();
        return action;
    }

    public static SimpleAction createWithLabel( IActionDispatcher dispatcher, String id, String shortName, Object object ) {
        SimpleAction action = new SimpleAction( dispatcher, id, shortName, object );
        action.export();
        return action;
    }

    /**
     * @param dispatcher
     * @param id
     * @param object
     * @return the newly created action
     */
    public static SimpleAction createWithObject( IActionDispatcher dispatcher, String id, Object object ) {
        // This factory creates an anonymous action and does not export it, unlike create and
        // createWithLabel.
        return new SimpleAction( id, dispatcher, object );
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "simple[" + getId() + "]";
    }
}
