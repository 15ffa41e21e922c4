package rus.sketchpad.control;

import java.awt.event.FocusEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * Listens all user's actions. It is and abstraction of a stack
 * of all listeners including key, mouse and mouse motion for any 
 * action controller.
 * <p>
 * Almost all methods (except focus section) wiil be invoked be
 * pasring the appropriate events to the controller's appropriate method.
 * Before passing it will be attached to its own canvas.
 * <p>
 * 
 * 
 */
public interface UserActionListener 
	extends KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {

	/**
	 * A second reset method. It must be prepared to be called after <code>reset</code> call.
	 * It is called automatically by framework when <code>Alt</code> key was released
	 * and focus has not being lost.<br>
	 * Attention: Calling this method for inactive or non-attached controller cause an error.
	 */
	public void reset2();
	
	/**
	 * Focus events are declared here because the listener stack also handles focus; this interface
	 * does not extend FocusListener.
	 */
	public void onFocusGained(FocusEvent e);

	public void onFocusLost(FocusEvent e);


}
