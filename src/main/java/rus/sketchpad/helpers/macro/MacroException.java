/*
 * Checked exception for macro operations, created either without a message or with a message
 * passed to Exception.
 */
package rus.sketchpad.helpers.macro;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MacroException extends Exception {
	private static final Log log = LogFactory.getLog(MacroException.class);

	/**
	 * Constructor.
	 */
	public MacroException() {
	}

	/**
	 * Constructor.
	 * @param pStr Exception message.
	 */
	public MacroException(String pStr) {
		// Exception keeps this text, and getMessage returns it.
		super(pStr);
	}
}
