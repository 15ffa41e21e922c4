package rus.sketchpad.control.impl.fsm;

import app.undo.Transaction2;

import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.storage.TypeSerializer;
import rus.sketchpad.view.ViewCanvas;

/**
 * Services that a controller gives to its steps: the transaction, event posting, argument
 * collection, and access to the sheet and view.
 */
public interface IStepOwner
    {
    Transaction2 getTransaction();

    /**
     * Delivers an event to the controller's state machine, which moves to the next step.
     */
    void postEvent(FsmEvent event);

    /**
     * Appends an object to the command's argument list; steps read arguments back in push order.
     */
    void pushArgument(Object object);

    /**
     * Returns currently running instance of IApplicationGlobal.
     * 
     * @return IApplicationGlobal
     */

    IApplicationGlobal getApplication();

    /**
     * Returns view canvas that is currently active.
     * 
     * @return ViewCanvas instance
     */

    ViewCanvas getViewCanvas();

    /**
     * Returns sheet that is currently active.
     * 
     * @return ISheet instance
     */

    ISheet getSheet();

    /**
     * Adds supplied canvas object to sheet as a child of the target frame.
     * 
     * @param object
     *        object to add
     */

    void addObject(ICanvasObject object);

    /**
     * Adds supplied canvas object to sheet.
     * 
     * @param object
     *        object to add
     * @param parent
     *        object's parent
     */

    void addObject(ICanvasObject object, IFrame parent);

    /**
     * Captures shape of current target frame, so that it remains the same even
     * in case some other items were added.
     */

    void fixTargetFrame();

    /**
     * Checks whether target frame was fixed by a call to fixTargetFrame().
     * 
     * @return true if frame was fixed, false otherwise
     */

    boolean isTargetFrameFixed();

    /**
     * Returns currently selected frame.
     * 
     * @return IFrame instance
     */

    IFrame getTargetFrame();

    /**
     * Checks whether command's being executed in the interactive mode (i.e. not
     * in the "script" mode).
     * 
     * @return true if command is executing in the interactive mode, false
     *         otherwise
     */

    boolean isInteractiveMode();

    /**
     * Returns the global TypeSerializer instance.
     * 
     * @return TypeSerializer instance
     */

    TypeSerializer getGlobalFactory();

    /**
     * Returns TypeSerializer instance for named type.
     * 
     * @param typeName
     *        type name to find factory for
     * @return factory for given type
     */

    ICanvasObjectFactory getFactory(String typeName);

    /**
     * Returns timestamp of the most recent mouse press.
     * 
     * @return timestamp of the last mouse press
     */

    long getLastTimePressed();

    /**
     * Events posted while the queue is locked are held until lockEvents is undone and this method
     * runs.
     */
    void processQueuedEvents();

    void lockEvents();

    void unlockEvents();

    boolean isEventsLocked();

    /**
     * Returns true if the object is already one of the collected arguments; preview cleanup uses
     * this to keep such objects on the sheet.
     */
    boolean containsArgument(Object object);
    }
