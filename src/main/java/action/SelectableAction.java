package action;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.RootPaneContainer;

import monitor.UserMonitor;

import org.valtenix.command.CommandGroup;
import org.valtenix.command.FrontableCommandGroup;
import org.valtenix.command.ToggleCommandGroup;
import org.valtenix.command.ToggleVetoException;
import org.valtenix.command.MenuFactory;
import org.valtenix.command.ButtonFactory;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.PinningHint;

/**
 * Action command with a selected state that passes its action controller event
 * to the dispatcher.
 */
public class SelectableAction extends ActionControllerCommand {
    

    /**
     * State of the command  
     */
    private boolean selected = false;
    
    // ///////////////////////////////// //
    // Construction and initialization   //
    // ///////////////////////////////// //

    /**
     * Initializes a newly created <code>SelectableAction</code> object with the given id.
     * @param dispatcher Dispatcher that receive selection action controller event
     * @param id Unique id of the command
     */
    private SelectableAction( IActionDispatcher dispatcher, String id ) {
        this( dispatcher, id, null );
    }

    /**
     * Initializes a newly created <code>SelectableAction</code> object with the given id.
     * @param dispatcher Dispatcher that receive selection action controller event
     * @param id Unique id of the command
     * @param object Arbitary command data
     */
    private SelectableAction( IActionDispatcher dispatcher, String id, Object object ) {
        this( dispatcher, id, id, object );
    }

    /**
     * Initializes a newly created <code>SelectableAction</code> object with the given id.
     * @param dispatcher Dispatcher that receive selection action controller event
     * @param id Unique id of the command
     * @param label Short name of the command
     * @param object Arbitary command data
     */
    private SelectableAction( IActionDispatcher dispatcher, String id, String label, Object object ) {
        // The command manager is reached through the dispatcher's application, so the dispatcher
        // must be non-null and already attached to an application with a view manager.
        super( dispatcher.getApplication().getViewManager().getCommandManager(), id, label, object, dispatcher );
    }

    
    private SelectableAction( String anonymousId, IActionDispatcher dispatcher, Object object ) {
        // This constructor passes no id to the command, so the resulting action is anonymous; the
        // given string only becomes the event's label.
        super( dispatcher.getApplication().getViewManager().getCommandManager(), anonymousId, object, dispatcher );
    }

    // /////////////////////////// //
    // Specific methods            //
    // /////////////////////////// //

    /**
     * @see action.ActionControllerCommand#getEvent()
     */
    public ActionControllerEvent getEvent() {
        return event;
    }

    /**
     * @see action.ActionControllerCommand#getDispatcher()
     */
    public IActionDispatcher getDispatcher() {
        return dispatcher;
    }

    // ///////////////////////////////////////////// //
    // Group notification                            //
    // ///////////////////////////////////////////// //

