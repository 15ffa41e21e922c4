/*
 * Runs a keyboard state machine for one Swing component, turning key events into state changes
 * that can execute commands from a CommandManager. Each event is reduced by getKey to a text key
 * such as "Ctrl+Shift Z", which the current InputState looks up in its transition maps before
 * asking the dispatcher to switch states. Entering a CallCommandTerminalState executes its
 * command, and a TransitionToStateInputState forwards to another state by id. States must be
 * registered with putState, and a current state must be set, for example by reset, before key
 * events arrive, because the handlers call currentState directly.
 */
package rus.sketchpad.control.impl;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.ActionCommand;
import org.valtenix.command.CommandManager;

import rus.sketchpad.control.PinningHint;

public class KeyboardDispatcher implements KeyListener, IKeyboardDispatcher {
    private static final Log LOG = LogFactory.getLog(KeyboardDispatcher.class);

    /**
     * Every state that unbind scans, filled by putState and by the unnamed command states that
     * bind creates.
     */
    private final Collection allStates = new ArrayList(512);
    /**
     * Id to state; putState replaces an existing id after logging a warning, and the replaced
     * state stays in allStates.
     */
    private final Map statesById = new HashMap(256);
    /**
     * Command id to the registered command state, read by activatedCommand; when two registered
     * states share a command id, the later putState wins.
     */
    private final Map commandStates = new HashMap(128);
    private InputState currentState;
    /**
     * Package-visible so that TerminalInputState can fall back to the global states.
     */
    final String globalStateId;
    final String globalTemporaryStateId;
    private final String rootStateId;
    /**
     * Compared with the text built by getKey, so it must use the same form, such as "ESCAPE" or
     * "Ctrl A".
     */
    private final String resetKey;
    private boolean enabled = true;
    private Component component;
    private final CommandManager commandManager;

    /**
     * No states exist yet; the root and global ids must later be registered through putState.
     */
    public KeyboardDispatcher(String globalStateId, String globalTemporaryStateId, String rootStateId, String resetKey, CommandManager commandManager) {
        this.commandManager = commandManager;
        this.globalStateId = globalStateId;
        this.globalTemporaryStateId = globalTemporaryStateId;
        this.rootStateId = rootStateId;
        this.resetKey = resetKey;
    }

    /**
     * Keeps only this component, which detach later uses.
     */
    public void attach(Component component) {
        this.component = component;
        this.component.addKeyListener(this);
    }

    public void detach() {
        if (component != null) {
            component.removeKeyListener(this);
        }
    }

    /**
     * Enters the root state through transitionTo, so a command root state executes its command
     * here.
     */
    public void reset() {
        transitionToState(rootStateId);
    }

    /**
     * Presses are not checked against resetKey; only typed keys can reset.
     */
    public void keyPressed(KeyEvent e) {
        if (enabled) currentState.keyPressed(e, this);
    }

    public void keyTyped(KeyEvent e) {
        keyTyped(getKey(e));
    }

    private void keyTyped(Object eventKey) {
        if (enabled) {
            // Checked before the current state, so the reset key returns to root from any state,
            // including a temporary one, and no state can use it as a transition.
            if (resetKey.equals(eventKey)) {
                transitionToState(rootStateId);
            } else {
                currentState.keyTyped(eventKey, this);
            }
        }
    }

    public void keyReleased(KeyEvent e) {
        if (enabled) currentState.keyReleased(e, this);
    }

    public void suspendKeyboardProcessing() {
        this.enabled = false;
    }

    /**
     * The root state is entered while processing is still disabled, so its command runs before new
     * events are handled.
     */
    public void resumeKeyboardProcessing(boolean needsStateReset) {
        if (needsStateReset) {
            transitionToState(rootStateId);
        }
        this.enabled = true;
    }

    /**
     * Each call creates a new state that has no id and is not in commandStates, so
     * activatedCommand never finds it; binding the same stroke again replaces the root transition,
     * and the older state stays in allStates.
     */
    public void bind(KeyStroke keyStroke, String commandId) {
        if (keyStroke == null) return;
        final CallCommandTerminalState commandState = createInputState(commandManager, commandId);
        getStateByID(rootStateId).addTransition(keyStroke, commandState);
    }

