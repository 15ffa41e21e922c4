/*
 * Base for commands that carry an ActionControllerEvent and a dispatcher. Each instance builds its
 * event with itself as source, then registers itself as its own interceptor, so every run passes
 * through beforeExecute and afterExecute. beforeExecute answers with the dispatcher's enabled
 * flag. afterExecute asks the command manager's keyboard dispatcher to switch the state kept for
 * this id. Static counters track live named and anonymous instances: the constructors raise them
 * and finalize lowers them.
 */
package action;

import org.valtenix.command.ActionCommand;
import org.valtenix.command.CommandManager;
import org.valtenix.command.ActionCommandInterceptor;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;

abstract public class ActionControllerCommand extends ActionCommand implements ActionCommandInterceptor {
    

    protected final IActionDispatcher dispatcher;
    
    protected final ActionControllerEvent event;
    
    /**
     * Shared by all subclasses and only counts, so one counter sums every kind of named command.
     */
    protected static int count = 0;
    
    protected static int anonymousCount = 0;
    
    public ActionControllerCommand(CommandManager manager, String id, String shortName, Object object, IActionDispatcher dispatcher ) {        
        super( manager, id );
        this.dispatcher = dispatcher;
        this.event = new ActionControllerEvent( this, shortName, object );
        count++;
        // Comes last so the dispatcher and event read by the callbacks are already assigned.
        registerInterceptor();
    }
    
    public ActionControllerCommand(CommandManager manager, String anonymousId, Object object, IActionDispatcher dispatcher ) {        
        super( manager );
        this.dispatcher = dispatcher;
        this.event = new ActionControllerEvent( this, anonymousId, object );
        anonymousCount++;
        registerInterceptor();
    }
    
    public ActionControllerEvent getEvent() {
        return event;
    }
    
    public IActionDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * @throws Throwable
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable {
        super.finalize();
        // Which counter is lowered depends on the inherited isAnonymous(), not on which
        // constructor ran.
        if ( isAnonymous() )
            anonymousCount--;
        else
            count--;
    }
    
    /**
     * Called from the constructors, so an override runs before the subclass's own fields are
     * initialized.
     */
    protected void registerInterceptor() {
        addInterceptor( this );
    }
    
    /*
     * @see org.valtenix.command.ActionCommandInterceptor#beforeExecute(org.valtenix.command.ActionCommand)
     */
    public boolean beforeExecute( ActionCommand command ) {
        return getDispatcher().isEnabled();
    }
    
    /*
     * @see org.valtenix.command.ActionCommandInterceptor#afterExecute(org.valtenix.command.ActionCommand)
     */
    public void afterExecute( ActionCommand command ) {
        getCommandManager().getKeyboardDispatcher().switchCommandState( getId() );
    }

}
