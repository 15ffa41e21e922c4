package rus.sketchpad.helpers.scripting.events;

/**
 * Receives the events of the types it is registered for.
 */
public interface IEventListener {

    /**
     * One listener may be registered for several types; event.getType() tells them apart.
     */
    void handleEvent(IEvent event);
}
