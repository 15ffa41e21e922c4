package rus.sketchpad.gui.commands;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.JToggleButton;

/**
 * Toggle model whose action event is fired on release whether or not the button is armed.
 */
public class ToggleButtonModelEx extends JToggleButton.ToggleButtonModel
{
	/**
	 * Returns true if the button is selected. Returns false otherwise.
	 *
	 * @return true if the button is selected
	 * @see #setSelected
	 * @see javax.swing.AbstractButton#isSelected
	 */
	public boolean isSelected() {
		return super.isSelected();
	}

	/**
	 * Sets the selected state of the button.
	 *
	 * @param b true sets the state to "selected"
	 * @see #isSelected
	 * @see javax.swing.AbstractButton#setSelected(boolean)
	 */
	public void setSelected(boolean b) {
		super.setSelected(b);
	}

	/**
	 * Sets the button's armed state to true or false.
	 *
	 * @param b true to set the state to "armed"
	 * @see javax.swing.AbstractButton#setArmed(boolean)
	 */
	public void setArmed(boolean b) {
		super.setArmed(b);
	}

	/**
	 * Sets the button to pressed or not pressed.
	 * Releasing an enabled button fires an action event.
	 *
	 * @param b true sets the state of the button to "pressed"
	 * @see #isPressed
	 * @see javax.swing.AbstractButton#setPressed(boolean)
	 */
	public void setPressed(boolean b) {
		// Repeating the current state or pressing a disabled button does nothing, so no state
		// change or action event fires.
		if(isPressed() == b || !isEnabled()) {
			return;
		}
		if (b) {
			stateMask |= PRESSED;
		} else {
			stateMask &= ~PRESSED;
		}
		fireStateChanged();
		// Only the release fires an action event, after listeners have seen the state change.
		if(!isPressed()) {
			// модификаторы берутся из текущего события
			int modifiers = 0;
			// The modifiers come from the event being dispatched; outside dispatch, or for other
			// event types, they stay 0.
			AWTEvent currentEvent = EventQueue.getCurrentEvent();
			if(currentEvent instanceof InputEvent) {
				modifiers = ((InputEvent)currentEvent).getModifiers();
			} else if(currentEvent instanceof ActionEvent) {
				modifiers = ((ActionEvent)currentEvent).getModifiers();
			}
			fireActionPerformed(
				new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
									getActionCommand(),
									EventQueue.getMostRecentEventTime(), modifiers));
		}
	}
}
