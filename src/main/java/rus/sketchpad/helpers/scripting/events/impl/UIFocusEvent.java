package rus.sketchpad.helpers.scripting.events.impl;

import rus.sketchpad.helpers.scripting.events.IEventTarget;

/**
 * Focus change event ("focus", "blur"); the related target is the object that loses or gains
 * the focus in exchange, or null.
 */
public class UIFocusEvent extends BaseEvent {
    protected IEventTarget relatedTarget;

    /**
     * useCapturing goes to BaseEvent unchanged; relatedTarget may be null when no other object
     * takes part.
     */
    public UIFocusEvent(String type, IEventTarget target, IEventTarget relatedTarget, boolean useCapturing) {
        super(type, target, useCapturing);
        this.relatedTarget = relatedTarget;
    }

    public IEventTarget getRelatedTarget() {
        return relatedTarget;
    }
}