    /**
     * Removes only normal transitions, from every state in allStates; temporary transitions stay
     * in place.
     */
    public void unbind(KeyStroke keyStroke) {
        if (keyStroke == null) return;

        for (final Iterator it = allStates.iterator(); it.hasNext();) {
            final InputState inputState = (InputState) it.next();
            inputState.removeTransition(keyStroke);
        }
    }

    private CallCommandTerminalState createInputState(CommandManager commandManager, String commandId) {
        CallCommandTerminalState commandState = new CallCommandTerminalState(commandManager, commandId);
        allStates.add(commandState);
        return commandState;
    }

    /**
     * Only ids registered through putState can be entered; any other id throws.
     */
    private void transitionToState(String stateId) {
        final InputState candidate = getStateByID(stateId);
        if (candidate == null) {
            throw new IllegalStateException("Attempted to transition to state which does not exist: " + stateId);
        }
        transitionToState(candidate);
    }

    private void transitionToState(InputState state) {
        // Clears the return target of the state being left so that it no longer acts as a
        // temporary state if it is entered again.
        if (currentState != null && currentState != state) {
            currentState.previousState = null;
        }
        // currentState is set before transitionTo, so a TransitionToStateInputState can overwrite
        // it with its target during the call.
        currentState = state;
        // A normal transition passes null as previous, so the new state ignores releases and
        // handles presses.
        currentState.transitionTo(null, this);
    }

    final void temporarilyTransitionToState(InputState temporaryState) {
        // The current state is handed over as the return target before currentState changes; a
        // command state entered this way executes its command.
        temporaryState.transitionTo(currentState, this);
        currentState = temporaryState;
    }

    private void addReverseMatch(String commandId, InputState state) {
        commandStates.put(commandId, state);
    }

    /**
     * Makes the state registered for the command current without calling transitionTo, so the
     * command is not executed again and the new state's previousState keeps whatever it held; the
     * state being left loses its previousState.
     */
    public void activatedCommand(String commandId) {
        final InputState state = (InputState) commandStates.get(commandId);
        if (null != state) {
            if (currentState != null && currentState != state) {
                currentState.previousState = null;
            }
            currentState = state;
        }
    }

    /**
     * Typed events give a stroke whose key code is VK_UNDEFINED, so their text is the uppercased
     * key character, for example "A" for 'a'.
     */
    private static Object getKey(KeyEvent e) {
        return getKey(KeyStroke.getKeyStrokeForEvent(e));
    }

    /**
     * Example: a stroke for VK_Z with CTRL_MASK and SHIFT_MASK gives "Ctrl+Shift" plus a space
     * plus "Z", that is "Ctrl+Shift Z"; with no modifiers it gives just "Z".
     */
    private static Object getKey(KeyStroke e) {
        final String modifiersText = getModifierText(e.getModifiers());
        String keyText;

        if (e.getKeyCode() != KeyEvent.VK_UNDEFINED) {
            keyText = KeyEvent.getKeyText(e.getKeyCode()).toUpperCase();
        } else {
            keyText = String.valueOf(e.getKeyChar()).toUpperCase();
        }

        return (e.getModifiers() != 0) ? ((Object) (modifiersText + " " + keyText)) : (Object) keyText;
    }

    /**
     * Names appear in this fixed order joined by "+", and the trailing "+" is trimmed; a mask with
     * none of these bits gives an empty string.
     */
    private static String getModifierText(int modifierMask) {
        StringBuffer result = new StringBuffer();
        if ((modifierMask & KeyEvent.META_MASK) != 0) {
            result.append("Meta");
            result.append("+");
        }
        if ((modifierMask & KeyEvent.CTRL_MASK) != 0) {
            result.append("Ctrl");
            result.append("+");
        }
        if ((modifierMask & KeyEvent.ALT_MASK) != 0) {
            result.append("Alt");
            result.append("+");
        }
        if ((modifierMask & KeyEvent.SHIFT_MASK) != 0) {
            result.append("Shift");
            result.append("+");
        }
        if ((modifierMask & KeyEvent.ALT_GRAPH_MASK) != 0) {
            result.append("Alt Graph");
            result.append("+");
        }
        if ((modifierMask & KeyEvent.BUTTON1_MASK) != 0) {
            result.append("Button1");
            result.append("+");
        }
        if (result.length() > 0) {
            result.setLength(result.length() - 1);
        }

        return result.toString();
    }

