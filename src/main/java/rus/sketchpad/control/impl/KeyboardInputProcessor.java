package rus.sketchpad.control.impl;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import rus.sketchpad.helpers.IResource;

/**
 * An implementation of the KeyListener interface, which performs actions 
 * against an InteractionController depending on keypresses. 
 * 
 */
class KeyboardInputProcessor implements KeyListener
{
    private Element rootElement;

    /** Used to hold all keybinding state. */
    private final List states;
    /** Map all the state names to exact states. Keys are strings (state names). */
    final Map namedStates;
    /** Map switch-to-controller search filter strings to terminal states. */
    final Map controllerStates;
    
    /** The present state by keybindings. */
    private InputState currentState;
    
    /** The name of the state from which transitions are copied. */
    String copyTransitionsFrom;
    /** The name of the state from which temporary transitions are copied. */
    String copyTemporaryTransitionsFrom;
    
    /** The name of the initial state. */
    private String initialState;
    /** The keypress which bails out to the initial state. */
    private String resetKeypress;
    
    /** Whether binding requests from clients are honored. */
    private boolean honorBindingRequests;
    /** Whether unbinding requests from clients are honored. */
    private boolean honorUnbindRequests;
    /** Set once {@link #doneBinding()} has been called. */
    private boolean bindingDone;
    /** Search filters of controllers that may be switched to. */
    private final List allowedControllers;
    /** Keystrokes whose bindings are removed when binding is done. */
    private final List unbindStrokes;
    
    /**
     * Flag to allow an external object to temporarily disable the keypress
     * processing done by this KeyboardInputProcessor.
     */
    private boolean processingEnabled;
    
    /**
     * Builds the keybinding configuration bindings from the input.
     * 
     * @param xmlConfiguration IResource pointing to the XML file which stores 
     *   the keybinding configuration.
     * @throws IOException
     * @throws JDOMException
     */
    public KeyboardInputProcessor(IResource xmlConfiguration) 
        throws IOException, JDOMException
    {
        Reader xmlReader = xmlConfiguration.getReader();
        SAXBuilder builder = new SAXBuilder();
        // refuse external entities in the configuration
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document document = builder.build(xmlReader);
        rootElement = document.getRootElement();
        
        // The capacities are starting sizes only; the collections grow as the configuration adds
        // states and bindings.
        states = new ArrayList(512);
        namedStates = new HashMap(256);
        controllerStates = new HashMap(128);
        allowedControllers = new ArrayList(128);
        unbindStrokes = new ArrayList(128);
        processingEnabled = true;
        bindingDone = false;
        
        // Must run before the transition below, because configure() fills namedStates and reads
        // initialState; an initial-state name with no matching state throws IllegalStateException
        // here.
        configure();
        transitionToState(initialState);
    }
    
