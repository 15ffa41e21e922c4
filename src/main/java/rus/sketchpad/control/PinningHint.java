/*
 * Tells the dispatcher, on construction completion, whether to pin or unpin.
 */
package rus.sketchpad.control;

public enum PinningHint {
	PIN_ME,
	
	UNPIN_ME
	;
}
