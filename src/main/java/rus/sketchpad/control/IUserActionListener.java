package rus.sketchpad.control;

import java.awt.event.FocusEvent;

/**
 * A user action listener that only wants to know when it loses the top of the dispatcher's
 * listener stack (another listener is pushed over it, or it is popped): {@link #focusLost()} is
 * then called, in the place of {@link #reset2()}. Canvas focus events are of no interest to it.
 */
public interface IUserActionListener extends UserActionListener {

	/**
	 * Called when the listener is no longer the one receiving the user's input.
	 */
	public void focusLost();

	/**
	 * Called when the user cancels the operation in progress.
	 */
	public void operationCancelled();

	/**
	 * Losing the top of the listener stack is reported as focusLost, so implementers override
	 * focusLost, not this.
	 */
	public default void reset2() {
		focusLost();
	}

	/**
	 * Canvas focus changes are ignored.
	 */
	public default void onFocusGained(FocusEvent e) {
	}

	public default void onFocusLost(FocusEvent e) {
	}
}
