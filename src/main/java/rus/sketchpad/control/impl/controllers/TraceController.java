/*
 * Drives the tracing actions of the active sheet: register creates the start, stop, switch,
 * stop-all, clear, store and clear-stored actions, updateUI enables them from the selection, the
 * tracer and the stored trace image, and handleAction carries them out. The controller follows the
 * active sheet by moving its change listener from the old sheet's selection, settings and tracer
 * to the new one's, and any change there refreshes the actions. Tracer and stored-image changes go
 * through an undo transaction of TraceToggleEdit and PropertyChange edits, while clearing the
 * canvas trace acts directly on the view canvas.
 */
package rus.sketchpad.control.impl.controllers;

import app.undo.PropertyChange;
import app.undo.Transaction2;
import app.undo.UndoAction;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import controller.AbstractTool;
import action.SelectableAction;
import action.SimpleAction;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ISheetSettings;
import rus.sketchpad.global.ITracer;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ViewCanvas;

public class TraceController extends AbstractTool implements ChangeListener, IWorkbookSheetListener {
    private SimpleAction startAction;
    private SimpleAction stopAction;
    private SelectableAction switchAction;
    private SimpleAction stopAllAction;
    private SimpleAction clearAction;
    private SimpleAction storeAction;
    private SimpleAction clearStoredAction;

    public TraceController() {
        super("trace");
    }

    @Override
    public void attachQuietly(IApplicationGlobal app, IActionDispatcher dispatcher) {
        super.attachQuietly(app, dispatcher);

        IWorkbook workbook = getWorkbook();
        // Removing before adding keeps a repeated attach from registering the listener twice; the
        // null old sheet then wires the listeners for the current sheet and refreshes the actions.
        workbook.removeWorkbookSheetsListener(this);
        workbook.addWorkbookSheetsListener(this);
        activeSheetChanged(null, getActiveSheet());
    }

    @Override
    protected void register() {
        startAction = SimpleAction.createWithLabel(getActionDispatcher(), "start-tracing", "trace", "start-tracing");
        stopAction = SimpleAction.createWithLabel(getActionDispatcher(), "stop-tracing", "trace", "stop-tracing");
        switchAction = SelectableAction.createWithLabel(getActionDispatcher(), "switch-tracing", "trace", "switch-tracing");
        stopAllAction = SimpleAction.createWithLabel(getActionDispatcher(), "stop-all-tracing", "trace", "stop-all-tracing");
        clearAction = SimpleAction.createWithLabel(getActionDispatcher(), "clear-trace", "trace", "clear-trace");
        storeAction = SimpleAction.createWithLabel(getActionDispatcher(), "store-trace", "trace", "store-trace");
        clearStoredAction = SimpleAction.createWithLabel(getActionDispatcher(), "clear-stored-trace", "trace", "clear-stored-trace");
    }

    public void stateChanged(ChangeEvent e) {
        updateUI();
    }

    private void updateUI() {
        ViewCanvas vc = getViewCanvas();
        ISheet sheet = getActiveSheet();
        // With no active sheet, the actions keep whatever enabled and selected state they last
        // had.
        if (sheet == null) {
            return;
        }

        ITracer tracer = sheet.getTracer();

        // A missing view canvas counts as no trace on screen.
        boolean traceExists = vc != null && vc.isTraceExist();

        Collection traced = tracer.all();
        boolean notEmptySelection = !sheet.getSelection().empty();
        startAction.setEnabled(notEmptySelection);
        // Stop needs a selection and at least one traced object; store and clear also become
        // available when only the canvas shows a trace.
        stopAction.setEnabled(notEmptySelection && !traced.isEmpty());
        stopAllAction.setEnabled(!traced.isEmpty());
        storeAction.setEnabled(traceExists || !traced.isEmpty());
        clearAction.setEnabled(traceExists || !traced.isEmpty());
        clearStoredAction.setEnabled(sheet.getSettings().getTraceImage() != null);

        switchAction.setEnabled(notEmptySelection);
        // The switch shows as selected only when every selected object is already traced; one
        // untraced object makes startSwitch true. Example: A traced and B not gives selected
        // false.
        if (notEmptySelection) {
            boolean startSwitch = false;
            for (Iterator iterator = sheet.getSelection().list().iterator(); iterator.hasNext();) {
                ICanvasObject scob = (ICanvasObject) iterator.next();
                if (!tracer.contains(scob)) {
                    startSwitch = true;
                }
            }
            switchAction.setSelected(startSwitch == false);
        } else {
            switchAction.setSelected(false);
        }
    }


    public void sheetListChanged() {
    }

    public void activeSheetChanged(ISheet old, ISheet newActive) {
        if (old != null) {
            old.getSelection().removeChangeListener(this);
            old.getSettings().removeChangeListener(this);
            old.getTracer().removeChangeListener(this);
        }
        if (newActive != null) {
            // Each add is preceded by a remove, so a sheet that is already active, as on attach,
            // never ends up with the listener twice.
            newActive.getSelection().removeChangeListener(this);
            newActive.getSelection().addChangeListener(this);
            newActive.getSettings().removeChangeListener(this);
            newActive.getSettings().addChangeListener(this);
            newActive.getTracer().removeChangeListener(this);
            newActive.getTracer().addChangeListener(this);
        }
        updateUI();
    }

