/*
 * Turns AWT key events into command runs through a state machine of State objects. Each event
 * becomes a text key such as "Ctrl+Shift S", which the current state looks up in its press or
 * release maps; InheritingState falls back to the states named by pressFallbackId and
 * typeFallbackId. Entering a CommandCallState runs a command, while a TransitionState forwards to
 * another state. A state reached through a release binding stays temporary until that key is
 * released. States, including the default one, must be registered before bindKey or reset, and
 * reset or a transition must run before the first key event.
 */
package controller;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.ActionCommand;
import org.valtenix.command.CommandManager;

import rus.sketchpad.control.PinningHint;

/**
 * dispatches key events to command calls using a finite state machine model
 */
public class KeyboardDispatcher implements KeyBindingTarget, KeyListener {
	private static final Log log = LogFactory.getLog(KeyboardDispatcher.class);

	/**
	 * Numbers instances so that log lines and toString can tell dispatchers apart.
	 */
	private static int instanceCount = 0;
	private transient int counter = ++instanceCount;
	/**
	 * Every state object registered or created by bindKey.
	 */
	private final Collection states = new ArrayList(512);
	/**
	 * Lookup by state id for transitionTo, getState and bindKey; a later entry under the same id
	 * replaces the earlier one.
	 */
	private final Map statesById = new HashMap(256);
	/**
	 * CommandCallStates keyed by command id; only registerState fills it, and switchCommandState
	 * reads it.
	 */
	private final Map commandStates = new HashMap(128);

	/**
	 * The key handlers use this without a null check, so it must be set before the first event.
	 */
	private State currentState;
	/**
	 * Ids of the states that InheritingState consults when its own maps miss; release lookups use
	 * typeFallbackId.
	 */
	private final String pressFallbackId;
	private final String typeFallbackId;
	private final String defaultStateId;
	/**
	 * Compared with the text of typed keys, which never carry modifiers, so it must be a single
	 * upper-cased character string.
	 */
	private final String resetKey;

	/**
	 * The key handlers do nothing while this is false.
	 */
	private boolean active = true;

	/**
	 * Kept so that detach can remove the listener again.
	 */
	private Component component;


	private final CommandManager commandManager;

	public KeyboardDispatcher(String pressFallbackId,
							  String typeFallbackId,
							  String defaultStateId,
							  String resetKey,
							  CommandManager commandManager) {
		super();
		this.commandManager = commandManager;
		this.pressFallbackId = pressFallbackId;
		this.typeFallbackId = typeFallbackId;
		this.defaultStateId = defaultStateId;
		this.resetKey = resetKey;
	}


	/**
	 * attaches the dispatcher to a top-level component as its key listener
	 */
	public void attach(Component component) {
		// Attaching again replaces the remembered component, so detach only removes the listener
		// from the latest one.
		this.component = component;
		this.component.addKeyListener(this);
		log.debug("attached #" + counter + " to " + this.component);
	}

	/**
	 * detaches the dispatcher from the top-level component, if attached
	 */
	public void detach() {
		if (component != null) {
			component.removeKeyListener(this);
			log.debug("detached #" + counter + " from " + component);
		}
	}

	/**
	 * reset into the default state
	 */
	public void reset() {
		// Throws IllegalStateException if nothing is registered under defaultStateId; a
		// CommandCallState default runs its command.
		transitionTo(defaultStateId);
	}

	/**
	 * delegated method of KeyListener - dispatches to currently bound command call
	 */
	public void keyPressed(KeyEvent event) {
		log.debug("key pressed:" + event);
		if (active) {
			currentState.handlePress(event, this);
		}
	}

	/**
	 * delegated method of KeyListener - dispatches to currently bound command call
	 */
	public void keyTyped(KeyEvent event) {
		// Typed events have no key code, so the text comes from the character: typing a gives "A".
		dispatchKey(keyEventToKey(event));
	}

	/**
	 * dispatches a key to the current state, or if the key matches the
	 * reset key, resets the dispatcher into the default state.
	 * The reset key is checked regardless of the current state.
	 */
	private void dispatchKey(Object key) {
		if (active) {
			// The reset key is checked before the current state gets the key.
			if (resetKey.equals(key)) {
				transitionTo(defaultStateId);
				return;
			}
			currentState.handleTyped(key, this);
		}
	}

