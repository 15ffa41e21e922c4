/*
 * Finite-state machine whose states are IState objects, each wrapped in a node that holds its
 * outgoing transitions keyed by FsmEvent. Callers register states with addState, then set the
 * start and end states and add transitions. They must call reset before processing events, because
 * the current state starts out null. Every state change goes through transitionTo, which ends the
 * old state, switches to the new one, notifies change listeners and starts it. The inTransition
 * flag makes state changes non-reentrant: a state whose start or end synchronously calls reset,
 * processEvent or setStateForcibly is rejected with an exception.
 */
package rus.sketchpad.control.impl.fsm;

import gnu.trove.THashSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.helpers.ChangeListenerList;

public final class StateMachine
    {
    private final Set states;
    /**
     * Maps each registered IState to its node; lookups use the state's own equals and hashCode.
     */
    private final Map stateMap = new HashMap();

    private StateNode startState;
    private StateNode endState;
    private StateNode currentState = null;

    private final ChangeListenerList listeners = new ChangeListenerList(5);
    private final ChangeEvent changeEvent = new ChangeEvent(this);
    /**
     * Set only while transitionTo runs; guards against nested state changes and against clear
     * during a transition.
     */
    private transient boolean inTransition = false;

    public StateMachine()
        {
        states = new THashSet();
        }

    public void clear()
        {
        if (inTransition == false)
            {
            states.clear();
            stateMap.clear();
            startState = endState = currentState = null;
            inTransition = false;
            }
        else
            {
            throw new IllegalStateException("Can't clear FSM during transition in process");
            }
        }

    public void addState(IState stateId)
        {
        // Registering the same state twice throws, so each state has exactly one node.
        if (stateMap.containsKey(stateId))
            {
            throw new IllegalArgumentException("State key '" + stateId + "' already exists in FSM");
            }

        StateNode node = new StateNode(stateId);
        states.add(node);
        stateMap.put(stateId, node);
        }

    public void setStartState(IState stateId)
        {
        // setStartState and setEndState accept only states already added.
        StateNode node = findNode(stateId);


        if (node != null)
            {
            startState = node;
            }
        else
            {
            throw new IllegalArgumentException("State key '" + stateId + "' is not known yet");
            }
        }

    public void setEndState(IState stateId)
        {
        StateNode node = findNode(stateId);

        if (node != null)
            {
            endState = node;
            }
        else
            {
            throw new IllegalArgumentException("State key '" + stateId + "' is not known yet");
            }
        }

    public void addTransition(Transition transition)
        {
        IState fromState = transition.getFromState();
        StateNode fromNode = findNode(fromState);
        if (fromNode == null)
            {
            throw new IllegalArgumentException("'from' state key '" + fromState + "' is not known yet");
            }

        IState toState = transition.getToState();
        StateNode toNode = findNode(toState);
        if (toNode == null)
            {
            throw new IllegalArgumentException("'to' state key '" + toState + "' is not known yet");
            }

        // Both ends must be registered first; the node rejects a second transition for the same
        // event from the same state.
        fromNode.addTransition(transition.getOnEvent(), toNode);
        }

    public boolean isFinished()
        {
        // Compares node identity. Before reset, with no end state set, both are null and this
        // returns true.
        return (currentState == endState);
        }

    public IState getCurrentState()
        {
        // Throws NullPointerException before the first reset, since currentState is still null.
        return currentState.getState();
        }

    public void reset()
        {
        transitionTo(startState);
        }

    public IState processEvent(FsmEvent onEvent)
        {
        if (!isFinished())
            {
            // An unknown event throws here, before transitionTo, leaving the current state
            // unchanged.
            StateNode nextState = currentState.transitionFor(onEvent);
            transitionTo(nextState);
            }
        else
            {
            // Once in the end state the machine accepts no events until reset or setStateForcibly
            // moves it away.
            throw new IllegalStateException("Can't process more events being in 'finished' state");
            }

        return currentState.getState();
        }

    public void setStateForcibly(IState stateId)
        {
        // Jumps to any registered state without a transition, still running end, the listeners and
        // start.
        StateNode newState = (StateNode) stateMap.get(stateId);
        if (newState != null)
            {
            transitionTo(newState);
            }
        else
            {
            throw new IllegalArgumentException("State " + stateId + " is unknown (not registred yet)");
            }
        }

    private final void transitionTo(StateNode nextState)
        {
        if (inTransition == false)
            {

            inTransition = true;
            try
                {
                if (currentState != null)
                    {
                    currentState.getState().end();
                    }

                // Listeners fire after the switch but before the new state's start, so they
                // already see the new current state. If end throws, currentState is unchanged; if
                // start throws, the switch has already happened.
                currentState = nextState;
                listeners.fire(changeEvent);

                currentState.getState().start();
                }
            finally
                {
                // Cleared even when end, start or a listener throws, so the machine stays usable.
                inTransition = false;
                }
            }
        else
            {
            throw new IllegalStateException("Can't change state when transition already in progress");
            }
        }

    public void addChangeListener(ChangeListener listener)
        {
        listeners.add(listener);
        }

    public void removeChangeListener(ChangeListener listener)
        {
        listeners.remove(listener);
        }

    private StateNode findNode(IState stateId)
        {
        return (StateNode) stateMap.get(stateId);
        }

    private static class StateNode
        {
        private final IState state;
        /**
         * Maps each FsmEvent to its target node; FsmEvent keeps identity equality, so only the
         * same event instance matches.
         */
        private final Map transitions;

        public StateNode(IState state)
            {
            transitions = new HashMap(5);
            this.state = state;
            }

        public IState getState()
            {
            return state;
            }

        public StateNode transitionFor(FsmEvent event)
            {
            StateNode result = (StateNode) transitions.get(event);
            if (result == null)
                {
                throw new IllegalArgumentException(
                        "Event '" + event + "' is not known for current state ('" + state + "')");
                }

            return result;
            }

        public void addTransition(FsmEvent onEvent, StateNode to)
            {
            // Allowing at most one target per event keeps each state's transitions deterministic.
            if (!transitions.containsKey(onEvent))
                {
                transitions.put(onEvent, to);
                }
            else
                {
                throw new IllegalArgumentException("Transition for event '" + onEvent + "' was already registred ( -> '"
                        + transitions.get(onEvent) + "')");
                }
            }

        /**
         * Nodes compare and hash by the wrapped state, consistent with stateMap's keys.
         */
        @Override
        public boolean equals(Object transition)
            {
            if (this == transition)
                {
                return true;
                }
            if ((transition == null) || (this.getClass() != transition.getClass()))
                {
                return false;
                }
            StateNode x = (StateNode) transition;
            if (!this.state.equals(x.state))
                {
                return false;
                }

            return true;
            }

        @Override
        public int hashCode()
            {
            return this.state.hashCode();
            }
        }
    }
