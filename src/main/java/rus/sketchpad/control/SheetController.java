package rus.sketchpad.control;

import app.undo.Transaction2;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Collections;

import org.valtenix.command.CommandGroup;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.IViewCanvas;
import rus.sketchpad.view.ViewCanvas;

/**
 * Common interface of action controllers.
 * <br>
 * Usually its implementators will be inner
 * class of <code>CanvasObjectSelector</code>. Action controllers provide the
 * functionality to control the selector event processing.<br>
 * 
 */


public interface SheetController {

	/**
	 * Resets the action controller.<br>
	 * It is mostly equivalent to reattach this controller.<br>
	 * Normally this is called automatically by framework. Please do not call it manually.<br>
	 * Calling this method for inactive or not attached controller cause irregular situation.
	 * <br><p>
	 * Note also that framework may destroy all internal object' caches and resources.   
	 * So, if you create some component and store it in fields of the controller while running,
	 * you have to delete that component here  <br><b> Do NOT rely on detach calls, because they
	 * can perform less often that this method or can be an
	 * non-existent or can be called in abnormal circumstances.</b>
	 * @see #detach()
	 */
	public void reset();
	
	/**
	 * Detaches the controller.<br>
	 * Normally this is called automatically by framework. Please do not call it manually.<br>
	 * Calling this method for inactive or not attached controller cause irregular
	 * situation.
	 */
	public void detach();

	/**
	 * Returns an underlying factory of controlled selector.
	 * @return an underlying factory of controlled selector.
	 */
	public ICanvasObjectFactory getFactory();

	/**
	 * Returns the distance from the given screen point to the controlled object.
	 * @param sheet an active painting layer
	 * @param canvas canvas on which the mouse has been entered
	 * @param point a point on which mouse was moved on that view.
	 */
	public ProximityDistance hitTest(ISheet sheet, ViewCanvas canvas, Point point);

	/**
	 * Returns <code>true</code> if the controlled object intersects the given screen rectangle.
	 */
	public boolean hitTestRect(ISheet sheet, ViewCanvas canvas, Rectangle rect);

	/**
	 * Called when user has clicked the button and has a specified modifiers.
	 * @param sheet an underlying sheet.
	 * @param canvas canvas to which event refers.
	 * @param mouseEvent a mouse event associated with this selection.
	 * @param controlKeyPressed <code>true</code> if mouse event has CTRL key
	 * pressed.
	 */
	public void handleMousePressed(
		ISheet sheet,
		ViewCanvas canvas,
		MouseEvent mouseEvent,
		boolean controlKeyPressed);

	/**
	 * Called when user has released the button and has a specified modifiers.
	 */
	public void handleMouseReleased(
		ISheet sheet,
		ViewCanvas canvas,
		MouseEvent mouseEvent,
		boolean controlKeyPressed);

	public void handleClick(ISheet sheet, ViewCanvas canvas, MouseEvent mouseEvent, boolean controlKeyPressed);

	public void handleMouseDragged(ISheet sheet, ViewCanvas canvas, MouseEvent mouseEvent, boolean controlKeyPressed);

	/**
	 * Called when user has moved the mouse and has a specified modifiers.
	 */
	public void handleMouseMoved(
		ISheet sheet,
		ViewCanvas canvas,
		MouseEvent mouseEvent,
		boolean controlKeyPressed);

	/**
	 * Called when user has rolled the mouse wheel and has a specified modifiers.
	 * @param sheet an underlying sheet.
	 * @param view the view to which event refers.
	 * @param mouseEvent a mouse event associated with this selection.
	 * @param controlKeyPressed <code>true</code> if mouse event has CTRL key
	 * pressed.
	 */
	public void handleMouseWheel(
		ISheet sheet,
		BoundsContext view,
		MouseWheelEvent mouseEvent,
		boolean controlKeyPressed);

	/**
	 * Called when user has pressed the key and has a specified modifiers.
	 */
	public void handleKeyDown(
		ISheet sheet,
		BoundsContext view,
		KeyEvent keyEvent,
		boolean controlKeyPressed);

	/**
	 * Called when user has released the key and has a specified modifiers.
	 */
	public void handleKeyUp(
		ISheet sheet,
		BoundsContext view,
		KeyEvent keyEvent,
		boolean releasedOutsideFrame);

	/**
	 * Called when user has typed a key and has a specified modifiers. It is 
	 * normally similar to keyReleased.
	 */
	public void handleKeyTyped(
		ISheet sheet,
		BoundsContext view,
		KeyEvent keyEvent,
		boolean releasedOutsideFrame);

	/**
	 * Hooks up the specified <code>canvas</code> to this controller: the object gets the pointer.
	 * @param previous the object that had it before, or <code>null</code>
	 * @param creationTransaction the transaction the controller works in.
	 */
	public void onSelect(
		ISheet sheet,
		ViewCanvas canvas,
		ICanvasObject previous,
		Transaction2 creationTransaction);

	/**
	 * The object loses the pointer to <code>next</code> (may be <code>null</code>).
	 */
	public void onDeselect(ISheet sheet, ViewCanvas canvas, ICanvasObject next);

	/**
	 * Fills the popup menu group of the object.
	 * @param menuPoint the mouse event that opened the menu
	 */
	public void addCommands(
		ISheet sheet,
		ViewCanvas canvas,
		final MouseEvent menuPoint,
		CommandGroup commandGroup);

	/**
	 * Returns <code>true</code> if the object shows rollover feedback at the screen point.
	 */
	public boolean isRolloverAllowed(ISheet sheet, ViewCanvas canvas, Point point);

