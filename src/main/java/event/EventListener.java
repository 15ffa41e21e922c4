/*
 * Callback interface through which an event target hands events to a listener.
 */
package event;

public interface EventListener
{
  public void handleEvent(Event event);
}