	/**
	 * delegated method of KeyListener - dispatches to currently bound command call
	 */
	public void keyReleased(KeyEvent event) {
		if (active) {
			// Only a temporary state, one with a previousState, reacts to releases.
			currentState.handleRelease(event, this);
		}
	}

	public void bindKey(KeyStroke stroke, String commandId) {
		// A null stroke binds nothing.
		if (stroke == null) {
			return;
		}
		log.debug("binded[" + counter + "]:" + stroke + " -> " + commandId);
		// Reuses the CommandCallState stored under this command id, so several strokes can share
		// one state.
		CommandCallState commandState = findOrCreateCommandState(commandManager, commandId);
		// The default state must already be registered, because getState's result is used without
		// a null check.
		getState(defaultStateId).bindPress(stroke, commandState);
	}

	private CommandCallState findOrCreateCommandState(CommandManager commandManager, String commandId) {
		// An entry under this id that is not a CommandCallState is replaced in statesById by the
		// new one below, but stays in states.
		if (statesById.containsKey(commandId)) {
			State existing = (State) statesById.get(commandId);
			if (existing instanceof CommandCallState) {
				return (CommandCallState) existing;
			}
		}
		// The state id equals the command id and active is true, so entering runs the command even
		// without buttons; it is not added to commandStates.
		CommandCallState created = new CommandCallState(commandManager, commandId, true);
		states.add(created);
		statesById.put(commandId, created);
		return created;
	}

	private void transitionTo(String stateId) {
		State state = getState(stateId);
		// An unknown id throws instead of leaving currentState unchanged.
		if (state == null) {
			throw new IllegalStateException("Attempted to transition to state which does not exist: " + stateId);
		}
		enterState(state);
	}

	private void enterState(State state) {
		// Clearing the outgoing state's previousState ends its temporary mode, so it handles
		// presses again next time.
		if (currentState != null && currentState != state) {
			currentState.previousState = null;
		}
		// Set before enter so that a TransitionState, which calls transitionTo from enter, leaves
		// its target as current rather than itself.
		currentState = state;
		state.enter(null, this);
	}

	private void enterTemporaryState(State state) {
		// enter receives the still-current state as previous; handleRelease later returns to it.
		state.enter(currentState, this);
		currentState = state;
	}

	private void registerCommandState(String commandId, State state) {
		commandStates.put(commandId, state);
	}

	/**
	 * Sets currentState without calling enter(), so no command runs and the new state's
	 * previousState is left as it was; the state being left loses its previousState. An unknown
	 * id is ignored.
	 */
	public void switchCommandState(String commandId) {
		State state = (State) commandStates.get(commandId);
		if (null != state) {
			if (currentState != null && currentState != state) {
				currentState.previousState = null;
			}
			currentState = state;
		}
	}

	/**
	 * Called after a command has run: the keyboard state follows that command.
	 */
	public void activatedCommand(String commandId) {
		switchCommandState(commandId);
	}

	private static Object keyEventToKey(KeyEvent event) {
		// Presses and releases of one key give the same text, because strokeToKey ignores the
		// release flag.
		return strokeToKey(KeyStroke.getKeyStrokeForEvent(event));
	}

	/**
	 * Key bindings and events both go through this, so they match: Ctrl+Shift+S gives "Ctrl+Shift
	 * S" and a plain F2 gives "F2".
	 */
	private static Object strokeToKey(KeyStroke stroke) {
		String modifiers = modifiersToText(stroke.getModifiers());
		String keyText;
		// Typed strokes have VK_UNDEFINED, so their character is used instead.
		if (stroke.getKeyCode() != KeyEvent.VK_UNDEFINED) {
			keyText = KeyEvent.getKeyText(stroke.getKeyCode()).toUpperCase();
		} else {
			keyText = String.valueOf(stroke.getKeyChar()).toUpperCase();
		}
		// Without modifiers there is no leading space.
		if (stroke.getModifiers() == 0) {
			return keyText;
		} else {
			return modifiers + " " + keyText;
		}
	}

