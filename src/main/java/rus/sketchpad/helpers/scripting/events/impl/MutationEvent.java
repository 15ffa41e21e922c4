/*
 * Gives change notifications their own event class, with type name change as used by
 * EventSupport.dispatchMutationEvent, adding no state to BaseEvent.
 */
package rus.sketchpad.helpers.scripting.events.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.scripting.events.IEventTarget;

/**
 * Event fired when an object changes.
 *
 */
public class MutationEvent extends BaseEvent {
    private final static Log LOG = LogFactory.getLog(MutationEvent.class);
    public final static String OBJECT_MUTATE = "change";

    public MutationEvent(String type, IEventTarget target, boolean useCapturing) {
        super(type, target, useCapturing);
    }
}
