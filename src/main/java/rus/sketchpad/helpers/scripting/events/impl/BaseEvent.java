/*
 * Holds a fixed event type and target for events delivered straight to their target, with no
 * bubbling, cancelling or propagation control. The three string constants are the type names
 * EventSupport uses for load, unload and action events, and subclasses add input or change details
 * on top of this state.
 */
package rus.sketchpad.helpers.scripting.events.impl;

import rus.sketchpad.helpers.scripting.events.IEvent;
import rus.sketchpad.helpers.scripting.events.IEventTarget;

/**
 * Base implementation of IEvent interface
 *
 */
public class BaseEvent implements IEvent {
    public final static String OBJECT_LOAD = "load";
    public final static String OBJECT_UNLOAD = "unload";
    public final static String ACTION = "action";
    protected String type;
    protected IEventTarget target;
    protected boolean useCapturing;
    /**
     * Set when the object is built; setTimeStamp and updateTimeStamp can overwrite it later.
     */
    protected long timeStamp = System.currentTimeMillis();

    /**
     * Both type and target must be non-null or a NullPointerException is thrown; useCapturing is
     * stored as given.
     */
    public BaseEvent(String type, IEventTarget target, boolean useCapturing) {
        if (type == null) {
            throw new NullPointerException("type can't be null");
        }
        this.type = type;
        if (target == null) {
            throw new NullPointerException("target can't be null");
        }
        this.target = target;
        this.useCapturing = useCapturing;
    }

    public String getType() {
        return type;
    }

    public IEventTarget getTarget() {
        return target;
    }

    /**
     * Always the same object as getTarget, since these events are never passed on to other
     * targets.
     */
    public IEventTarget getCurrentTarget() {
        return target;
    }

    public short getEventPhase() {
        return 2;
    }

    public boolean getBubbles() {
        return false;
    }

    public boolean getCancelable() {
        return false;
    }

    public void stopPropagation() {
    }

    public void preventDefault() {
    }

    /**
     * Only the type is replaced; bubbles and cancelable are not stored, because getBubbles and
     * getCancelable return constants.
     */
    public void initEvent(String type, boolean bubbles, boolean cancelable) {
        this.type = type;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void updateTimeStamp() {
        timeStamp = System.currentTimeMillis();
    }

    public String toString() {
        return "Event(type:" + type + ", target:" + target + ")";
    }
}
