/*
 * Adds nothing to BaseEvent; EventDispatcher uses it to deliver the "change" event to listeners.
 */
package events;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import event.EventTarget;

public class BasicEvent extends BaseEvent {
    private static final Log log = LogFactory.getLog(BasicEvent.class);

    public BasicEvent(String type, EventTarget target, boolean canBubbles) {
        super(type, target, canBubbles);
    }
}
