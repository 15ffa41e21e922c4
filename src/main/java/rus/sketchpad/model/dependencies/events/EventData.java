package rus.sketchpad.model.dependencies.events;

/**
 * A marker base class that carries information about the change.
 *
 */
public abstract class EventData {
}
