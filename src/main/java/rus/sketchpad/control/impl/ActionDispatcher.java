/*
 * Routes named actions to registered controllers and routes raw AWT input to a stack of user
 * action listeners. Controllers are stored by type ID, and invokeActionController looks one up,
 * may update the pin flag, and executes it; reset falls back to the "default" controller. Only the
 * top of the listener stack is wired into the shared UserInputDispatcher, which is the object
 * every getXxxListener method returns. attach supplies the application, subscribes to sheet
 * switches and creates the TransactionStateListener that toggles the enabled flag. A controller
 * that is also a user action listener stays active after a construction completes when pinned,
 * either by an explicit hint or by repeated invocation within the multiclick interval.
 */
package rus.sketchpad.control.impl;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowListener;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionController;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.IUserActionListener;
import rus.sketchpad.control.PinningHint;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IViewManager;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.gui.GuiUtils;
import rus.sketchpad.helpers.animation.ApplicationTimer;

public final class ActionDispatcher
	implements IActionDispatcher
{
	private static final Log LOG = LogFactory.getLog(ActionDispatcher.class);
	private static final long MULTICLICK_INTERVAL = GuiUtils.MULTICLICK_INTERVAL;

	private final IWorkbook workbook;
	/**
	 * Reverse map from controller to its type ID, keyed by object identity, so distinct controller
	 * instances never share an entry even if they are equal.
	 */
	private final Map aliases = new IdentityHashMap(30);
	/**
	 * Package-visible so UserInputDispatcher can convert mouse points to logical coordinates
	 * through it.
	 */
	final IViewManager viewManager;

	private IApplicationGlobal application;
	/**
	 * Created lazily by getTimer, bound to the application known at that moment.
	 */
	private ApplicationTimer timer = null;


	/**
	 * Mapping of (actionID-> IActionController)
	 */
	private final Map controllers = new LinkedHashMap(30);

	/**
	 * Stack for objects that implement IUserActionListener
	 */
	private final ArrayStack userActionListeners = new ArrayStack();

	/**
	 * One instance serves as the mouse, motion, wheel, key and window listener; its listener list
	 * is kept equal to the top of userActionListeners.
	 */
	private final UserInputDispatcher inputDispatcher = new UserInputDispatcher(this);


	/**
	 * ActionDispatcher was initially enabled
	 */
	private boolean enabled = true;

	// state fields
	/**
	 * ID of the previously active controller
	 */
	private String lastControllerID = null;
	/**
	 * Is active controller pinned
	 */
	private boolean pinned = false;
	/**
	 * Time in milliseconds of the last timing-based pinning check, compared against
	 * MULTICLICK_INTERVAL on the next one.
	 */
	private long lastActionTime = 0L;
	/**
	 * Created in attach; it flips enabled as undo transactions open and close.
	 */
	private TransactionStateListener transactionStateListener;


	/**
	 * Does no wiring; attach must follow before controllers are initialized or reset can reach the
	 * default controller.
	 */
	public ActionDispatcher(IWorkbook workbook, IViewManager viewManager)
	{
		this.viewManager = viewManager;
		this.workbook = workbook;
		
		LOG.info("ActionDispatcher.new");
	}

	public IApplicationGlobal getApplication()
	{
		return application;
	}

	/**
	 * application is set first because controllers initialized later and the reset triggered by a
	 * sheet switch both depend on it.
	 */
	public void attach(IApplicationGlobal application)
	{
		this.application = application;
		this.viewManager.attach(this);
		// Any change of active sheet returns control to the "default" controller, dropping
		// whatever tool was active on the old sheet.
		workbook.addWorkbookSheetsListener(new IWorkbookSheetListener()
		{
			public void sheetListChanged()
			{
			}

			public void activeSheetChanged(ISheet oldSheet, ISheet newSheet)
			{
				reset();
			}
		});
		
		LOG.info("ActionDispatcher.attach");
		
		// Created last; it registers itself with the workbook and with the current sheet's undo
		// manager.
		transactionStateListener = new TransactionStateListener(this, application.getWorkbook());
	}

	/**
	 * Synchronized so concurrent first callers share a single timer instead of each creating one.
	 */
	public synchronized ApplicationTimer getTimer()
	{
		if (timer == null)
		{
			timer = new ApplicationTimer(this.application);
		}
		return timer;
	}

	/**
	 * While false, invokeActionController runs nothing and returns false; input still reaches the
	 * stacked listeners because UserInputDispatcher does not check this flag.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		if (enabled)
		{
			LOG.info(" -> enabled");
		} else {
			LOG.info(" -> disabled");
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * A duplicate type ID only logs a warning; the new controller replaces the old one in
	 * controllers, while the old one keeps its alias entry. Controllers added before attach are
	 * not initialized here; rebindControllers initializes every registered one.
	 */
	public void addActionController(final IActionController ctrl)
	{
		String tid = ctrl.getTypeID();
		if (controllers.containsKey(tid))
		{
			LOG.warn("Controller with typeID='" + tid + "' is already registred!");
		}
		controllers.put(tid, ctrl);

		if (aliases.containsKey(ctrl))
		{
			LOG.warn("Where is already alias '" + aliases.get(ctrl) + "' for controller " + ctrl);
		}
		aliases.put(ctrl, tid);

		if (application != null)
		{
			ctrl.initialize(application, this);
		}
	}

	/**
	 * Adds to the existing registrations rather than replacing them, and resets to the default
	 * controller only once attached.
	 */
	public void setActionControllers(final Collection ctrls)
	{
		for (Iterator i = ctrls.iterator(); i.hasNext();)
		{
			final IActionController item = (IActionController) i.next();
			addActionController(item);
		}
		if (application != null)
		{
			reset();
		}
	}

	public Collection getActionControllers()
	{
		// Read-only view in registration order that reflects later additions.
		return Collections.unmodifiableCollection(controllers.values());
	}

	/**
	 * Empties the stack and returns the last listener popped, the former bottom, or null if the
	 * stack was empty. Example: stack [a, b] with b on top and l = c: b gets focusLost, then a, c
	 * is pushed, a is returned. If l was already on the stack it is not sent focusLost.
	 */
	public IUserActionListener setUserActionListener(final IUserActionListener l)
	{
		IUserActionListener rv = null;
		while (!userActionListeners.empty()) rv = popUserActionListener(l);
		pushUserActionListener(l);
		return rv;
	}

	public void pushUserActionListener(IUserActionListener l)
	{
		// Clearing first leaves the new listener as the only one receiving input; the previous top
		// gets no focusLost here.
		inputDispatcher.clearListeners();
		userActionListeners.push(l);
		inputDispatcher.addUserActionListener(l);
	}

	public IUserActionListener popUserActionListener()
	{
		return popUserActionListener(null);
	}

	/**
	 * Requires a non-empty stack. After removal the new top, if any, is wired back in so input
	 * keeps flowing to exactly one listener.
	 */
	private IUserActionListener popUserActionListener(IUserActionListener pushed)
	{
		IUserActionListener rv = (IUserActionListener) userActionListeners.pop();
		inputDispatcher.removeUserActionListener(rv);
		if (pushed != rv) rv.focusLost();
		if (!userActionListeners.empty())
		{
			IUserActionListener l = (IUserActionListener) userActionListeners.peek();
			inputDispatcher.addUserActionListener(l);
		}
		return rv;
	}

	public IUserActionListener peekUserActionListener()
	{
		if (!userActionListeners.empty())
		{
			return (IUserActionListener) userActionListeners.peek();
		}
		return null;
	}

	public MouseListener getMouseListener()
	{
		return inputDispatcher;
	}

	public MouseMotionListener getMouseMotionListener()
	{
		return inputDispatcher;
	}

	public MouseWheelListener getMouseWheelListener()
	{
		return inputDispatcher;
	}

	public KeyListener getKeyListener()
	{
		return inputDispatcher;
	}

	public WindowListener getWindowListener()
	{
		return inputDispatcher;
	}

	public boolean invokeActionController(final String controllerID)
	{
		// Builds an event with a null source and no hints, so pinning is decided by timing alone.
		return invokeActionController(new ActionControllerEvent(null, controllerID));
	}

	/**
	 * Returns false when disabled or when no controller has the ID, and true after execute
	 * finishes. An explicit pinning hint overrides timing detection and leaves the last-controller
	 * and last-time state untouched.
	 */
	public boolean invokeActionController(final ActionControllerEvent event)
	{
		if (!enabled)
		{
			return false;
		}
		final String controllerID = event.getControllerID();

		try
		{
			IActionController controller = (IActionController) controllers.get(controllerID);
			if (controller != null)
			{
				// Only controllers that also implement IUserActionListener take part in pinning.
				if (isPinnable(controller))
				{
					Object hint = event.getHint("pinning-hint");
					if (hint == PinningHint.UNPIN_ME)
					{
						pinActiveController(false);
					} else if (hint == PinningHint.PIN_ME)
					{
						pinActiveController(true);
					} else {
						checkForActionControllerPinning(controllerID);
					}
				}
				controller.execute(event);
			} else
			{
				LOG.warn("There is no controller defined for action '" + event + "' -> ignored.");
				return false;
			}
		} catch (Exception e)
		{
			// Every exception from execute, unchecked ones included, reaches the caller wrapped in
			// a RuntimeException.
			throw new RuntimeException(e);
		}
		return true;
	}

	private boolean isPinnable(IActionController controller)
	{
		return controller instanceof IUserActionListener;
	}

	// invoking the same controller again within the multiclick interval pins it
	private void checkForActionControllerPinning(String activeCtrlID)
	{
		// A different controller always unpins; the same one repeated after the interval leaves
		// the flag unchanged. Example with an interval of 400 ms: calls at 1000 and 1300 differ by
		// 300 and pin, while a call at 1500 after one at 1000 differs by 500 and changes nothing.
		long currentTime = System.currentTimeMillis();
		if (!activeCtrlID.equals(lastControllerID))
		{
			pinActiveController(false);
		} else if ((currentTime - lastActionTime) <= MULTICLICK_INTERVAL)
		{
			pinActiveController(true);
		}
		LOG.info("pinned:" + pinned + " active:" + activeCtrlID);
		// Stored after the comparison so the next call measures from this invocation.
		this.lastControllerID = activeCtrlID;
		this.lastActionTime = currentTime;
	}

	/**
	 * An explicit hint is applied first; if the controller is then unpinned, control returns to
	 * the default controller, otherwise it stays active for another construction.
	 */
	public void constructionCompleted(PinningHint lastEvent)
	{
		if (lastEvent == PinningHint.PIN_ME)
		{
			pinActiveController(true);
		} else if (lastEvent == PinningHint.UNPIN_ME)
		{
			pinActiveController(false);
		}
		if (!isActiveControllerPinned())
		{
			reset();
		}
	}

	public void constructionCanceled()
	{
		// Cancelling always returns to the default controller, whatever the pin flag says.
		reset();
	}

	/**
	 * Goes through invokeActionController, so it does nothing while disabled and only logs a
	 * warning if no "default" controller is registered.
	 */
	final void reset()
	{
		invokeActionController("default");
	}

	public void pinActiveController(boolean _pinned)
	{
		// Only stores the flag; no controller is notified.
		this.pinned = _pinned;
	}

	public boolean isActiveControllerPinned()
	{
		return pinned;
	}

	/**
	 * Initializes every registered controller again with the current application, then returns to
	 * the default controller.
	 */
	public void rebindControllers()
	{
		for (Iterator i = controllers.values().iterator(); i.hasNext();)
		{
			IActionController ctrl = (IActionController) i.next();
			ctrl.initialize(application, this);
		}
		reset();
	}
}
