/*
 * Read-only view of a dispatched event: its type, targets, phase, flags and timestamp.
 */
package event;

public interface Event
{
	public String getType();
	public EventTarget getTarget();
	public EventTarget getCurrentTarget();
	public short getEventPhase();
	public boolean getBubbles();
	public boolean getCancelable();
	public long getTimeStamp();
}
