package rus.sketchpad.control;

import app.undo.Transaction2;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.valtenix.command.CommandGroup;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.view.BoundsContext;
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
	 * The selector context is called when mouse cursor enters the canvas.
	 * It must init the mouse position, context menu position.
	 */
	public boolean init(ISheet sheet, ViewCanvas canvas, Rectangle visibleBounds);

	/**
	 * The selector context is called when user has entered the canvas and moved
	 * the mouse in it.
	 * @param sheet an active painting layer
	 * @param canvas canvas on which the mouse has been entered
	 * @param point a point on which mouse was moved on that view.
	 */
	public ProximityDistance getProximity(
		ISheet sheet,
		ViewCanvas canvas,
		Point point);

	/**
	 * Called when user has clicked the button and has a specified modifiers.
	 * @param sheet an underlying sheet.
	 * @param canvas canvas to which event refers.
	 * @param mouseEvent a mouse event associated with this selection.
	 * @param controlKeyPressed <code>true</code> if mouse event has CTRL key
	 * pressed.
	 */
	public void mousePressed(
		ISheet sheet,
		ViewCanvas canvas,
		MouseEvent mouseEvent,
		boolean controlKeyPressed);

	/**
	 * Called when user has released the button and has a specified modifiers.
	 * @param sheet an underlying sheet.
	 * @param canvas canvas to which event refers.
	 * @param mouseEvent a mouse event associated with this selection.
	 * @param controlKeyPressed <code>true</code> if mouse event has CTRL key
	 * pressed.
	 */
	public void mouseReleased(
		ISheet sheet,
		ViewCanvas canvas,
		MouseEvent mouseEvent,
		boolean controlKeyPressed);

	/**
	 * Called when user has entered the mouse into the active canvas and has a specified modifiers.
	 * @param sheet an underlying sheet.
	 * @param canvas canvas to which event refers.
	 * @param mouseEvent a mouse event associated with this selection.
	 * @param controlKeyPressed <code>true</code> if mouse event has CTRL key
	 * pressed.
	 */
	public void mouseEntered(
		ISheet sheet,
		ViewCanvas canvas,
		MouseEvent mouseEvent,
		boolean controlKeyPressed);

	/**
	 * Called when user has exited the active layer and has a specified modifiers.
	 * @param sheet an underlying sheet.
	 * @param canvas canvas to which event refers.
	 * @param mouseEvent a mouse event associated with this selection.
	 * @param controlKeyPressed <code>true</code> if mouse event has CTRL key
	 * pressed.
	 */
	public void mouseExited(
		ISheet sheet,
		ViewCanvas canvas,
		MouseEvent mouseEvent,
		boolean controlKeyPressed);
		
	/**
	 * Called when user has moved the mouse and has a specified modifiers.
	 * @param sheet an underlying sheet.
	 * @param canvas canvas to which event refers.
	 * @param mouseEvent a mouse event associated with this selection.
	 * @param controlKeyPressed <code>true</code> if mouse event has CTRL key
	 * pressed.
	 */
	public void mouseMoved(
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
	public void mouseWheelMoved(
		ISheet sheet,
		BoundsContext view,
		MouseWheelEvent mouseEvent,
		boolean controlKeyPressed);

	/**
	 * Called when user has pressed the key and has a specified modifiers.
	 * @param sheet an underlying sheet.
	 * @param view the view to which event refers.
	 * @param keyEvent a key event associated with this selection.
	 * @param controlKeyPressed <code>true</code> if mouse event has CTRL key
	 * pressed.
	 */
	public void keyPressed(
		ISheet sheet,
		BoundsContext view,
		KeyEvent keyEvent,
		boolean controlKeyPressed);

	/**
	 * Called when user has released the key and has a specified modifiers.
	 * @param sheet an underlying sheet.
	 * @param view the view to which event refers.
	 * @param keyEvent a key event associated with this selection.
	 * @param releasedOutsideFrame <code>true</code> if event has been releated
	 * outside the frame.
	 */
	public void keyReleased(
		ISheet sheet,
		BoundsContext view,
		KeyEvent keyEvent,
		boolean releasedOutsideFrame);

	/**
	 * Called when user has typed a key and has a specified modifiers. It is 
	 * normally similar to keyReleased.
	 * @param sheet an underlying sheet.
	 * @param view the view to which event refers.
	 * @param keyEvent a key event associated with this selection.
	 * @param releasedOutsideFrame <code>true</code> if event has been realased
	 * outside the frame.
	 */
	public void keyTyped(
		ISheet sheet,
		BoundsContext view,
		KeyEvent keyEvent,
		boolean releasedOutsideFrame);

	/**
	 * Hooks up the specified view to this controller and its selector.
	 * @param sheet an underlying sheet.
	 * @param canvas the canvas to bound to this controller
	 */
	public void start(
		ISheet sheet,
		ViewCanvas canvas,
		ICanvasObject selected);

	/**
	 * Hooks up the specified <code>canvas</code> to this controller and its selector.
	 * @param sheet an underlying sheet.
	 * @param canvas the canvas to bound to this controller
	 * @param selected a selected object on which menu has been invoked 
	 * or <code>null</code> for menu invoked from empty place.
	 * @param creationTransaction the alien creation transaction. The controller can use it instead of opening the own.
	 */
	public void startInTransaction(
		ISheet sheet,
		ViewCanvas canvas,
		ICanvasObject selected,
		Transaction2 creationTransaction);
	
	/**
	 * Hooks up the specified <code>canvas</code> to this controller and its selector.
	 * @param sheet an underlying sheet.
	 * @param canvas the canvas to bound to this controller
	 * @param menuPoint <code>null</code> if it is popup menu and its  mouse point otherwise
	 * @param commandGroup
	 */
	public void fillPopupMenu(
		ISheet sheet,
		ViewCanvas canvas,
		final MouseEvent menuPoint,
		CommandGroup commandGroup);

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
	 * Returns <code>true</code> if selection may be continued
	 * on the canvas view when non-null selection item was selected previously.
	 * @return <code>true</code> if selection may be continued
	 * on the canvas view when non-null selection item was selected previously.
	 */
	public boolean canContinueSelection(ISheet sheet, ViewCanvas canvas, Point point);
	
	/**
	 * Returns <code>true</code> if the controller demonstrates its activity
	 * on the canvas view by drawing the temporary sketches while running.
	 * @param point the point on the active canvas.
	 * @param canvas the currently active canvas.
	 * @param sheet the underlying sheet.
	 * @return <code>true</code> if the controller demonstrates its activity
	 * on the canvas view by drawing the temporary sketches while running.
	 */
	public boolean isSketching(ISheet sheet, ViewCanvas canvas, Point point);
}
