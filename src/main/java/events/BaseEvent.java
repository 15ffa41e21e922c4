/*
 * Defines the plain event used by the dispatcher and the base for its richer event types. It
 * stores a fixed type, a fixed target and a bubbling flag, and records a millisecond timestamp
 * when it is built. There is no propagation, so the current target is always the target and the
 * phase is always "at target".
 */
package events;

import event.Event;
import event.EventTarget;

public class BaseEvent implements Event {

    protected String type;
    protected EventTarget target;
    protected boolean canBubble;
    /**
     * Set from the wall clock when the event is built; setTimeStamp can overwrite it.
     */
    protected long timeStamp = System.currentTimeMillis();

    public BaseEvent(String type, EventTarget target, boolean canBubble) {
        // Type and target are checked before any later code can depend on them, so an event never
        // holds a null type or a null target.
        if (type == null) throw new NullPointerException("type can't be null");
        this.type = type;
        if (target == null) throw new NullPointerException("target can't be null");
        this.target = target;

        this.canBubble = canBubble;
    }

    public String getType() {return type;}

    public EventTarget getTarget() {return target;}

    /**
     * Without propagation, the current target is the same object as the target.
     */
    public EventTarget getCurrentTarget() {return target;}

    /** Always the "at target" phase (2) */
    public short getEventPhase() {return 2;}

    /**
     * Reports false whatever canBubble was given to the constructor.
     */
    public boolean getBubbles() {return false;}

    public boolean getCancelable() {return false;}

    public long getTimeStamp() {return timeStamp;}

    public void setTimeStamp(long timeStamp) {this.timeStamp = timeStamp;}

    @Override
    public String toString() {return "Event(type:"+type+", target:"+target+")";}
}
