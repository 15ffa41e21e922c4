package controller;

import app.UiUtils;
import app.undo.Transaction;
import app.undo.TransactionManager;

import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.ActionController;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.PinningHint;
import rus.sketchpad.control.Releasable;
import rus.sketchpad.control.UserActionListener;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IViewManager;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.helpers.AutoResizeTask;
import rus.sketchpad.helpers.animation.TaskScheduler;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;

/**
 * The ActionDispatcher is the application's main controller class.
 * It receives UI events and forwards them to the registered user action listeners.
 * <p/>
 * ActionDispatcher also manages all controllers - it's a repository of
 * controllers keyed by their typeID.
 */
public final class ActionDispatcher implements IActionDispatcher {

    private static final Log log = LogFactory.getLog(ActionDispatcher.class);

    /**
     * threshold between two clicks
     */
    private static final long
            MULTICLICK_INTERVAL = UiUtils.MULTICLICK_INTERVAL;

    private final IWorkbook workbook;
    private final IViewManager viewManager;

    private IApplicationGlobal application;

    /**
     * must be lazily created after application has been set!
     */
    private TaskScheduler animationTimer = null;

    /**
     * LinkedHashMap keeps registration order, so reinit, bind and detach visit controllers in the
     * order they were added.
     */
    private final Map controllersById = new LinkedHashMap(30);

    /**
     * Keyed by identity, so two controllers that are equal but distinct each get their own alias.
     */
    private final Map controllerIds = new IdentityHashMap(30);

    /**
     * a stack of currently registred UserListeners
     */
    private final ArrayStack userListenerStack = new ArrayStack();
    private final UserListenerDispatcher listenerDispatcher = new UserListenerDispatcher();

    private boolean enabled = true;

    private String pendingControllerId = null;

    private boolean pinned = true;

    /**
     * Never updated or read in the code shown.
     */
    private long lastEventTime = 0;

    /**
     * Last location of the mouse cursor.
     */
    private Point lastMouseLocation = new Point(0, 0);

    /**
     * Class constructor.
     * A call to attach() is needed for some functionality.
     */
    public ActionDispatcher(IWorkbook workbook, IViewManager viewManager) {
        this.viewManager = viewManager;
        this.workbook = workbook;
        log.info("ActionDispatcher.new");
    }

    /**
     * Returns the application object set via attach().
     *
     * @return reference to the ApplicationGlobal.
     */
    public IApplicationGlobal getApplication() {
        return application;
    }

    /**
     * Attach the ActionDispatcher (manager) to other components and services.
     * This is necessary because some services are not yet created during
     * the ActionDispatcher's construction.
     */
    public void attach(IApplicationGlobal application) {
        // Must come before getTimer() and reset(): both dereference application.
        this.application = application;

        viewManager.attach(this);

        workbook.addWorkbookSheetsListener(new IWorkbookSheetListener() {
            public void sheetListChanged() {
            }

            public void activeSheetChanged(ISheet previousSheet, ISheet activeSheet) {
                // A null active sheet does not reset; every switch to a real sheet returns to the
                // default controller.
                if (activeSheet != null) {
                    reset();
                }
            }
        });
        log.info("ActionDispatcher.attach");
    }

    /**
     * Lazily creates the timer; needs the application to be attached.
     */
    public synchronized TaskScheduler getTimer() {
        if (animationTimer == null) {
            // TaskScheduler is built with whatever application is set; called before attach(), it
            // gets null.
            animationTimer = new TaskScheduler(application);
        }
        return animationTimer;
    }

    /**
     * Enables or disables the dispatcher; while disabled, no action controller is invoked.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            log.debug(" -> enabled");
        } else {
            log.debug(" -> disabled");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Return the last known location of the mouse pointer.
     */
    public Point getLastMouseLocation() {
        return lastMouseLocation;
    }

    /**
     * Stores the current mouse location for future use (this
     * method is called internally when mouse events are received).
     *
     * @param point The location of the mouse cursor, as it was received from the incoming
     *              MouseEvent.
     */
    protected void setLastMouseLocation(Point point) {
        lastMouseLocation = point;
    }

