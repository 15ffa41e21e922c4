package rus.sketchpad.helpers.scripting.events;

/**
 * An event delivered to the listeners of an IEventTarget (DOM-like: type, target, phase, stamp).
 */
public interface IEvent {

    String getType();

    IEventTarget getTarget();

    /**
     * The target whose listeners are running now; it differs from getTarget while capturing or
     * bubbling.
     */
    IEventTarget getCurrentTarget();

    short getEventPhase();

    boolean getBubbles();

    boolean getCancelable();

    void stopPropagation();

    void preventDefault();

    void initEvent(String type, boolean bubbles, boolean cancelable);

    long getTimeStamp();
}
