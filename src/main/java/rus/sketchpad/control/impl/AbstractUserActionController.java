package rus.sketchpad.control.impl;

import controller.AbstractCommandTool;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionController;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.global.IApplicationGlobal;

/**
 * Base of the interactive controllers that become the dispatcher's user action listener when their
 * command runs ({@link #execute}), and are told through {@link #focusLost()} when they stop
 * receiving the user's input.
 */
public abstract class AbstractUserActionController extends AbstractCommandTool implements IActionController {

	protected AbstractUserActionController(String typeID) {
		super(typeID);
	}

	/**
	 * Enables or disables the routing of all commands to their controllers (while disabled, the
	 * tools and menu commands do nothing), e.g. while an editor gathers objects on the canvas.
	 */
	public static void enableActions(IApplicationGlobal application, boolean enable) {
		// Affects every controller of the dispatcher, not just this one, so callers must re-enable
		// actions when they are done.
		application.getActionDispatcher().setEnabled(enable);
	}

	public void attach(IApplicationGlobal application, IActionDispatcher actionDispatcher) {
		super.attach(application, actionDispatcher);
		// initialize runs after the base class has attached, so subclasses can already use the
		// application and dispatcher there.
		initialize(application, actionDispatcher);
	}

	public void attachQuietly(IApplicationGlobal application, IActionDispatcher actionDispatcher) {
		super.attachQuietly(application, actionDispatcher);
		initialize(application, actionDispatcher);
	}

	/**
	 * Called once the controller knows its dispatcher; subclasses set up their state here.
	 */
	public void initialize(IApplicationGlobal application, IActionDispatcher actionDispatcher) {
	}

	/**
	 * Dispatched actions go through execute, so a subclass overrides execute and both routes stay
	 * the same.
	 */
	public void handleAction(ActionControllerEvent event) {
		execute(event);
	}

	/**
	 * Makes the controller the current user action listener and selects its command.
	 */
	public void execute(ActionControllerEvent event) {
		handleControllerEvent(event);
	}

	/**
	 * Cancels the construction in progress.
	 */
	public void operationCancelled() {
		cancelConstruction();
	}

	/**
	 * Called when the controller is taken off the dispatcher's listener stack.
	 */
	public void focusLost() {
	}

	public void reset2() {
		// The base reset runs first; focusLost then lets subclasses drop their own state.
		super.reset2();
		focusLost();
	}
}