    /**
     * Registers a new ActionController
     * The controller must know it's own typeID
     *
     * @param contr the new ActionController
     */
    public void addActionController(ActionController contr) {
        String typeID = contr.getTypeID();
        if (controllersById.containsKey(typeID))
            log.warn("Controller with typeID='" + typeID + "' is already registred!");
        // A duplicate typeID replaces the earlier controller after the warning; the earlier one
        // stays in controllerIds.
        controllersById.put(typeID, contr);

        if (controllerIds.containsKey(contr))
            log.warn("there is already alias '" + controllerIds.get(contr) + "' for controller " + contr);
        controllerIds.put(contr, typeID);

        // attach to application (if available)
        if (application != null) {
            // Before attach(), controllers are only stored; they are reinitialized and bound
            // later, through reinitControllersGUI or bindControllers.
            contr.reinitGUI(application, this);
            contr.bindToDispatcher(application, this);
        }
    }

    /**
     * Registers all controllers contained in the collection
     *
     * @param controllers a collection of ActionController instances
     */
    public void setActionControllers(Collection controllers) {
        // An unchecked cast: an element that is not an ActionController throws ClassCastException
        // partway through, leaving the earlier elements registered.
        for (ActionController controller1 : (Collection<ActionController>) controllers) {
            addActionController(controller1);
        }
        if (application != null) {
            reset();
        }
    }

    public Collection getActionControllers() {
        return Collections.unmodifiableCollection(controllersById.values());
    }

    /**
     * Replaces all registered listeners by the given one.
     *
     * @param mouseListener the new listener
     * @return the last listener removed from the stack, or null if the stack was empty
     */
    public UserActionListener setUserActionListener(UserActionListener mouseListener) {
        // remove all
        UserActionListener l = null;
        // Passing the new listener stops reset2() from running on it if it was already on the
        // stack. Each pop also re-adds the new top, and the last pop leaves the dispatcher empty
        // before the push.
        while (!userListenerStack.empty()) {
            l = removeUserActionListener(mouseListener);
        }
        pushUserActionListener(mouseListener);
        return l;
    }


    public void pushUserActionListener(UserActionListener newListener) {

        // Only the top of the stack ever receives events; the listeners below it stay silent until
        // it is popped.
        listenerDispatcher.clearUserListeners();
        userListenerStack.push(newListener);
        listenerDispatcher.addUserListener(newListener);

    }

    public UserActionListener popUserActionListener() {
        return removeUserActionListener(null);
    }

    private UserActionListener removeUserActionListener(UserActionListener newListener) {
        // Throws the stack's underflow exception when the stack is empty.
        UserActionListener l = (UserActionListener) userListenerStack.pop();
        listenerDispatcher.removeUserListener(l);
        if (newListener != l) {
            // A listener that is removed for good is reset; when newListener is the one being
            // removed, it is left untouched.
            l.reset2();
        }

        if (!userListenerStack.empty()) {
            UserActionListener top = (UserActionListener) userListenerStack.peek();
            listenerDispatcher.addUserListener(top);
        }

        return l; // removed one
    }

    public UserActionListener peekUserActionListener() {
        if (!userListenerStack.empty()) {
            return (UserActionListener) userListenerStack.peek();
        }
        return null;
    }

    public MouseListener getMouseListener() {
        return listenerDispatcher;
    }

    public MouseMotionListener getMouseMotionListener() {
        return listenerDispatcher;
    }

    public MouseWheelListener getMouseWheelListener() {
        return listenerDispatcher;
    }

    public KeyListener getKeyListener() {
        return listenerDispatcher;
    }

    public WindowListener getWindowListener() {
        return listenerDispatcher;
    }

    public FocusListener getFocusListener() {
        return listenerDispatcher;
    }


