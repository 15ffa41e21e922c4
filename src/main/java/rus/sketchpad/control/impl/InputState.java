package rus.sketchpad.control.impl;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

import org.jdom.Element;

/**
 * A keybinding state holding its transitions keyed by keypress strings.
 */
class InputState
{
    protected Map transitions;
    protected Map temporaryTransitions;
    protected InputState previousState;
    private final KeyboardInputProcessor processor;
    
    /**
     * Create an InputState from an XML element in a configuration file, 
     * registering it under its name if it has one and building its 
     * transitions and temporary transitions.
     * 
     * @param processor
     * @param element
     */
    public InputState(KeyboardInputProcessor processor, Element element)
    {
        this(processor);
        
        // is this state named?
        String name = element.getAttributeValue("name");
        if (null != name) {
            // A later state with the same name replaces this one in the map, so transitions
            // resolved afterwards point at the later state.
            processor.namedStates.put(name, this);
        }
        
        List transitionElements = element.getChildren(
        "transition");
        for (Iterator iter = transitionElements.iterator(); iter.hasNext(); ) {
            Element transitionElement = (Element)iter.next();
            this.processTransitionEntry(transitionElement);
        }
        
        List temporaryTransitionElements = element.getChildren(
        "temporary-transition");
        for (Iterator iter = temporaryTransitionElements.iterator(); iter.hasNext(); ) {
            Element temporaryTransitionElement = (Element)iter.next();
            this.processTemporaryTransitionEntry(temporaryTransitionElement);
        }
    }
    
    protected InputState(KeyboardInputProcessor processor) {
        this.processor = processor;
        this.transitions = new HashMap(16);
        this.temporaryTransitions = new HashMap(4);
    }
    
    public Map getTransitionsMap() {
        return this.transitions;
    }
    
    public Map getTemporaryTransitionsMap() {
        return this.temporaryTransitions;
    }
    
    public void addTransition(KeyStroke key, InputState target) {
        String keypress = processor.formatKeypress(key);
        // Replaces any existing transition for the same keypress string.
        this.transitions.put(keypress, target);
    }
    
    /**
     * Transition temporarily to the state bound to the pressed key, unless 
     * this state was itself entered temporarily.
     * @param event
     */
    public void keyPressed(KeyEvent event) {
        // A state entered temporarily ignores further temporary transitions, so temporary states
        // do not stack.
        if (null != this.previousState) {
            return;
        }
        
        String keypress = KeyboardInputProcessor.formatKeypress(event);
        if (!this.temporaryTransitions.containsKey(keypress)) {
            return;
        }
    
        InputState state = (InputState)this.temporaryTransitions.get(keypress);
        processor.temporarilyTransitionToState(state);
    }
    
    /**
     * Transition to the state bound to the typed keypress, if any.
     * @param keypress
     */
    public void keyTyped(String keypress) {
        if (!this.transitions.containsKey(keypress)) {
            return;
        }
    
        InputState state = (InputState)this.transitions.get(keypress);
        // A normal transition clears previousState, ending any temporary state.
        processor.transitionToState(state);
    }
    
    /**
     * Return to the previous state if this state was entered temporarily by 
     * the released key.
     * @param event
     */
    public void keyReleased(KeyEvent event) {
        if (null == previousState) {
            return;
        }
        
        String keypress = KeyboardInputProcessor.formatKeypress(event);
        // The key must be in the previous state's temporary transitions before the return is
        // checked.
        if (!this.previousState.getTemporaryTransitionsMap().containsKey(keypress)) {
            return;
        }
        
        InputState triggeringState = 
            (InputState)((InputState)this.previousState).getTemporaryTransitionsMap().get(keypress);
        // Returns only if the released key is the one that led from the previous state to this
        // state; other releases are ignored.
        if (triggeringState == this) {
            processor.transitionToState(this.previousState);
        }
    }
    
    public void transitionTo(InputState previousState) {
        this.previousState = previousState;
    }
    
    /**
     * Process a transition element into a keypress string and target state to 
     * install into the transition map for this state.
     * 
     * @param transitionElement
     */
    private void processTransitionEntry(Element transitionElement)
    {
        String keypress = transitionElement.getAttributeValue("keypress");
        // The keypress attribute is stored as written, so it must match the formatted strings
        // produced by KeyboardInputProcessor exactly.
        InputState target = this.getTransitionTargetState(transitionElement);
        this.transitions.put(keypress, target);
    }
    
    /**
     * Process a temporary transition element into a keypress string and 
     * target state to install into the temporary transition map for this 
     * state.
     * 
     * @param transitionElement
     */
    private void processTemporaryTransitionEntry(Element transitionElement)
    {
        String keypress = transitionElement.getAttributeValue("keypress");
        InputState target = this.getTransitionTargetState(transitionElement);
        this.temporaryTransitions.put(keypress, target);
    }
    
    /**
     * Get a state by finding it through the keyboard configuration hash or 
     * by building it from an initializing sub-element.
     * 
     * @param transitionElement
     * @return
     */
    private InputState getTransitionTargetState(Element transitionElement)
    {
        InputState target = null;
        String targetName = transitionElement.getAttributeValue("target-state");
        if (null != targetName) {
            // Names resolve against states built so far; a target named but not yet created ends
            // in the exception below.
            target = (InputState)processor.namedStates.get(targetName);
        } else {
            Element stateElement = null;
            stateElement = transitionElement.getChild("state");
            if (null == stateElement) {
                // A nested state element is preferred over a terminal-state when both are present.
                stateElement = transitionElement.getChild("terminal-state");
            }
            if (null == stateElement) {
                throw new IllegalStateException(
                    "Transition has no target state: " +
                    transitionElement.toString());
            }
            // Nested states are built and registered like top-level ones, including under their
            // own name.
            target = processor.createInputState(stateElement);
        }
        if (null == target) {
            throw new IllegalStateException(
                "Found to find the target state for the transition: " +
                transitionElement.toString());
        }
        return target;
    }
}