    /**
     * Remove all configuration information and rebuild it from the 
     * configuration's root element.
     */
    public void resetKeybindings() {
        // unbindStrokes is not cleared here, so strokes queued before a reset are still removed by
        // the next doneBinding().
        states.clear();
        namedStates.clear();
        controllerStates.clear();
        allowedControllers.clear();
        bindingDone = false;
        // The current state is not reset, so until the next transition it may still point at a
        // state from the discarded configuration.
        configure();
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    public void keyPressed(KeyEvent event) {
        if (processingEnabled) {
            currentState.keyPressed(event);
        }
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    public void keyTyped(KeyEvent event) {
        // Typed keys go through the reset check below; pressed and released keys do not, so only
        // keyTyped can bail out to the initial state.
        String keypress = formatKeypress(event);
        keyTyped(keypress);
    }
    
    private void keyTyped(String keypress) {
        if (processingEnabled) {
            // resetKeypress comes straight from the root attribute, so a configuration without
            // reset-keypress makes this throw NullPointerException on the first typed key.
            if (resetKeypress.equals(keypress)) {
                transitionToState(initialState);
                return;
            }
            currentState.keyTyped(keypress);
        }
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    public void keyReleased(KeyEvent event) {
        if (processingEnabled) {
            currentState.keyReleased(event);
        }
    }
    
    /**
     * Disable all keyboard input handling.
     * 
     * @see #resumeKeyboardProcessing(boolean)
     */
    public void suspendKeyboardProcessing() {
        processingEnabled = false;
    }
    
    /**
     * Reenable normal keyboard input handling.
     * 
     * @param transitionToInitialState If true, the current state is set back 
     *   to the initial state.  If false, the processor simply resumes 
     *   whatever state it was in prior to the call to 
     *   {@link #suspendKeyboardProcessing()}.
     * @see #suspendKeyboardProcessing()
     */
    public void resumeKeyboardProcessing(boolean transitionToInitialState) {
        // The transition happens while processing is still disabled, so no keystroke can reach a
        // half-updated state.
        if (transitionToInitialState) transitionToState(initialState);
        processingEnabled = true;
    }
    
    public void setHonorUnbindRequests(boolean honor) {
        honorUnbindRequests = honor;
    }
    
    public void bindKeypress(KeyStroke key, String searchFilter) {
        // Once doneBinding() has run, further requests are silently ignored until
        // resetKeybindings() clears the flag.
        if (bindingDone) return;
        if (!honorBindingRequests) return;
        if (null == key) return;
        
        this.allowedControllers.add(searchFilter);
        InputState firstState = this.createInputState(searchFilter);
        // Each bound key adds a direct transition from the initial state to a new terminal state
        // for the controller; the initial state must be named or this throws NullPointerException.
        InputState curState = (InputState)this.namedStates.get(this.initialState);
        curState.addTransition(key,firstState);
    }

    public void unbindKeypress(KeyStroke key) {
        if (bindingDone) return;
        // Unbinding needs both flags; honor-binding-requests comes from the configuration and the
        // unbind flag only from setHonorUnbindRequests.
        if (!honorBindingRequests) return;
        if (!this.honorUnbindRequests) return;
        if (null == key) return;
        
        this.unbindStrokes.add(key);
    }

    public void addAllowedController(String nameOfAllowableController) {
        // Keeps the list free of duplicates, unlike bindKeypress, which adds without checking.
        if (!this.allowedControllers.contains(nameOfAllowableController)) {
            this.allowedControllers.add(nameOfAllowableController);
        }
    }
    
    public void removeAllowedController(String nameOfUnwantedController) {
        this.allowedControllers.remove(nameOfUnwantedController);
    }
    
    private void removeRedundantBindings() {
        for (Iterator iter = states.iterator(); iter.hasNext(); ) {
            InputState curState = (InputState)iter.next();
            Map m = curState.getTransitionsMap();
            for (Iterator iter2 = unbindStrokes.iterator(); iter2.hasNext(); ) {
                KeyStroke bindingToRemove = (KeyStroke)iter2.next();
                // Keys are compared by their formatted string, so a stroke removes any transition
                // whose keypress attribute spells the same text, e.g. a stroke with shift on A
                // becomes "S-A".
                String kp = this.formatKeypress(bindingToRemove);
                m.remove(kp);
            }
        }
        this.unbindStrokes.clear();
    }

    public void doneBinding() {
        if (this.honorBindingRequests) {
            // Removal runs before propagation so terminal states copy transitions that no longer
            // contain the unbound strokes.
            this.removeRedundantBindings();
            this.propagateKeybindings();
        }
        this.transitionToState(this.initialState);
        this.bindingDone = true;
    }

    /**
     * Read the options and create the states from the root element of the 
     * configuration.
     */
    private void configure()
    {   
        readOptions(this.rootElement);
        
        // Only direct children named state or terminal-state are built here; nested states are
        // built while their parent transitions are processed.
        for (Iterator iter = rootElement.getChildren().iterator(); iter.hasNext(); ) {
            Element curElement = (Element)iter.next();
            String tagName = curElement.getName();
            if ("state".equals(tagName) || "terminal-state".equals(tagName)) {
                this.createInputState(curElement);
            }
        }
        
        // now that all states are created, hook them together with their 
        // keybinding information:
        propagateKeybindings();
    }
    
    /**
     * Extract build options from the root of the configuration file.
     * 
     * @param rootElement
     */
    private void readOptions(Element rootElement)
    {
        copyTransitionsFrom = rootElement.getAttributeValue(
        "copy-transitions-from");
        copyTemporaryTransitionsFrom = rootElement.getAttributeValue(
        "copy-temporary-transitions-from");
        initialState = rootElement.getAttributeValue(
        "initial-state");
        resetKeypress = rootElement.getAttributeValue(
        "reset-keypress");
        // Boolean.valueOf treats a missing or non-"true" attribute as false, which disables
        // bindKeypress and unbindKeypress.
        honorBindingRequests = Boolean.valueOf(
        rootElement.getAttributeValue("honor-binding-requests")).booleanValue();
    }
    
    /**
     * Create a state.
     * 
     * @param element
     * @return
     */
    InputState createInputState(Element element) {
        InputState state = null;
        
        String type = element.getName();
        if ("state".equals(type)) {
            // A state with a transition-to-state child gets the subclass; any other state element
            // becomes a plain InputState.
            if (null != element.getChild("transition-to-state")) {
                state = new TransitionToStateInputState(this, element);
            } else {
                state = new InputState(this, element);
            }
        }
        if ("terminal-state".equals(type)) {
            // A terminal-state without a switch-to-controller child leaves state null and is
            // rejected below.
            if (null != element.getChild("switch-to-controller")) {
                state = new SwitchToControllerTerminalState(this, element);
            }
        }
        
        if (null == state) {
            throw new IllegalStateException("Illegal input state type: " +
            element.getName());
        }
        this.states.add(state);
        return state;
    }
    
    private SwitchToControllerTerminalState createInputState(String searchFilter) {
        SwitchToControllerTerminalState state = new SwitchToControllerTerminalState(this, searchFilter);
        this.states.add(state);
        return state;
    }
    
    /**
     * Go through all states and hook their keybindings up to their 
     * destination states.
     */
    private void propagateKeybindings()
    {
        // Only terminal states take part, since they are the ones that copy transitions from other
        // states.
        for (Iterator iter = states.iterator(); iter.hasNext(); ) {
            Object stateObj = iter.next();
            if (stateObj instanceof TerminalInputState) {
                TerminalInputState state = (TerminalInputState)stateObj;
                state.propagateKeybindings();
            }
        }
    }
    
    /**
     * Transition to a state name, which must identify a state.
     * @param stateName - the name of the state
     */
    void transitionToState(String stateName) {
        InputState state = (InputState)namedStates.get(stateName);
        if (null == state) {
            throw new IllegalStateException("Attempted to transition to " +
                "state which does not exist: " + stateName);
        }
        transitionToState(state);
        return;
    }
    
    /**
     * Make the given state current, without any previous state to return to.
     * 
     * @param state
     */
    void transitionToState(InputState state) {
        currentState = state;
        // Passing null marks the state as entered permanently, so keyReleased will not return from
        // it.
        currentState.transitionTo(null);
    }
    
    void temporarilyTransitionToState(InputState state) {
        // The state records the one that was current, which keyReleased uses to return when the
        // key comes up.
        state.transitionTo(currentState);
        currentState = state;
    }
    
    public void activatedController(String searchFilter) {
        InputState state = (InputState)this.controllerStates.get(searchFilter);
        if (null != state) {
            // previousState is left as it was, unlike transitionToState.
            this.currentState = state;
        }
    }
    
    /**
     * Encode keypress specifications to strings described by the the following 
     * scheme: 
     *  - letters and digits are represented by themselves in upper case
     *  - modifiers are represented by:
     *    - M- : the meta or alt key
     *    - S- : the shift key
     *    - C- : the control key
     *  - special characters and keys have symbolic names:
     *    - TAB
     *    - ENTER
     *    - DELETE
     *    - INSERT
     * 
     * @param event
     * @return
     */
    static String formatKeypress(KeyEvent event) {
        char key = event.getKeyChar();
        int code = event.getKeyCode();
        int modifiers = event.getModifiers();

        if (0 != (modifiers & InputEvent.CTRL_MASK)) {
            // For ascii a-z, ctrl results in a mapping 1 to 26.  We'll use 
            // that mapping to convert from ascii to ascii-with-ctrl.
            key += 'a' - 1;
        }

        String keypressStr = "";
        String modifierStr = getModifierName(0 != (modifiers & InputEvent.ALT_MASK),
        0 != (modifiers & InputEvent.META_MASK),
        0 != (modifiers & InputEvent.SHIFT_MASK),
        0 != (modifiers & InputEvent.CTRL_MASK));
        
        if (Character.isLetter(key)||Character.isDigit(key)) {
            keypressStr = keypressStr + Character.toUpperCase(key);
        } else {
            if ('\n' == key) {
                keypressStr = "ENTER";
            } else if (127 == key) {    // ascii 127 is DEL
                keypressStr = "DELETE";
            }
    
            // The key code takes precedence over the character checks above, so VK_DELETE and
            // VK_ENTER give the same names whatever character was delivered; other keys give only
            // the modifier prefix.
            switch (code) {
            case KeyEvent.VK_TAB:
                keypressStr = "TAB";
                break;
            case KeyEvent.VK_DELETE:
                keypressStr = "DELETE";
                break;
            case KeyEvent.VK_ENTER:
                keypressStr = "ENTER";
                break;
            case KeyEvent.VK_INSERT:
                keypressStr = "INSERT";
                break;
            }
        }        
        
        return modifierStr + keypressStr;
    }

    /**
     * A variation of {@link #formatKeypress(KeyEvent)} for KeyStrokes.
     * @param key
     * @return
     */
    String formatKeypress(KeyStroke key) {
        String modifierStr = getModifierName(
        0 != (key.getModifiers() & InputEvent.ALT_MASK),
        0 != (key.getModifiers() & InputEvent.META_MASK),
        0 != (key.getModifiers() & InputEvent.SHIFT_MASK),
        0 != (key.getModifiers() & InputEvent.CTRL_MASK));
        
        // Names come from KeyEvent.getKeyText, which may differ from the scheme used for KeyEvents
        // except for plain letters and digits; a lone modifier key makes this null and the result
        // ends in "null".
        String keypressStr = getKeyName(key.getKeyCode());
        
        return modifierStr + keypressStr;
    }
    
    private static String getModifierName(boolean altDown, boolean metaDown, 
        boolean shiftDown, boolean ctrlDown)
    {
        String modifierStr = "";
        // Alt and meta both map to "M-", and the order is always M-, S-, C-, e.g. alt-shift-x
        // gives "M-S-X".
        if (altDown||metaDown) modifierStr = modifierStr + "M-";
        if (shiftDown) modifierStr = modifierStr + "S-";
        if (ctrlDown) modifierStr = modifierStr + "C-";
        
        return modifierStr;
    }
    
    private String getKeyName(int keyCode)
    {
        if ((KeyEvent.VK_ALT == keyCode)||
            (KeyEvent.VK_CONTROL == keyCode)||
            (KeyEvent.VK_SHIFT == keyCode))
        {
            return null;
        }
        
        return KeyEvent.getKeyText(keyCode);
    }
}