    /**
     * if there is a transaction pending, let's enforce transaction
     * owner to release his transaction, and open new one for
     * required owner. if not, open new one.
     */
    public Transaction open(ISheet sheet, Releasable owner, boolean active) {

        TransactionManager manager = sheet.getUndoManager();
        if (manager.hasActiveTransaction()) {
            Transaction active2 = manager.getActiveTransaction();
            Releasable releasable = active2.getOwner();

            // Logged only; the owner is still asked to release its own transaction below.
            if (owner == releasable) {
                log.warn("conflict with yourself");
            }

            log.debug("try to release owner " + releasable);
            boolean released = releasable.release();
            // A refusal aborts opening; the earlier transaction stays active.
            if (!released) throw new RuntimeException("Can't release owner:" + releasable);
            log.debug("owner " + releasable + " released");
        }
        // Only checked when assertions are enabled; release() must close the transaction.
        assert !manager.hasActiveTransaction(); // safety check
        return manager.openTransaction(owner, active);
    }


    /**
     * Invokes the specified action controller with an unpinning hint.
     *
     * @param controllerID Identifier of the controller to be invoked.
     * @return true if a controller with this ID was found and invoked.
     */
    public boolean invokeActionController(String controllerID) {
        ActionControllerEvent ae = new ActionControllerEvent(null, controllerID);
        // The one-argument form always unpins, so once the controller finishes, the dispatcher
        // returns to default.
        ae.putHint("pinning-hint", PinningHint.UNPIN_ME);
        return invokeActionController(ae);
    }

    /**
     * Invocate ActionController
     * Additional information can be passed to the controller via the action event.
     * <p/>
     * return value - false if the dispatcher is disabled or no controller is registered for the event
     */
    public boolean invokeActionController(ActionControllerEvent action) {
        // A disabled dispatcher ignores requests without logging and returns false.
        if (!enabled) return false;

        String controllerID = action.getControllerID();
        ActionController contr = null;
        try {
            contr = (ActionController) controllersById.get(controllerID);
            if (contr != null) {
                // delegating to the controller
                contr.invoke(action);
                return true;
            } else {
                log.warn("There is no controller defined for action '" + action + "' -> ignored.");
                return false;
            }
        } catch (Exception ex) {
            // A checked or runtime exception from the controller is wrapped and rethrown, with the
            // controller id as the message.
            throw new RuntimeException(controllerID, ex);
        }
    }

    /**
     * Use this method to pin or unpin the active controller.
     * Pinning a controller prevents a switch to the default controller
     * after the current one finished its job.
     *
     * @param hint whether we wish to pin or unpin the controller.
     */
    public void constructionCompleted(PinningHint hint) {
        // A null or other hint keeps the current pinning; an unpinned controller is replaced by
        // "default" straight away.
        if (hint == PinningHint.PIN_ME) pinActiveController(true);
        else if (hint == PinningHint.UNPIN_ME) pinActiveController(false);

        if (!isActiveControllerPinned())
            reset();
    }

    public void constructionCanceled() {
        reset();
    }

