package event;

/**
 * EventTarget, предоставляющий доступ к реальной цели событий.
 */
public interface ForwardingEventTarget extends EventTarget 
{
	/**
	 * Holder through which the target events really go to can be reached.
	 */
	public EventTargetHolder getRealTarget();
}
