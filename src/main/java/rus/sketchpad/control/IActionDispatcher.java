package rus.sketchpad.control;

import app.undo.Transaction2;

import java.awt.Point;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowListener;
import java.util.Collection;

import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.animation.TaskScheduler;

/**
 * Dispatches all user actions, routes them to controllers and passes 
 * generated errors to the specified <code>ErrorHandler</code>. 
 * 
 *
 * <p>
 * 
 * @see rus.sketchpad.control.ActionController
 * @see rus.sketchpad.control.UserActionListener
 * @see rus.sketchpad.control.ActionControllerEvent
 */
public interface IActionDispatcher {
	
	/**
	 * Returns an underlying application.
	 * @return an underlying application.
	 */
	public IApplicationGlobal getApplication();
	
	/**
	 * Attaches to <code>application</code>.
	 * @param application an application to work with
	 */
	public void attach(IApplicationGlobal application);
	
	/**
	 * Sets the  listener of user
	 * actions (it can be from any controller). The
	 * listener will get all user actions
	 * @param listener
	 * @return replaced listener
	 */
	public UserActionListener setUserActionListener(UserActionListener listener);

	/**
	 * Returns a top listener from listener stack.
	 * @return a top listener from listener stack.
	 */
	public UserActionListener peekUserActionListener();
	
	/**
	 * Returns an <code>MouseListener</code> which can be assigned to any canvas
	 * or other UI element to receive mouse events and pass them to controllers.
	 * @return an <code>MouseListener</code>
	 */
	public MouseListener getMouseListener();

	/**
	 * Returns an <code>MouseMotionListener</code> which can be assigned to any 
	 * canvas or other UI element to receive mouse events and pass them to 
	 * controllers.
	 * @return an <code>MouseMotionListener</code>
	 */
	public MouseMotionListener getMouseMotionListener();

	/**
	 * Returns an <code>MouseWheelListener</code> which can be assigned to any 
	 * canvas or other UI element to receive mouse events and pass them to 
	 * controllers.
	 * @return an <code>MouseWheelListener</code>
	 */
	public MouseWheelListener getMouseWheelListener();

	/**
	 * Returns an <code>KeyListener</code> which can be assigned to any canvas<br>
	 * or other UI element to receive key events and pass them to controllers.
	 * @return an <code>KeyListener</code>
	 */
	public KeyListener getKeyListener();
	
	/**
	 * Returns an <code>WindowListener</code> which receives window events and can be
	 * assigned to the underlying main frame.
	 * @return a <code>WindowListener</code> listening to main frame window-related events.
	 */
	public WindowListener getWindowListener();

	/**
	 * Returns a <code>FocusListener</code> which receives focus events and propagates
	 * them across the listener stack.
	 * @return a <code>FocusListener</code> which receives focus events and propagates
	 * them across the listener stack.
	 */
	public FocusListener getFocusListener();
	
	/**
	 * Turn the dispatcher on/of.
	 * @param enable <code>true</code> if dispatcher should be activated.
	 */
	public void setEnabled(boolean enable);
	
	/**
	 * Returns <code>true</code> if dispatcher is enabled and is working properly.
	 * @return  <code>true</code> if dispatcher is enabled and is working properly
	 */
	public boolean isEnabled();
	
	/**
	 * Returns application timer. It is most convenient way to access timer 
	 * for user-defined associations.
	 * @return application timer.
	 */
	public TaskScheduler getTimer();
	
	/**
	 * The last mouse position for the dispatcher lifetime.
	 * @return the last mouse position for the dispatcher lifetime,
	 * never returns <code>null</code>.
	 */
	public Point getLastMouseLocation();
	
	/**
	 * Dispatches the user action request.
	 * @param actionControllerEvent an 
	 * @return <code>true</code> if and only if the action request causes the new 
	 * action controller activation.
	 */
	public boolean invokeActionController(ActionControllerEvent actionControllerEvent);

	/**
	 * An utility method that invokes action controller bypassing all command mechanics.
	 * Its purpose is to simplify the process of calling the action controller
	 * manually, without a direct user's action. 
	 * @param controllerID an ID of controller to find and start
	 * @return true if and only if a new action controller activation.
	 */
	public boolean invokeActionController(String controllerID);
	
	/**
	 * Notifies the dispatcher that construction process has started and it could
     * be traced automatically; or all creation transactions can be undone after event. 
	 * @return new construction transaction 
	 */
	public Transaction2 open(ISheet sheet, Releasable releasable, boolean isFactoryRevert);

	/**
	 * Informs the dispatcher that construction process has been
	 * completed.<br>
	 * This method will be called at the end of every construction
	 * even if the pin is on to provide correct destruction of
	 * current active controller. In this case all controller states
	 * are unpinned and the controller become active.
	 * @param hint pinning hint that resulted by the pinned controller being completed
	 */
	public void constructionCompleted(PinningHint hint);

	/**
	 * Informs the dispatcher that user has canceled construction process.<br>
	 * This causes a new construction action controller start request if the
	 * pin is on.
	 */
	public void constructionCanceled();
	
	/**
	 * Notifies the dispatcher, that current active controller must be pinned
	 * or unpinned. The construction process will be "lasting" for every 
	 * construction and its result will be igniting of new construction 
	 * controller if and only if pinning is on.
	 * <br>
	 * Note, that in some cases the request to pin/unpin controller may be ignored, e.g.
	 * if the dispatcher performing some deferred actions during transition to new controller.
	 * @param pinOn <code>true</code> if pinning mode should be enabled;
	 *  <code>false</code> otherwise.
	 */
	public void pinActiveController(boolean pinOn);
	
	/**
	 * Returns <code>true</code> if active controller construction must be pinned
	 * and started immediately after the completion of previous one.
	 * @return <code>true</code> if active controller construction must be pinned.
	 */
	public boolean isActiveControllerPinned();
	
	/**
	 * Adds a new (checked) action controller.
	 * @param actionController an action controller to add.
	 */
	public void addActionController(ActionController actionController);

	/**
	 * Sets the  listener of user
	 * actions (it can be from any controller). The
	 * listener will get all user actions. This may be a part of
	 * the transaction
	 * @param listener
	 */
	public void pushUserActionListener(UserActionListener listener);

	/**
	 * Detaches the topmost listener replacing it with is predecessor.
	 * @return detached listener.
	 */
	public UserActionListener popUserActionListener();

	/**
	 * Returns a gather controller command actions. It never returns <code>null</code>
	 * value, but some array elements may be <code>null</code>.
	 * @return action commands if the controller setup is good
	 */
	public Collection getActionControllers();
	
	/**
	 * Reinits all GUI elements such as menu items, popup menu, tool buttons 
	 * by detaching all controllers and reinitializing their commands.
	 */
	public void reinitControllersGUI();
	
	/**
	 * Called as a pair with unbindControllers.
	 */
	public void bindControllers();

	public void unbindControllers();
}
