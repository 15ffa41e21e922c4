/*
 * Immutable description of one edge: in fromState, onEvent leads to toState.
 * StateMachine.addTransition looks up both states among those registered and throws if either is
 * unknown.
 */
package rus.sketchpad.control.impl.fsm;

public final class Transition
    {
    private final IState fromState;
    private final IState toState;
    private final FsmEvent onEvent;

    public Transition(IState fromState, IState toState, FsmEvent onEvent)
        {
        this.fromState = fromState;
        this.toState = toState;
        this.onEvent = onEvent;
        }

    public IState getFromState()
        {
        return fromState;
        }

    public IState getToState()
        {
        return toState;
        }

    public FsmEvent getOnEvent()
        {
        return onEvent;
        }
    }
