package rus.sketchpad.control;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.valtenix.command.ActionCommand;

/**
 * The parameter object which holds parametrization data for action controller.
 * It includes the following  elements:<ul>
 * <li> a command action which has been executed by user
 * <li> an ID of action controller which reported action command
 * <li> a map of additional hints which help controller to execute user
 * request properly
 *
 *
 */
public class ActionControllerEvent {
	
	private final String controllerID;

	private Object defaultHint;
	
	private final Map hints;
	
	private final ActionCommand actionCommand;
	
	/**
	 * Creates a new instance of parameter object.
	 * @param commandAction user actio command often associated with menu item or
	 * tool bar button.
	 * @param controllerId an ID of controller which reported this actiion
	 */
	public ActionControllerEvent(ActionCommand commandAction, String controllerId) {
		super();
		this.actionCommand = commandAction;
		this.controllerID = controllerId;
		// Hints are mutable through putHint and clearHints; getHints gives only a read-only view.
		hints = new HashMap(7);
	}

	/**
	 * Creates a new instance of parameter object.
	 * @param commandAction user actio command often associated with menu item or
	 * toolbar button.
	 * @param controllerId an ID of controller which reported this actiion
	 * @param defaultHint default hint
	 */
	public ActionControllerEvent(
		ActionCommand commandAction, 
		String controllerId,
		Object defaultHint) {
	    this(commandAction, controllerId);
	    // Goes through the setter, so a null default hint is simply stored.
	    setDefaultHint(defaultHint);
	}

	public String getControllerID() {
		return controllerID;
	}

	public void putHint(Object name, Object object) {
	    hints.put(name, object);
	}
	
	public void setDefaultHint(Object object) {
	    defaultHint = object;
	}

	public Object getHint(Object name) {
		return hints.get(name);
	}
	
	public Object getDefaultHint() {
		return defaultHint;
	}
	
	public Map getHints() {
		// The view is live: later putHint or clearHints calls show through it, but callers cannot
		// change the map by way of it.
		return Collections.unmodifiableMap(hints);
	}
	
	public void clearHints() {
	    hints.clear();
	}
	
	public ActionCommand getActionCommand() {
		return actionCommand;
	}
	
	@Override
	public String toString() {
	    // Hints print in HashMap order, which is not insertion order.
	    return "[" + controllerID + ", " + actionCommand + ", " + hints + "]";
	}

}
