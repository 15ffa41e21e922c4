package rus.sketchpad.helpers.scripting.events;

/**
 * An event target that works on behalf of another object, the real target of its events.
 */
public interface IEventTargetDelegate extends IEventTarget {

    /**
     * The object the events belong to; it may differ from this delegate.
     */
    IDelegatingEventTarget getRealTarget();
}
