/*
 * Registry of listeners keyed by event type and capture flag, with dispatch of an event to them.
 * Listeners can be listed or cleared per type, either with or without the capture flag.
 * dispatchEvent may throw the DOM EventException.
 */
package event;

import org.w3c.dom.events.EventException;

public interface EventTarget
{
	public void addEventListener(String type, EventListener listener, boolean useCapture);
	public void removeEventListener(String type, EventListener listener, boolean useCapture);
	public boolean dispatchEvent(Event event) throws EventException;

	public EventListener[] getListeners(String type);
	public EventListener[] getListeners(String type, boolean useCapture);

    public void clearListeners(String type);
	public void clearListeners(String type, boolean useCapture);
}
