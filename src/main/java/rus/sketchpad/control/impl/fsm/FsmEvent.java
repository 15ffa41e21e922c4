package rus.sketchpad.control.impl.fsm;

/**
 * FSM event class. Instances are used as unique identifiers of FSM events.
 */

public final class FsmEvent
    {
    /**
     * Events are told apart by identity, since equals is not overridden; two events with the same
     * name are different keys in the transition maps.
     */
    private final String name;

    public FsmEvent(String name)
        {
        this.name = name;
        }

    @Override
    public String toString()
        {
        return name;
        }
    }
