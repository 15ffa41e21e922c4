/*
 * Runs the delete command on the active sheet. The shared delete command is kept enabled only
 * while the selection holds persistent objects. When executed, it removes the selection together
 * with its dependencies in one undoable transaction. initialize must run first: it fetches the
 * command, registers for sheet changes and for selection changes on the current sheet, and sets
 * the initial enabled state. When the active sheet changes, the selection listener moves from the
 * old sheet to the new one.
 */
package rus.sketchpad.control.impl.controllers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.valtenix.command.ActionCommand;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.impl.AbstractActionController;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.helpers.AutoResizer;
import rus.sketchpad.helpers.undo.ITransaction;
import rus.sketchpad.helpers.undo.RemoveObjectCommand;
import rus.sketchpad.helpers.undo.UndoManager;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;

/**
 * executes 'delete' command
 * 
 */
public class RemoveController extends AbstractActionController implements
        ChangeListener, IWorkbookSheetListener
{
    public static final String TYPE_ID = "delete";
    private ActionCommand deleteCommand;

    public RemoveController()
    {
        super(TYPE_ID);
    }

    public void initialize(IApplicationGlobal application,
            IActionDispatcher actionDispatcher)
    {
        super.initialize(application, actionDispatcher);
        deleteCommand = getApplication().getViewManager()
                .getCommandManager().getCommand(TYPE_ID);
        getWorkbook().addWorkbookSheetsListener(this);
        getActiveSheet().getSelection().addChangeListener(this);
        // Called with null to set the command's enabled state from the current selection;
        // stateChanged does not use its argument.
        stateChanged(null);
    }

    private boolean isBlocked()
    {
        // Execution is refused while the sheet's undo manager has an open transaction or the
        // dispatcher is disabled, so a delete is not started inside another transaction.
        return (getActiveSheet().getUndoManager().hasActiveTransaction() || (!getActionDispatcher().isEnabled()));
    }

    public void stateChanged(ChangeEvent e)
    {
        boolean hasPersistentObjects = getActiveSheet().getSelection().hasPersistentObjects();
        deleteCommand.setEnabled(hasPersistentObjects);
    }

    public void sheetListChanged()
    {
        //nothing to do, selection listeners are moved in activeSheetChanged
    }

    public void activeSheetChanged(ISheet oldSheet, ISheet newSheet)
    {
        if (oldSheet != null) oldSheet.getSelection().removeChangeListener(this);
        if (newSheet != null) newSheet.getSelection().addChangeListener(this);
    }

    public void execute(ActionControllerEvent event)
    {
        if (isBlocked()) return;

        ISheet activeSheet = getActiveSheet();

        //collect selection with all its dependencies, only removable ones get deleted
        ArrayList list = new ArrayList(activeSheet.getSelection().list());
        UndoManager undoManager = activeSheet.getUndoManager();
        // The copied selection is expanded with its dependencies, searched among every object
        // under the sheet's root frame.
        List collection = ModelHelpers.allDependencies(
                list, ModelHelpers.allObjects(activeSheet.getRootFrame()), true);

        ITransaction transaction = undoManager.startTransaction();

        for (Iterator iterator = collection.iterator(); iterator.hasNext();)
        {
            ICanvasObject object = (ICanvasObject) iterator.next();

            // Dependencies that isRemovable rejects stay on the sheet, yet the whole collected
            // list is still passed to the undo description.
            if (ModelHelpers.isRemovable(object, activeSheet))
            {
                transaction.doCommand(new RemoveObjectCommand(object));
            }
        }

        transaction.setDescription(SketchpadResources.formatUndo(
                "undo.remove.description", collection));

        // Committing closes the transaction so all the removals undo together; a size check is
        // then queued through AutoResizer.
        transaction.commit();
        AutoResizer.queueCheck();
    }
}
