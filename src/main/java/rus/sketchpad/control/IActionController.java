package rus.sketchpad.control;

import rus.sketchpad.global.IApplicationGlobal;

/**
 * An action controller as the dispatcher of {@link rus.sketchpad.control.impl.ActionDispatcher}
 * sees it: found by its type ID, initialized when the dispatcher is attached to the application,
 * and executed for each action event routed to it.
 */
public interface IActionController {

	/**
	 * The ID under which the dispatcher finds this controller; the same value routes action events
	 * to it.
	 */
	public String getTypeID();

	/**
	 * Joins the controller to the application and the dispatcher.
	 */
	public void initialize(IApplicationGlobal application, IActionDispatcher actionDispatcher);

	/**
	 * Runs the controller for the action event.
	 */
	public void execute(ActionControllerEvent event);
}
