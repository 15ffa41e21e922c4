package rus.sketchpad.control;

import rus.sketchpad.global.IApplicationGlobal;

/** 
 * An action controller which is attached to an action dispatcher and
 * handles the action events routed to it.
 *
 * <p>
 * 
 * @see rus.sketchpad.control.UserActionListener
 * @see rus.sketchpad.control.ActionControllerEvent
 */
public interface ActionController {
	
	/**
	 * Returns an impl ID for this controller.<br>
	 * Impl ID is a unique ID of the controller and it is used to
	 * perform 1-1 type-id mappings for fast access to controller
	 * by it's ID
	 * 
	 * @return controller ID for 1-1 mapping between IDs and controllers.
	 */
	public String getTypeID();
		
	/**
	 * Attaches controller to the specified dispatcher.
	 * @param application the underlying application.
	 * @param actionDispatcher an action dispatcher to work with
	 */
	public void attach(IApplicationGlobal application, IActionDispatcher actionDispatcher);
	
	/**
	 * This method must be called before detaching contoller from dispatcher and
	 * it will let controller to perform some cleanup operations.
	 * @param application the underlying application.
	 * @param actionDispatcher at this point of time this is the current dispatcher
	 * instance (normally it is for which the controller has been attached).
	 */
	public void beforeDetach(IApplicationGlobal application, IActionDispatcher actionDispatcher);
	
	/**
	 * Detaches the controller.<br>
	 * This method will allow to remove any reference to top-level object like
	 * dispatcher that is not garbage itself.
	 * @see #attach(IApplicationGlobal, IActionDispatcher)
	 */
	public void detach();

	/**
	 * Dispatches the action event specified. 
	 * @param event an event to dispatch
	 */
	public void dispatch(ActionControllerEvent event);
	

	/**
	 * Attaches the controller and registers its commands again (after the commands were rebuilt).
	 */
	public void reinitGUI(IApplicationGlobal application, IActionDispatcher actionDispatcher);

	/**
	 * Attaches the controller to the dispatcher without touching the commands.
	 */
	public void bindToDispatcher(IApplicationGlobal application, IActionDispatcher actionDispatcher);

	/**
	 * Runs the controller for the event.
	 */
	public void invoke(ActionControllerEvent event);
}