    public void handleAction(ActionControllerEvent e) {
        ISheet sheet = getActiveSheet();
        // One transaction serves every hint; rollback in the finally block runs on every path,
        // including when nothing was committed, as for clear-trace, an empty selection or an
        // unrecognized hint.
        Transaction2 et = sheet.getUndoManager().createTransaction(this, false);
        try {
            ViewCanvas vc = getViewCanvas();
            ITracer tracer = sheet.getTracer();

            Collection selection = sheet.getSelection().list();
            Object hint = e.getDefaultHint();
            if ("start-tracing".equals(hint)) {
                if (!selection.isEmpty()) {
                    // The selection is copied, so the edit keeps its own fixed list of objects.
                    et.add(
                            new TraceToggleEdit(tracer, new ArrayList(selection), true));
                    et.commit(
                            ResourceHelper.formatCollectionMessage("undo.start-tracing", selection));
                }
            } else if ("switch-tracing".equals(hint)) {
                if (!selection.isEmpty()) {
                    // Tracing starts for the whole selection if any selected object is untraced,
                    // and stops for all of them only when each is already traced; this mirrors the
                    // selected state computed in updateUI.
                    boolean startSwitch = false;
                    for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
                        ICanvasObject scob = (ICanvasObject) iterator.next();
                        if (!tracer.contains(scob)) {
                            startSwitch = true;
                        }
                    }
                    et.add(
                            new TraceToggleEdit(tracer, new ArrayList(selection), startSwitch));
                    if (startSwitch) {
                        et.commit(
                                ResourceHelper.formatCollectionMessage("undo.start-tracing", selection));
                    } else {
                        et.commit(
                                ResourceHelper.formatCollectionMessage("undo.stop-tracing", selection));
                    }
                }
            } else if ("clear-trace".equals(hint)) {
                // Clearing the on-screen trace is not recorded for undo, and the controller does
                // not listen to the canvas, so the actions are refreshed by hand.
                vc.clearTrace();
                updateUI();
            } else if ("stop-tracing".equals(hint)) {
                if (!selection.isEmpty()) {
                    et.add(
                            new TraceToggleEdit(tracer, new ArrayList(selection), false));
                    et.commit(
                            ResourceHelper.formatCollectionMessage("undo.stop-tracing", selection));
                }
            } else if ("stop-all-tracing".equals(hint)) {
                // Copying tracer.all() fixes the list of objects the edit will remove and later
                // restore.
                et.add(
                        new TraceToggleEdit(tracer, new ArrayList(tracer.all()), false));
                et.commit(ResourceHelper.getString("undo.stop-tracing-all"));
            } else {
                ISheetSettings settings = sheet.getSettings();
                if ("store-trace".equals(hint)) {
                    // With no trace on the canvas, store writes null for both image and anchor,
                    // which clears any stored trace just as clear-stored-trace does.
                    if (vc.isTraceExist()) {
                        BufferedImage traceImage = vc.getTraceImage();
                        Vector2D vector = vc.getTraceImageAnchor();
                        et.add(
                                new PropertyChange(settings, "traceImage", traceImage));
                        et.add(
                                new PropertyChange(settings, "traceImageAnchor", vector));
                    } else {
                        et.add(
                                new PropertyChange(settings, "traceImage", null));
                        et.add(
                                new PropertyChange(settings, "traceImageAnchor", null));
                    }
                    et.commit(ResourceHelper.getString("undo.store-trace"));
                } else if ("clear-stored-trace".equals(hint)) {
                    et.add(
                            new PropertyChange(settings, "traceImage", null));
                    et.add(
                            new PropertyChange(settings, "traceImageAnchor", null));
                    et.commit(ResourceHelper.getString("undo.clear-stored-trace"));
                } else {
                    // Any other hint throws; the finally block still rolls the transaction back.
                    throw new IllegalArgumentException("Unrecognized hint:"+hint);
                }
            }
        } finally {
            et.rollback();
        }
    }


    /**
     * Undo edit that adds objects to the tracer when tracing is true and removes them otherwise.
     * invert applies that change and returns the opposite edit, so calling invert on the result
     * reverses it; both share the same objects collection.
     */
    public static final class TraceToggleEdit implements UndoAction {
        private final ITracer tracer;
        private final Collection objects;
        private final boolean tracing;

        public TraceToggleEdit(ITracer tracer, Collection objects, boolean tracing) {
            this.tracer = tracer;
            this.objects = objects;
            this.tracing = tracing;
        }

        public UndoAction invert() {
            if (tracing) {
                tracer.add(objects);
            } else {
                tracer.remove(objects);
            }
            return new TraceToggleEdit(tracer, objects, !tracing);
        }

        public boolean affects(Object element) {
            // Reports an element as affected only if it is one of the toggled objects, tested with
            // contains.
            return (objects.contains(element) ? true : false);
        }
    }
}
