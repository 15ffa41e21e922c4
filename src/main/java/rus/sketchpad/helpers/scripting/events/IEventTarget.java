/*
 * Registers listeners per event type and capture flag, dispatches events to them, and lets them be
 * listed or cleared by type, with or without giving the flag.
 */
package rus.sketchpad.helpers.scripting.events;

/**
 * An object that event listeners register with, by event type.
 */
public interface IEventTarget {

    void addEventListener(String type, IEventListener listener, boolean useCapture);

    void removeEventListener(String type, IEventListener listener, boolean useCapture);

    boolean dispatchEvent(IEvent event);

    IEventListener[] getListeners(String type);

    IEventListener[] getListeners(String type, boolean useCapture);

    void clearListeners(String type);

    void clearListeners(String type, boolean useCapture);
}
