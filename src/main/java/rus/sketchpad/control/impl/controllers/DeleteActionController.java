/*
 * Handles the delete command: deletes the active sheet's selection, plus its dependent objects, as
 * one undoable transaction. attachQuietly registers the controller on the workbook and on the
 * active sheet's selection, and stateChanged keeps the delete command enabled only while that
 * selection is non-empty. performDelete narrows the selection to removable objects and widens it
 * to their dependencies. It asks the user about other objects that use them, prunes anything that
 * cannot be removed, and records one RemoveObjectsAction per object in a transaction opened on the
 * sheet's undo manager.
 */
package rus.sketchpad.control.impl.controllers;

import gnu.trove.THashSet;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.valtenix.command.ActionCommand;

import controller.AbstractTool;

import app.UiUtils;
import app.undo.RemoveObjectsAction;
import app.undo.Transaction2;
import app.undo.TransactionManager;

import filter.Filter;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.ObjectChooserDialog;
import rus.sketchpad.helpers.AutoResizeTask;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.ViewCanvas;

public class DeleteActionController extends AbstractTool implements ChangeListener, IWorkbookSheetListener {
    /**
     * Looked up by id in register, so register must run before stateChanged; stateChanged toggles
     * it on and off.
     */
    private ActionCommand deleteCommand;

    public DeleteActionController() {
        super("delete");
    }

    @Override
    protected void register() {
        super.register();
        deleteCommand = getApplication().getViewManager().getCommandManager().getCommand("delete");
    }

    @Override
    public void attachQuietly(IApplicationGlobal app, IActionDispatcher dispatcher) {
        super.attachQuietly(app, dispatcher);
        IWorkbook workbook = getWorkbook();
        // Removing before adding means that attaching more than once still leaves a single
        // registration on the workbook and on the selection.
        workbook.removeWorkbookSheetsListener(this);
        workbook.addWorkbookSheetsListener(this);
        ISelection selection = getActiveSheet().getSelection();
        selection.removeChangeListener(this);
        selection.addChangeListener(this);
        // Runs the selection check immediately, so the command's enabled state matches the current
        // selection instead of waiting for the first change event.
        stateChanged(null);
    }

    /**
     * Deletion is refused while the sheet's undo manager is busy or while the action dispatcher is
     * disabled.
     */
    private boolean isBlocked() {
        boolean blocked = getActiveSheet().getUndoManager().isBusy();
        blocked |= !getActionDispatcher().isEnabled();
        return blocked;
    }

    public void stateChanged(ChangeEvent event) {
        boolean hasSelection = !getActiveSheet().getSelection().empty();
        deleteCommand.setEnabled(hasSelection);
    }

    public void sheetListChanged() {
    }

    /**
     * Moves the selection listener from the old sheet to the new one; either side may be null, for
     * example when no sheet was active before.
     */
    public void activeSheetChanged(ISheet oldSheet, ISheet newSheet) {
        if (oldSheet != null) {
            oldSheet.getSelection().removeChangeListener(this);
        }
        if (newSheet != null) {
            newSheet.getSelection().addChangeListener(this);
        }
    }

    @Override
    public void handleAction(ActionControllerEvent event) {
        performDelete(event);
    }

    public void performDelete(ActionControllerEvent event) {
        if (isBlocked()) {
            return;
        }

        final ISheet sheet = getActiveSheet();
        // Works on a copy, so narrowing the list never changes the live selection.
        final List toDelete = new ArrayList(sheet.getSelection().list());

        ModelHelpers.filter(toDelete, new Filter() {
            public boolean evaluate(ICanvasObject object) {
                return ModelHelpers.isRemovable(object, sheet);
            }
        });

        TransactionManager mgr = sheet.getUndoManager();
        List allObjects = ModelHelpers.allObjects(sheet.getRootFrame());
        // Expands the removable selection with the objects that depend on it, searched among every
        // object under the sheet's root frame.
        List deletedWithDeps = ModelHelpers.allDependencies(toDelete, allObjects, true, true);

        Set affectedScripts = new THashSet();
        // Gathers each canvas object that a USED_BY dependency of a doomed object stands for;
        // dependency targets that are not canvas objects are ignored.
        for (Iterator i = deletedWithDeps.iterator(); i.hasNext();) {
            ICanvasObject obj = (ICanvasObject)i.next();
            Collection usedBy = obj.getDependencyTracker().getDependencies(DependencyType.USED_BY);
            for (Iterator j = usedBy.iterator(); j.hasNext();) {
                DependencyTracker dep = (DependencyTracker)j.next();
                Object target = dep.getImpersonatedObject();
                if (target instanceof ICanvasObject) {
                    ICanvasObject targetObject = (ICanvasObject)target;
                    affectedScripts.add(targetObject);
                }
            }
        }

        // Objects already being deleted need no question, so only outside users stay in the set.
        affectedScripts.removeAll(deletedWithDeps);

        if (!affectedScripts.isEmpty()) {
            List scripts = new ArrayList(affectedScripts);
            ObjectChooserDialog dialog = new ObjectChooserDialog(UiUtils.getRootFrame(), scripts, scripts);
            dialog.setTableLabel(ResourceHelper.getString("controllers.delete.remove-scripts.info"));
            dialog.setVisible(true);
            // Cancelling returns before any transaction is opened, so nothing is changed.
            if (!dialog.wasOkPressed()) {
                return;
            }
            // The objects the user chose in the dialog join the deletion list.
            deletedWithDeps.addAll((List)dialog.getReturnValue());
        }

        ViewCanvas canvas = getViewCanvas();
        Transaction2 action = mgr.openTransaction(this);

        Cursor oldCursor = canvas.getCursor();
        try {
            // Курсор ожидания на время удаления
            canvas.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // The list is walked in reverse. After each removal the iterator is rebuilt from the
            // start, because changing the list under a live iterator would break it; already kept
            // objects are then simply checked again.
            Collections.reverse(deletedWithDeps);
            for (Iterator i = deletedWithDeps.iterator(); i.hasNext();) {
                ICanvasObject object = (ICanvasObject)i.next();
                if (!ModelHelpers.isRemovable(object, sheet)) {
                    deletedWithDeps.remove(object);
                    i = deletedWithDeps.iterator();
                    continue;
                }

                // If any child of the object that is also in the list cannot be removed, both the
                // object and that child are dropped.
                List children = ModelHelpers.getChildren(object, deletedWithDeps, false, false);
                for (Iterator j = children.iterator(); j.hasNext();) {
                    ICanvasObject child = (ICanvasObject)j.next();
                    if (!ModelHelpers.isRemovable(child, sheet)) {
                        deletedWithDeps.remove(object);
                        deletedWithDeps.remove(child);
                        i = deletedWithDeps.iterator();
                        break;
                    }
                }
            }

            // Restores the original order before one removal action per object is added to the
            // transaction.
            Collections.reverse(deletedWithDeps);
            for (Iterator i = deletedWithDeps.iterator(); i.hasNext();) {
                ICanvasObject obj = (ICanvasObject)i.next();
                action.add(new RemoveObjectsAction(obj));
            }
            action.setDescription(ResourceHelper.formatCollectionMessage("undo.remove.description", deletedWithDeps));
            action.commit();
        } catch (Throwable ex) {
            ErrorReporter.showException(ex);
        } finally {
            action.rollback();
            // The old cursor comes back whether or not the deletion succeeded.
            canvas.setCursor(oldCursor);
        }
        AutoResizeTask.checkNow();
    }
}
