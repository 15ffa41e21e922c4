package rus.sketchpad.helpers.scripting.events;

/**
 * An object whose events are handled by a separate event target (its delegate).
 */
public interface IDelegatingEventTarget {

    /**
     * The delegate holds the listeners; its getRealTarget names the delegating object.
     */
    IEventTargetDelegate getEventTarget();
}