    /**
     * @see org.valtenix.command.ActionCommand#addNotify(org.valtenix.command.CommandGroup)
     */
    public void addNotify( CommandGroup group ) {
        super.addNotify( group );

        // Registration with the superclass happens first, so adding to a toggle group fails only
        // after the group has been notified; toggling is kept out because this class manages its
        // own selected state.
        if ( group instanceof ToggleCommandGroup ) {
            throw new IllegalStateException( "Toggles are prohibited" );
        } else if ( group instanceof FrontableCommandGroup ) {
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
     * Override this method if you need to do extra processing before the
     * <em>selected</em> state of the command changes. Throwing a
     * <tt>ToggleVetoException</tt> will prevent the state from changing.
     * 
     * @param selected
     *            the new <em>selected</em> state of the command.
     * @throws ToggleVetoException
     *             If the selected state is not allowed.
     */
    protected void handleSelection( boolean selected ) throws ToggleVetoException {
        // do nothing
    }

    /**
     * Applies the pinning hint, logs the invocation and passes the event to the
     * dispatcher. The hints of the event are cleared afterwards.
     */
    protected void handleExecute() {
        // The hints are cleared in the finally block so a failing dispatcher or logger cannot
        // leave pinning or other hints on the shared event for the next execution.
        try {
            applyPinningHint();
            UserMonitor.logToolInvoked( this );
            dispatcher.invokeActionController( event );
        } finally {
            event.clearHints();
        }
    }
    
    /**
     * The pinning hint is chosen in priority order: an explicit command hint, then the invoking
     * component's client property, then Ctrl held during invocation; otherwise null is stored.
     */
    private void applyPinningHint() {
        // marshal pinning hint
        Object invoker = getHint( "org.valtenix.command.invoker" );
        PinningHint pinning = (PinningHint) getHint( "pinning-behaviour" );
        if ( pinning == null && invoker instanceof JComponent ) {
            JComponent invokerComp = ( JComponent ) invoker;
            pinning = (PinningHint) invokerComp.getClientProperty( "pinning-behaviour" );
        }
        if ( pinning == null ) {
            // An absent modifiers hint defaults to zero, so no Ctrl pinning is inferred.
            int modifiers = ( (Number) getHint( "org.valtenix.command.modifiers", new Integer(0) ) ).intValue();
            if ( ( modifiers & ActionEvent.CTRL_MASK ) != 0 ) {
                pinning = PinningHint.PIN_ME;
            }
        }
        // A null pinning is still stored, replacing any value left by an earlier execution.
        event.putHint( "pinning-hint", pinning );
    }

    // ///////////////////////////// //
    // Factory methods               //
    // ///////////////////////////// //

    /**
     * @param dispatcher
     * @param id
     * @return the newly created action
     */
    public static SelectableAction create( IActionDispatcher dispatcher, String id ) {
        SelectableAction action = new SelectableAction( dispatcher, id );
        // Named actions are exported so the command manager can find them by id.
        action.export();
        return action;
    }

    /**
     * @param dispatcher
     * @param id
     * @param label
     * @param object
     * @return the newly created action
     */
    public static SelectableAction createWithLabel( IActionDispatcher dispatcher, String id, String label, Object object ) {
        SelectableAction action = new SelectableAction( dispatcher, id, label, object );
        action.export();
        return action;
    }
    
    /**
     * @param dispatcher
     * @param id
     * @param object
     * @return the newly created action
     */
    public static SelectableAction createWithObject( IActionDispatcher dispatcher, String id, Object object ) {
        // Unlike the other factories, this one builds an anonymous action and does not export it.
        return new SelectableAction( id, dispatcher, object );        
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "selectable[" + getId() + "]";
    }

    /**
     * @see org.valtenix.command.ActionCommand#configureButtonStates(javax.swing.AbstractButton)
     */
    protected void configureButtonStates( AbstractButton button ) {
        super.configureButtonStates( button );
        // New buttons pick up the current selected state when they are configured.
        button.setSelected( selected );
    }

    // ////////////////////////////////// //
    // Selection behaviour                //
    // ////////////////////////////////// //

    /**
     * Helper method that changes the selected state of the command.
     * 
     * @param selected
     *            the new selected state.
     */
    protected void applySelection( boolean selected ) {
        boolean oldSelected = this.selected;
        this.selected = selected;
        // update the buttons
        Iterator i = buttonIterator();
        // Every attached button is updated even when the state does not change, which lets a veto
        // restore buttons the user has already toggled.
        while ( i.hasNext() ) {
            AbstractButton button = ( AbstractButton ) i.next();
            button.setSelected( selected );
        }

        // A property change fires only on a real change, so restoring after a veto stays silent
        // when the stored value was never altered.
        if ( oldSelected != selected ) {
            pcs.firePropertyChange( "selected",
                    oldSelected, selected );
        }
    }

    /**
     * Attempts to change the selected state of this command. It gives subclasses
     * the opportunity to veto the change through the
     * {@link #handleSelection(boolean)} method.
     * 
     * @param selected
     *            the proposed <em>selected</em> state.
     * @throws ToggleVetoException
     *             If the change was not allowed.
     */
    protected final void attemptSelection( boolean selected ) throws ToggleVetoException {
        // Selecting the current state again is a no-op and calls no veto hook.
        if ( this.selected != selected ) {
            boolean oldSelected = this.selected;
            try {
                handleSelection( selected );
                // The state is applied only after the subclass accepts it; on a veto the old state
                // is re-applied to the buttons and the exception is rethrown.
                applySelection( selected );
            } catch ( ToggleVetoException ex ) {
                // try to restore the buttons selected state.
                applySelection( oldSelected );
                throw ex;
            }
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public final void setSelected( boolean selected ) {
        try {
            // A veto is swallowed here, so callers cannot tell whether the state changed except
            // through isSelected.
            attemptSelection( selected );
        } catch ( ToggleVetoException e ) {
            // ignore
        }
    }
    
    /**
     * @see org.valtenix.command.ActionCommand#createMenuItem(org.valtenix.command.MenuFactory,
     *      java.lang.String)
     */
    public JMenuItem createMenuItem( MenuFactory menuFactory, String text ) {
        JRadioButtonMenuItem item = menuFactory.createRadioButtonMenuItem();
        attach( item, text );
        return item;
    }
    
    public void requestDefautIn( RootPaneContainer root ) {
    }
        
    /*
     * @see org.valtenix.command.ActionCommand#createButton(org.valtenix.command.ButtonFactory, java.lang.String)
     */
    public AbstractButton createButton( ButtonFactory factory, String armedTipText ) { 
        AbstractButton button = factory.createToggleButton();
        attach( button, armedTipText );
        return button;
    }
}
