/*
 * An event that carries a second target besides its own. EventDispatcher.dispatchRelatedEvent
 * fills that second target with the target passed to it.
 */
package events;

import event.EventTarget;

public class RelatedTargetEvent extends BaseEvent {

    protected EventTarget relatedTarget;

    public RelatedTargetEvent(String type, EventTarget target, EventTarget relatedTarget, boolean canBubble) {
        super(type, target, canBubble);
        this.relatedTarget = relatedTarget;
    }

    public EventTarget getRelatedTarget()  {return relatedTarget;}

}
