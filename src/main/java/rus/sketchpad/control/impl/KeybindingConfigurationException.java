/*
 * Checked exception for failures in key binding configuration; each of its constructors passes its
 * message and cause straight to Exception.
 */
package rus.sketchpad.control.impl;

public class KeybindingConfigurationException extends Exception {

	public KeybindingConfigurationException() {
		super();
	}

	public KeybindingConfigurationException(String message) {
		super(message);
	}

	public KeybindingConfigurationException(Throwable cause) {
		super(cause);
	}

	public KeybindingConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

}