	/**
	 * Names come in a fixed order (Meta, Ctrl, Alt, Shift, Alt Graph, Button1) whatever the press
	 * order, so equal modifier sets give equal text.
	 */
	private static String modifiersToText(int modifiers) {
		StringBuilder builder = new StringBuilder();
		if ((modifiers & KeyEvent.META_MASK) != 0) {
			builder.append("Meta");
			builder.append("+");
		}
		if ((modifiers & KeyEvent.CTRL_MASK) != 0) {
			builder.append("Ctrl");
			builder.append("+");
		}
		if ((modifiers & KeyEvent.ALT_MASK) != 0) {
			builder.append("Alt");
			builder.append("+");
		}
		if ((modifiers & KeyEvent.SHIFT_MASK) != 0) {
			builder.append("Shift");
			builder.append("+");
		}
		if ((modifiers & KeyEvent.ALT_GRAPH_MASK) != 0) {
			builder.append("Alt Graph");
			builder.append("+");
		}
		if ((modifiers & KeyEvent.BUTTON1_MASK) != 0) {
			builder.append("Button1");
			builder.append("+");
		}
		// Drops the trailing "+"; an empty string stays empty.
		if (builder.length() > 0) {
			builder.setLength(builder.length() - 1);
		}
		return builder.toString();
	}

	public void registerState(String stateId, State state) {
		// A duplicate id is only logged, and the new state replaces the old one in the lookup.
		if (statesById.containsKey(stateId)) {
			log.warn("There is already state with id='" + stateId + "' -> " + statesById.get(stateId));
		}
		statesById.put(stateId, state);
		if (!states.contains(state)) {
			states.add(state);
		}
		// Also indexed by command id, which can differ from stateId with the four-argument
		// constructor, so switchCommandState can find it.
		if (state instanceof CommandCallState) {
			registerCommandState(((CommandCallState) state).getCommandId(), state);
		}
	}

	/**
	 * looks up and returns a state by its ID
	 */
	public State getState(String stateId) {
		return (State) statesById.get(stateId);
	}

	public String toString() {
		return "KeyboardDispatcher#" + counter;
	}

	/**
	 * A state whose entry runs a command from the CommandManager, with lookups falling back as in
	 * InheritingState.
	 */
	public static class CommandCallState extends InheritingState {
		private final String commandId;
		private final CommandManager commandManager;
		/**
		 * When false, entering runs the command only if its buttonIterator yields an element.
		 */
		private final boolean active;


		/**
		 * Uses id as both the state id and the command id.
		 */
		public CommandCallState(CommandManager commandManager, String id, boolean active) {
			super(id);
			this.active = active;
			if (commandManager == null) {
				throw new NullPointerException("CommandManager can't be null");
			}
			commandId = id;
			this.commandManager = commandManager;
		}

		public CommandCallState(String id, String commandId, CommandManager commandManager, boolean active) {
			super(id);
			this.active = active;
			if (commandManager == null) {
				throw new NullPointerException("CommandManager can't be null");
			}
			this.commandId = commandId;
			this.commandManager = commandManager;
		}

		public String getCommandId() {
			return commandId;
		}

		public void enter(State previous, KeyboardDispatcher dispatcher) {
			// Records previous first, so the temporary return still works when the command is
			// skipped.
			super.enter(previous, dispatcher);
//			Supplied command could be disabled!
			ActionCommand command = commandManager.getActionCommand(commandId);
			// An unknown command id throws, while a disabled command is skipped silently.
			if (command == null) {
				throw new IllegalStateException("Attempted to switch to invalid controller: " + commandId);
			}
			if (command.isEnabled()) {
				if (active || command.buttonIterator().hasNext()) {
					// The hints ask the command to unpin and name this dispatcher as its invoker.
					command.putHint("pinning-behaviour", PinningHint.UNPIN_ME);
					command.putHint("org.valtenix.command.invoker", dispatcher);
					command.execute();
				} else {
					log.info("command '" + command.getId() + "' is not active");
				}
			}
		}

		public String toString() {
			return "call[" + commandId + "]";
		}
	}

	/**
	 * A state that forwards to another state as soon as it is entered.
	 */
	public static class TransitionState extends State {
		private final String targetStateId;

		public TransitionState(String id, String targetStateId) {
			super(id);
			this.targetStateId = targetStateId;
			// Checked after super(id), so a null target fails at construction rather than on first
			// entry.
			if (targetStateId == null) {
				throw new IllegalStateException("Malformed transition-to-state-command");
			}
		}