    public void putState(String id, InputState state) {
        if (statesById.containsKey(id)) {
            LOG.warn("There is already state with id='" + id + "' -> " + statesById.get(id));
        }
        statesById.put(id, state);
        // InputState does not override equals, so this checks identity, and one state registered
        // under two ids is stored once.
        if (!allStates.contains(state)) allStates.add(state);
        // Command states are also indexed by command id so that activatedCommand can find them.
        if (state instanceof CallCommandTerminalState) {
            CallCommandTerminalState commandState = (CallCommandTerminalState) state;
            addReverseMatch(commandState.getCommandId(), commandState);
        }
    }

    /**
     * Returns null for an unknown id.
     */
    public InputState getStateByID(String id) {
        return (InputState) statesById.get(id);
    }

    /**
     * Base state that maps key text, built by getKey, to target states: normal transitions happen
     * on press or type, and temporary ones last while a key is held.
     */
    public static class InputState {
      private final String stateId;

      protected final Map transitions = new HashMap(16);
      protected final Map temporaryTransitions = new HashMap(4);

      /**
       * Non-null only while this state was entered temporarily; it names the state to return to on
       * release.
       */
      protected InputState previousState;

      protected InputState() {
        this.stateId = null;
      }

      public InputState(String id) {
        stateId = id;
      }

      public String getID() {
        return stateId;
      }

      /**
       * The context is not used here, but TerminalInputState needs it to reach the global states.
       */
      protected InputState getTransition(Object key, KeyboardDispatcher context) {
        return ((InputState) transitions.get(key));
      }

      protected InputState getTemporaryTransition(Object key, KeyboardDispatcher context) {
        return (InputState) temporaryTransitions.get(key);
      }

      public void addTransition(KeyStroke keyStroke, InputState target) {
        // Keys are normalized text, so a KeyStroke and a KeyEvent with the same key and modifiers
        // share one entry.
        final Object key = KeyboardDispatcher.getKey(keyStroke);
        transitions.put(key, target);
      }

      public void removeTransition(KeyStroke keyStroke) {
        final Object key = KeyboardDispatcher.getKey(keyStroke);
        transitions.remove(key);
      }

      public void addTemporaryTransition(KeyStroke keyStroke, InputState target) {
        final Object key = KeyboardDispatcher.getKey(keyStroke);
        temporaryTransitions.put(key, target);
      }

      public void keyPressed(KeyEvent e, KeyboardDispatcher context) {
        if (previousState != null) {
          // a temporary state is active; presses are ignored until it is released
          return;
        }

        final Object key = KeyboardDispatcher.getKey(e);
        InputState candidate = getTransition(key, context);

        if (candidate != null) {
          context.transitionToState(candidate);
          return;
        }

        // Temporary transitions are used only when no normal transition matches, so a normal
        // mapping of the same key wins.
        candidate = getTemporaryTransition(key, context);

        if (candidate != null) {
          context.temporarilyTransitionToState(candidate);
        }
      }

      /**
       * Only a state entered temporarily, with previousState set, handles releases. It returns to
       * previousState only when that state maps the released key to this state as a temporary
       * transition.
       */
      public void keyReleased(KeyEvent e, KeyboardDispatcher context) {
        if (previousState == null) {
          // only temporary states react to key releases
          return;
        }
        final Object key = KeyboardDispatcher.getKey(e);
        // Looks in the previous state's temporary map, which holds the key that entered this
        // state.
        final InputState candidate = previousState.getTemporaryTransition(key, context);

        if (candidate == null) {
          return;
        }
        if (candidate == this) {
          // This runs transitionTo(null) on the previous state, clearing its own previousState,
          // and re-executes its command if it is a command state.
          context.transitionToState(previousState);
        }
      }

