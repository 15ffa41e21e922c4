package rus.sketchpad.control.impl.fsm;

/**
 * State of the step state machine; start and end are called by the machine on every transition.
 */
public interface IState
    {
    /**
     * Called upon entering current state.
     */

    void start();

    /**
     * Called when leaving current state.
     */

    void end();
    }
