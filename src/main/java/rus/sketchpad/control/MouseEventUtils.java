package rus.sketchpad.control;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * This class provides set of methods that analyse the <code>MouseEvent</code><br>
 * state and answer on different questions (like <br><code>
 * "Is event occured by left click?" "If so do smth"<br></code>
 * It's <b>very recommended</b> to use this class when designing logic that
 * based on the <code>MouseEvent</code> state, so all the code referring to 
 * event state will be cohesive. This class also gives a tool to concentrate 
 * the small changes with the program behaviour in the one place.
 * 
 *
 * <p>
 * 
 * @see java.awt.event.MouseEvent
 */
public final class MouseEventUtils {

	private MouseEventUtils() {
	}
	
	/**
	 * Returns <code>true</code> if the <code>mouseEvent</code> has
	 * been fired by mouse triggers that are usually used to drag the 
	 * canvas, this exactly means that </br><code>!isPopupTrigger() && 
	 * (left mouse button is held down || left mouse button changed state)</code><br></br>
	 * @param mouseEvent <code>MouseEvent</code> which state is tested
	 * @return return <code>true</code> if the <code>mouseEvent</code> has
	 * been fired by mouse triggers that are usually used to drag the 
	 * canvas
	 * @see #isLeftClick(MouseEvent)
	 * @see #isCtrlDown(MouseEvent)
	 */
	public static boolean isDragButton(MouseEvent mouseEvent) {
		final int modifiersEx = mouseEvent.getModifiersEx();
		// A press or release of button 1 counts even with the mask bit clear, because on release
		// the BUTTON1 mask is already gone while getButton still reports BUTTON1.
		return !mouseEvent.isPopupTrigger()
    		&& (((modifiersEx & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK) ||
		    mouseEvent.getButton()==MouseEvent.BUTTON1); 

	}
	
	/**
	 * Returns <code>true</code> if the <code>mouseEvent</code> triggered
	 * by <b>left</b> clicking without any mouse buttons (include 
	 * right mouse button) pressing.
	 * @param mouseEvent event which state is tested
	 * @return  <code>true</code> if the <code>mouseEvent</code> triggered
	 * by <b>left</b> clicking without any mouse buttons (include 
	 * right mouse button) pressing.
	 */
	public static boolean isLeftClick(MouseEvent mouseEvent) {
		return !mouseEvent.isPopupTrigger() 
			&& mouseEvent.getButton() == MouseEvent.BUTTON1;
	}
	
	/**
	 * Returns <code>true</code> if the <code>mouseEvent</code>'s
	 * button is <code>BUTTON3</code>.
	 * @param mouseEvent event which state is tested
	 * @return <code>true</code> if the <code>mouseEvent</code>'s
	 * button is <code>BUTTON3</code>
	 */
	public static boolean isRightClick(MouseEvent mouseEvent) {
		// Unlike isLeftClick, the popup trigger is not excluded, so a right click that opens a
		// popup also returns true.
		return mouseEvent.getButton() == MouseEvent.BUTTON3;
	}
	
	/**
	 * Returns <code>true</code> if the <code>mouseEvent</code> is
	 * a popup trigger.
	 * @param mouseEvent event which state is tested
	 * @return  <code>true</code> if the <code>mouseEvent</code> is
	 * a popup trigger
	 */
	public static boolean isPopupTrigger(MouseEvent mouseEvent) {
		return mouseEvent.isPopupTrigger();
	}
	
	/**
	 * Returns <code>true</code> if the left mouse button was held down
	 * when the <code>mouseEvent</code> was triggered, otherwise <code>false</code>.
	 * @param mouseEvent event which state is tested
	 * @return  <code>true</code> if the left mouse button was held down
	 */
	public static boolean isCtrlDown(MouseEvent mouseEvent) {
		// Despite the name, this tests the left mouse button mask and not the Control key.
		return (mouseEvent.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) 
		== InputEvent.BUTTON1_DOWN_MASK;
	}
	
	/**
	 * Returns <code>true</code> if the ALT or ALT GRAPH modifier is set.
	 * @param mouseEvent event which state is tested
	 * @return  <code>true</code> if the ALT or ALT GRAPH modifier is set
	 */
	public static boolean isModifierDown(final InputEvent mouseEvent) {
		// Both the old modifier flags and the extended masks are tested, so ALT is caught
		// whichever one the event sets.
		return mouseEvent.isAltDown()
			|| mouseEvent.isAltGraphDown()
			|| (mouseEvent.getModifiersEx() & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK
			|| (mouseEvent.getModifiersEx() & InputEvent.ALT_GRAPH_DOWN_MASK) == InputEvent.ALT_GRAPH_DOWN_MASK;
	}
}