	/**
	 * Returns <code>true</code> if a click at the screen point may select the object.
	 */
	public boolean isClickAllowed(ISheet sheet, ViewCanvas canvas, Point point);

	/**
	 * Returns the proximity of controller in opposite to others. Minimal value
	 * will be <b>preferred</b>. Only controllers that knows <b>exact</b> user's
	 * goal should return negative value.
	 */
	public int getProximityClass();
	
	/**
	 * Returns a selected object for editing or <code>null</code> (normal case)
	 * if it can't be edited. This method is used to automatically activate
	 * properties dialog after successful construction.
	 * @return selected object for editing or <code>null</code> (normal case)
	 */
	public ICanvasObject getObjectForEditing();

	/**
	 * Returns the tooltip which may be displayed over the canvas to assist
	 * user in his choice.
	 * @return the tooltip which may be displayed over the canvas to assist
	 * user in his choice.
	 */
	public String getTooltip();

	/**
	 * Called on a frame's controller when the frame (or a frame inside it) gets the focus.
	 */
	public default void onActivate(ISheet sheet, ViewCanvas canvas, ICanvasObject focused, Transaction2 transaction) {
		onSelect(sheet, canvas, null, transaction);
	}

	/**
	 * Called on a frame's controller when the focus leaves the frame.
	 */
	public default void onDeactivate(ISheet sheet, ViewCanvas canvas, ICanvasObject focused) {
		onDeselect(sheet, canvas, focused);
	}

	/**
	 * Shows the properties dialog of the object for editing, modal, in the given transaction.
	 * @return <code>true</code> if the user confirmed the dialog.
	 */
	public default boolean showEditDialog(ISheet sheet, IViewCanvas canvas, Transaction2 transaction) {
		ICanvasObject target = getObjectForEditing();
		return target != null
				&& PropertiesDialogs.showModalDialog((ViewCanvas) canvas, sheet, transaction, Collections.singletonList(target));
	}

	// The entry points the dispatchers, visitors and filters call; each hands on to the hook above.

	public default ProximityDistance proximity(ISheet sheet, IViewCanvas canvas, Point point) {
		return hitTest(sheet, (ViewCanvas) canvas, point);
	}

	public default boolean intersects(ISheet sheet, IViewCanvas canvas, Rectangle rect) {
		return hitTestRect(sheet, (ViewCanvas) canvas, rect);
	}

	public default boolean isSelectableAt(ISheet sheet, ViewCanvas canvas, Point point) {
		return isClickAllowed(sheet, canvas, point);
	}

	public default boolean isHotSpotAt(ISheet sheet, ViewCanvas canvas, Point point) {
		return isRolloverAllowed(sheet, canvas, point);
	}

	public default void mousePressed(ISheet sheet, ViewCanvas canvas, MouseEvent mouseEvent, boolean controlKeyPressed) {
		handleMousePressed(sheet, canvas, mouseEvent, controlKeyPressed);
	}

	public default void mouseReleased(ISheet sheet, ViewCanvas canvas, MouseEvent mouseEvent, boolean controlKeyPressed) {
		handleMouseReleased(sheet, canvas, mouseEvent, controlKeyPressed);
	}

	public default void mouseClicked(ISheet sheet, ViewCanvas canvas, MouseEvent mouseEvent, boolean controlKeyPressed) {
		handleClick(sheet, canvas, mouseEvent, controlKeyPressed);
	}

	public default void mouseDragged(ISheet sheet, ViewCanvas canvas, MouseEvent mouseEvent, boolean controlKeyPressed) {
		handleMouseDragged(sheet, canvas, mouseEvent, controlKeyPressed);
	}

	public default void mouseMoved(ISheet sheet, ViewCanvas canvas, MouseEvent mouseEvent, boolean controlKeyPressed) {
		handleMouseMoved(sheet, canvas, mouseEvent, controlKeyPressed);
	}

	public default void mouseWheelMoved(ISheet sheet, BoundsContext view, MouseWheelEvent mouseEvent, boolean controlKeyPressed) {
		handleMouseWheel(sheet, view, mouseEvent, controlKeyPressed);
	}

	public default void keyPressed(ISheet sheet, BoundsContext view, KeyEvent keyEvent, boolean controlKeyPressed) {
		handleKeyDown(sheet, view, keyEvent, controlKeyPressed);
	}

	public default void keyReleased(ISheet sheet, BoundsContext view, KeyEvent keyEvent, boolean releasedOutsideFrame) {
		handleKeyUp(sheet, view, keyEvent, releasedOutsideFrame);
	}

	public default void keyTyped(ISheet sheet, BoundsContext view, KeyEvent keyEvent, boolean releasedOutsideFrame) {
		handleKeyTyped(sheet, view, keyEvent, releasedOutsideFrame);
	}

	public default void populatePopupMenu(ISheet sheet, ViewCanvas canvas, MouseEvent menuPoint, CommandGroup commandGroup) {
		addCommands(sheet, canvas, menuPoint, commandGroup);
	}

	public default void hoverEntered(ISheet sheet, ViewCanvas canvas, ICanvasObject previous, Transaction2 transaction) {
		onSelect(sheet, canvas, previous, transaction);
	}

	public default void hoverExited(ISheet sheet, ViewCanvas canvas, ICanvasObject next) {
		onDeselect(sheet, canvas, next);
	}

	public default void frameActivated(ISheet sheet, ViewCanvas canvas, ICanvasObject focused, Transaction2 transaction) {
		onActivate(sheet, canvas, focused, transaction);
	}

	public default void frameDeactivated(ISheet sheet, ViewCanvas canvas, ICanvasObject focused) {
		onDeactivate(sheet, canvas, focused);
	}
}