      /**
       * Uses only normal transitions and skips the previousState check, so typing can leave a
       * temporary state.
       */
      public void keyTyped(Object key, KeyboardDispatcher context) {
        final InputState candidate = getTransition(key, context);

        if (candidate != null) {
          context.transitionToState(candidate);
        }
      }

      /**
       * Records the return target; subclasses call this before their own work.
       */
      public void transitionTo(InputState previous, KeyboardDispatcher context) {
        previousState = previous;
      }
    }

    /**
     * State that also tries the global states when its own maps have no match; the global ids must
     * be registered before such a miss occurs.
     */
    public abstract static class TerminalInputState extends InputState {
        public TerminalInputState() {
        }

        public TerminalInputState(String id) {
            super(id);
        }

        // falls back to the transitions of the global temporary state
        protected InputState getTemporaryTransition(Object key, KeyboardDispatcher context) {
            InputState candidate = super.getTemporaryTransition(key, context);
            if (candidate != null) return candidate;

            candidate = context.getStateByID(context.globalTemporaryStateId);

            // The identity check stops the global temporary state, when it is itself terminal,
            // from looking itself up again.
            return (candidate != this) ? candidate.getTemporaryTransition(key, context) : null;
        }

        // falls back to the transitions of the global state
        protected InputState getTransition(Object key, KeyboardDispatcher context) {
            InputState candidate = super.getTransition(key, context);
            if (candidate != null) return candidate;

            candidate = context.getStateByID(context.globalStateId);

            // Same guard as for temporary transitions, applied to the global state.
            return candidate != this ? candidate.getTransition(key, context) : null;
        }
    }

    /**
     * State whose entry executes one command looked up by id on every entry.
     */
    public static class CallCommandTerminalState extends TerminalInputState {
      private final String commandId;
      private final CommandManager commandManager;

      /**
       * Builds a state with no id; this is the constructor bind uses.
       */
      public CallCommandTerminalState(CommandManager commandManager, String commandId) {
          if (commandManager == null)
          {
              throw new NullPointerException("CommandManager can't be null");
          }
          this.commandId = commandId;
        this.commandManager = commandManager;
      }

      public CallCommandTerminalState(String id, String commandId, CommandManager commandManager) {
        super(id);

        if (commandManager == null)
        {
            throw new NullPointerException("CommandManager can't be null");
        }

        this.commandId = commandId;
        this.commandManager = commandManager;
      }

      public String getCommandId() {
        return commandId;
      }

      public void transitionTo(InputState previous, KeyboardDispatcher context) {
        // previousState is set first, so it is already updated when an unknown command throws.
        super.transitionTo(previous, context);
        ActionCommand command = commandManager.getCommand(commandId);

        if (command == null) {
          throw new IllegalStateException("Attempted to switch to invalid controller: " + commandId);
        }


        // A disabled command is skipped without error, and the state still becomes current.
        if (command.isEnabled()) {
          command.putHint("pinning-behaviour", PinningHint.UNPIN_ME);
          command.execute();
        }
      }

      public String toString() {
        return "controller[" + commandId + "]";
      }
    }

    /**
     * State that only forwards to another state by id and never keeps a previousState of its own.
     */
    public static class TransitionToStateInputState extends InputState {
      private final String targetStateId;

      public TransitionToStateInputState(String id, String transitionTo) {
        super(id);
        targetStateId = transitionTo;

        // Checked after the assignment; a null target throws IllegalStateException, so a built
        // instance always has a target id.
        if (transitionTo == null) {
          throw new IllegalStateException("Malformed transition-to-state-command"); // NON-NLS
        }
      }

      public void transitionTo(InputState previous, KeyboardDispatcher context) {
        // Does not call super; on a normal transition currentState ends as the target, which must
        // be registered or the call throws.
        context.transitionToState(targetStateId);
      }


      public String toString() {
        return "transition[" + targetStateId + "]";
      }
    }
}