		public void enter(State previous, KeyboardDispatcher dispatcher) {
			super.enter(previous, dispatcher);
			// enterState makes the target current and clears this state's previousState.
			dispatcher.transitionTo(targetStateId);
		}

		public String toString() {
			return "transition[" + targetStateId + "]";
		}
	}

	/**
	 * A state whose lookups fall back to a shared state when its own maps have no entry.
	 */
	public static abstract class InheritingState extends State {
		public InheritingState(String id) {
			super(id);
		}

		protected State findReleaseTarget(Object key, KeyboardDispatcher dispatcher) {
			State result = super.findReleaseTarget(key, dispatcher);
			if (result != null) {
				return result;
			}
			// The fallback must be registered; when the fallback is this state the search stops,
			// so the chain is at most one hop deep.
			State fallback = dispatcher.getState(dispatcher.typeFallbackId);
			if (fallback != this) {
				return fallback.findReleaseTarget(key, dispatcher);
			}
			return null;
		}

		protected State findPressTarget(Object key, KeyboardDispatcher dispatcher) {
			State result = super.findPressTarget(key, dispatcher);
			if (result != null) {
				return result;
			}
			// Same for presses, with pressFallbackId: a key unbound here but bound in the
			// fallback's press map still reaches that target.
			State fallback = dispatcher.getState(dispatcher.pressFallbackId);
			if (fallback != this) {
				return fallback.findPressTarget(key, dispatcher);
			}
			return null;
		}
	}

	/**
	 * state contains data and logic for one dispatcher state
	 */
	public static class State {
		private final String id;
		/**
		 * Keys are strokeToKey text; press targets are entered permanently and release targets
		 * temporarily.
		 */
		protected final Map pressTransitions = new HashMap(16);
		protected final Map releaseTransitions = new HashMap(4);
		/**
		 * Non-null only while this state was entered temporarily; it then ignores presses and
		 * reacts to releases.
		 */
		protected State previousState;

		protected State() {
			id = null;
		}

		public State(String id) {
			this.id = id;
		}

		public String getID() {
			return id;
		}

		protected State findPressTarget(Object key, KeyboardDispatcher dispatcher) {
			return (State) pressTransitions.get(key);
		}

		protected State findReleaseTarget(Object key, KeyboardDispatcher dispatcher) {
			return (State) releaseTransitions.get(key);
		}

		public void bindPress(KeyStroke stroke, State state) {
			Object key = strokeToKey(stroke);
			pressTransitions.put(key, state);
		}

		public void bindRelease(KeyStroke stroke, State state) {
			Object key = strokeToKey(stroke);
			releaseTransitions.put(key, state);
		}

		public void handlePress(KeyEvent event, KeyboardDispatcher dispatcher) {
			// While temporary, further presses are ignored until the triggering key is released.
			if (previousState != null) {
				return;
			}
			Object key = keyEventToKey(event);
			State target = findPressTarget(key, dispatcher);
			if (target != null) {
				dispatcher.enterState(target);
				return;
			}
			// A release binding works as a hold binding: with "SPACE" bound for release to T in
			// state S, pressing Space enters T with previousState S.
			State releaseTarget = findReleaseTarget(key, dispatcher);
			if (releaseTarget != null) {
				// temporary state, left again when the key is released
				dispatcher.enterTemporaryState(releaseTarget);
				return;
			}
			log.debug("no response:" + key);
		}

		public void handleRelease(KeyEvent event, KeyboardDispatcher dispatcher) {
			if (previousState == null) {
				return;
			}
			Object key = keyEventToKey(event);
			// Looked up in the state that was left, mirroring the press-time lookup.
			State target = previousState.findReleaseTarget(key, dispatcher);
			if (null == target) {
				log.debug("no temporary transition:" + key);
				return;
			}
			// Releasing Space finds T again and re-enters S, rerunning S's entry; releasing a key
			// bound to another state leaves T temporary.
			if (target == this) {
				dispatcher.enterState(previousState);
			}
		}

		/**
		 * Typed keys do nothing by default.
		 */
		public void handleTyped(Object key, KeyboardDispatcher dispatcher) {
		}

		public void enter(State previous, KeyboardDispatcher dispatcher) {
			// Null for a permanent entry; the left state for a temporary one.
			previousState = previous;
		}
	}
}