    /**
     * If you don't want the ActionDispatcher to automatically switch to
     * the default controller after the current controller has finished
     * its job, you can pin the current one.
     */
    public void pinActiveController(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isActiveControllerPinned() {
        return pinned;
    }

    // Private methods, internal functions ------------------------------------

    /**
     * switches to the default controller, and also to "single-selection" command state
     */
    private void reset() {
        // invoke the default controller
        invokeActionController("default");
        // Needs attach() to have run; otherwise application is null. Also returns the keyboard
        // state machine to the single-selection command state.
        application.getViewManager().getCommandManager().getKeyboardDispatcher().switchCommandState("single-selection");
    }

    /**
     * Reinitialize the GUIs of all controllers and rebind them,
     * then switch to the default controller.
     */
    public void reinitControllersGUI() {
        for (ActionController contr : (Collection<ActionController>) controllersById.values()) {
            contr.reinitGUI(application, this);
            contr.bindToDispatcher(application, this);
        }
        reset();
    }

    /**
     * Bind all controllers to the dispatcher, then switch to the default controller.
     */
    public void bindControllers() {
        for (ActionController contr : (Collection<ActionController>) controllersById.values()) {
            contr.bindToDispatcher(application, this);
        }
        reset();
    }

    /**
     * Remove all user action listeners and detach all controllers.
     */
    public void unbindControllers() {
        // Pops until the stack is empty; each popped listener gets reset2().
        while (peekUserActionListener() != null) {
            popUserActionListener();
        }
        for (ActionController contr : (Collection<ActionController>) controllersById.values()) {
            contr.detach();
        }
    }

    /**
     * a mixed mouse/key/focus/window listener adapter, that supports registration of
     * more than one user action listener
     */
    private final class UserListenerDispatcher
            extends MouseAdapter
            implements FocusListener, KeyListener, MouseMotionListener, MouseWheelListener, WindowListener {

        /**
         * A list of the registered listeners events are forwarded to.
         */
        private final List userListeners = new ArrayList(2);

        /**
         * Register an additional listener
         */
        public void addUserListener(UserActionListener listener) {
            // Stops a listener from being added twice, so each event is delivered to it only once.
            if (!userListeners.contains(listener))
                userListeners.add(listener);
        }

        /**
         * Remove an additional listener from the registered ones
         */
        public void removeUserListener(UserActionListener listener) {
            userListeners.remove(listener);
        }

        /**
         * Clear the whole list of "additional" listeners
         */
        public void clearUserListeners() {
            userListeners.clear();
        }


        // MouseListener

        public void mouseDragged(MouseEvent evt) {
            // show the logical coordinates of the frame under the cursor
            Point p = evt.getPoint();
            // findTopFrame works in the active sheet's coordinates; with no frame under the
            // cursor, the coordinate display is left unchanged.
            IFrameObject frame = ModelHelpers.findTopFrame(workbook.getActiveSheet(), p);
            if (frame != null) {
                Vector2D logical = frame.getSpace().toLogical(p);
                getApplication().getViewManager().showCoords(logical.x, logical.y);
            }

            // The location is stored before the listeners run, so they can read it through
            // getLastMouseLocation.
            setLastMouseLocation(p);
            dispatchMouseDragged(evt);
        }

        public void mouseMoved(MouseEvent evt) {
            // show the logical coordinates of the frame under the cursor
            Point p = evt.getPoint();
            IFrameObject frame = ModelHelpers.findTopFrame(workbook.getActiveSheet(), p);
            if (frame != null) {
                Vector2D logical = frame.getSpace().toLogical(p);
                getApplication().getViewManager().showCoords(logical.x, logical.y);
            }

            setLastMouseLocation(p);
            dispatchMouseMoved(evt);
        }

        public void mousePressed(MouseEvent evt) {
            setLastMouseLocation(evt.getPoint());
            dispatchMousePressed(evt);
        }

        public void mouseReleased(MouseEvent evt) {
            setLastMouseLocation(evt.getPoint());
            dispatchMouseReleased(evt);
        }

        public void mouseClicked(MouseEvent evt) {
            setLastMouseLocation(evt.getPoint());
            dispatchMouseClicked(evt);
        }

        /**
         * Unlike the other mouse events, exit does not update the last mouse location.
         */
        public void mouseExited(MouseEvent evt) {
            dispatchMouseExited(evt);
        }

        public void mouseWheelMoved(MouseWheelEvent evt) {
            setLastMouseLocation(evt.getPoint());
            dispatchMouseWheel(evt);
        }

        public void mouseEntered(MouseEvent evt) {
            setLastMouseLocation(evt.getPoint());
            dispatchMouseEntered(evt);
        }


        // KeyListener ----------------------------------------------------------

        /**
         * Forward the key event to the registered listeners.
         */
        public void keyTyped(KeyEvent evt) {
            forwardKeyTyped(evt);
        }

        private void forwardKeyTyped(KeyEvent evt) {
            dispatchKeyTyped(evt);
        }

        public void keyPressed(KeyEvent evt) {
            forwardKeyPressed(evt);
        }

        private void forwardKeyPressed(KeyEvent evt) {
            dispatchKeyPressed(evt);
        }

        public void keyReleased(KeyEvent evt) {
            forwardKeyReleased(evt);
        }

        private void forwardKeyReleased(KeyEvent evt) {
            dispatchKeyReleased(evt);
        }

        // WindowListener interface de/activation is ignored

        public void windowOpened(WindowEvent windowEvent) {
        }

        public void windowClosing(WindowEvent windowEvent) {
            // The exit controller runs only while the dispatcher is enabled; otherwise closing the
            // window does nothing here.
            invokeActionController("exit");
        }

        public void windowClosed(WindowEvent windowEvent) {
        }

        public void windowIconified(WindowEvent windowEvent) {
        }

        public void windowDeiconified(WindowEvent windowEvent) {
        }

        public void windowActivated(WindowEvent windowEvent) {
        }

        public void windowDeactivated(WindowEvent windowEvent) {
        }


        public void dispatchMouseDragged(MouseEvent evt) {
            // The loop iterates userListeners directly, so a listener that pushes or pops
            // listeners during dispatch causes ConcurrentModificationException.
            for (UserActionListener listener : (List<UserActionListener>) userListeners) {
                listener.mouseDragged(evt);
            }
        }

        public void dispatchMouseMoved(MouseEvent evt) {
            for (UserActionListener listener : (List<UserActionListener>) userListeners) {
                listener.mouseMoved(evt);
            }
        }

        public void dispatchMousePressed(MouseEvent evt) {
            for (UserActionListener listener : (List<UserActionListener>) userListeners) {
                listener.mousePressed(evt);
            }
        }

        public void dispatchMouseClicked(MouseEvent evt) {
            for (UserActionListener listener : (List<UserActionListener>) userListeners) {
                listener.mouseClicked(evt);
            }
        }

        public void dispatchMouseReleased(MouseEvent evt) {
            for (UserActionListener listener : (List<UserActionListener>) userListeners) {
                listener.mouseReleased(evt);
            }
            // Runs after the listeners, so it sees the changes made by the release.
            AutoResizeTask.checkNow();
        }

        public void dispatchMouseExited(MouseEvent evt) {
            for (UserActionListener listener : (List<UserActionListener>) userListeners) {
                listener.mouseExited(evt);
            }
        }

        public void dispatchMouseEntered(MouseEvent evt) {
            for (UserActionListener listener : (List<UserActionListener>) userListeners) {
                listener.mouseEntered(evt);
            }
        }

        public void dispatchMouseWheel(MouseWheelEvent evt) {
            for (UserActionListener listener : (List<UserActionListener>) userListeners) {
                listener.mouseWheelMoved(evt);
            }
        }

        public void dispatchKeyTyped(KeyEvent evt) {
            for (UserActionListener listener : (List<UserActionListener>) userListeners) {
                listener.keyTyped(evt);
            }
        }

        public void dispatchKeyPressed(KeyEvent evt) {
            for (UserActionListener listener : (List<UserActionListener>) userListeners) {
                listener.keyPressed(evt);
            }
        }

        public void dispatchKeyReleased(KeyEvent evt) {
            for (UserActionListener listener : (List<UserActionListener>) userListeners) {
                listener.keyReleased(evt);
            }
            AutoResizeTask.checkNow();
        }

        /**
         * invoke the focus gained event in the registered listeners
         */
        public void focusGained(FocusEvent evt) {
            for (UserActionListener listener : (List<UserActionListener>) userListeners) {
                listener.onFocusGained(evt);
            }
        }

        /**
         * invoke the focus lost event in the registered listeners
         */
        public void focusLost(FocusEvent evt) {
            for (UserActionListener listener : (List<UserActionListener>) userListeners) {
                listener.onFocusLost(evt);
            }
        }
    } // UserListenerDispatcher

}
