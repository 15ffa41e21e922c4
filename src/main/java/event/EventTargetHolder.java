package event;

import events.EventDispatcher;

/**
 * Содержит актуальную цель событий.
 */
public interface EventTargetHolder
{
    /**
     * Current dispatcher, which may change over time; fetch it anew rather than caching.
     */
    public EventDispatcher getEventTarget();
}
