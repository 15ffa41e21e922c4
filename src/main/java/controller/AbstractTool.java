package controller;

import action.SimpleAction;
import app.undo.Transaction2;

import rus.sketchpad.control.ActionController;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.Releasable;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.view.ViewCanvas;

/**
 * Базовый инструмент: хранит идентификатор типа и диспетчер действий,
 * к которому он присоединён.
 */
public abstract class AbstractTool implements ActionController, Releasable {


    protected final String typeID;

    protected IActionDispatcher dispatcher;

    /**
     * Passed to the dispatcher each time a sheet view is opened; true by default.
     */
    protected boolean lazyTransaction = true;


    public AbstractTool(String id) {
        if (id == null) {
            throw new IllegalArgumentException("typeID can't be null (" + this.getClass() + ")");
        }
        typeID = id;
    }

    public String getTypeID() {
        return typeID;
    }

    /**
     * Stores the dispatcher first because register() reads it through getActionDispatcher().
     */
    public void attach(IApplicationGlobal global, IActionDispatcher actionDispatcher) {
        this.dispatcher = actionDispatcher;
        register();
    }

    /**
     * Присоединение инструмента к диспетчеру действий без регистрации действия.
     */
    public void attachQuietly(IApplicationGlobal app, IActionDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void detach() {
        dispatcher = null;
    }

    /**
     * The dispatcher's first call: keeps the dispatcher and registers the tool's commands.
     */
    public void reinitGUI(IApplicationGlobal app, IActionDispatcher dispatcher) {
        attach(app, dispatcher);
    }

    /**
     * The dispatcher's second call (and the only one on a rebind): joins the tool to the
     * application without registering its commands again.
     */
    public void bindToDispatcher(IApplicationGlobal app, IActionDispatcher dispatcher) {
        attachQuietly(app, dispatcher);
    }

    public void beforeDetach(IApplicationGlobal app, IActionDispatcher dispatcher) {
    }

    /**
     * Runs the tool for an action event routed to it by the dispatcher.
     */
    public void invoke(ActionControllerEvent event) {
        handleAction(event);
    }

    public void dispatch(ActionControllerEvent event) {
        invoke(event);
    }

    /**
     * The tool's work for its command; a tool with nothing to do on a command keeps this.
     */
    public void handleAction(ActionControllerEvent event) {
        handleCommand(event);
    }

    /**
     * The command handler under its other name (ClipboardController's); reached through
     * handleAction unless a tool overrides that.
     */
    public void handleCommand(ActionControllerEvent event) {
    }

    // регистрация действия инструмента в диспетчере
    protected void register() {
        // Needs a non-null dispatcher, so it only works after attach.
        SimpleAction.create(getActionDispatcher(),  getTypeID());
    }

    public boolean release() {
        return false;
    }

    public IApplicationGlobal getApplication() {
        if (dispatcher != null) {
            return dispatcher.getApplication();
        }
        return null;
    }

    public boolean isAttached() {
        return dispatcher != null;
    }

    /**
     * Needs the tool to be attached; the dispatcher is used without a null check.
     */
    protected Transaction2 openSheetView(ISheet sheet) {
        return dispatcher.open(sheet, this, lazyTransaction);
    }

    protected IActionDispatcher getActionDispatcher() {
        return dispatcher;
    }

    /**
     * Goes through getApplication(), which returns null when detached, so this also needs the tool
     * to be attached.
     */
    protected ViewCanvas getViewCanvas() {
        return getApplication().getViewManager().getViewCanvas();
    }

    protected ISheet getActiveSheet() {
        return getApplication().getWorkbook().getActiveSheet();
    }

    /**
     * Returns null when detached instead of failing, unlike getActiveSheet.
     */
    protected IWorkbook getWorkbook() {
        if (dispatcher != null) {
            return getApplication().getWorkbook();
        }
        return null;
    }

    public boolean isLazyTransaction() {
        return lazyTransaction;
    }

    public void setLazyTransaction(boolean lazyTransaction) {
        this.lazyTransaction = lazyTransaction;
    }

}
