/*
 * Runs the workbook's page commands and keeps an optional command group that lists the sheets.
 * register creates the create, remove, next and previous commands under the shared type id, and
 * looks up the "pages-group" group if the command manager has one. As a sheet listener, the
 * controller rebuilds that group when the sheet list changes and only updates the selected entry
 * when the active sheet changes. handleAction dispatches on the event's default hint: one of the
 * string hints, or an Integer sheet index sent by the group's entries. pagesGroup is only assigned
 * in register, and while it is null both update methods do nothing.
 */
package rus.sketchpad.control.impl.controllers;

import java.util.Iterator;

import org.valtenix.command.AbstractVisitor;
import org.valtenix.command.ActionCommand;
import org.valtenix.command.CommandGroup;
import org.valtenix.command.CommandManager;
import org.valtenix.command.Face;

import app.undo.Transaction2;
import app.undo.TransactionManager;
import controller.AbstractTool;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.impl.commands.SelectableActionCommand;
import rus.sketchpad.control.impl.commands.SimpleActionCommand;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.gui.GuiUtils;
import rus.sketchpad.view.ViewHelpers;

public class WorkbookController extends AbstractTool implements IWorkbookSheetListener {
    
    public static final String TYPE_ID = "workbook";
    
    public static final String CREATE_ID = "create-page";
    public static final String REMOVE_ID = "remove-page";

    public static final String NEXT_ID = "next-page";
    public static final String PREV_ID = "prev-page";

    /**
     * handleAction compares these hint values with equals against each event's default hint.
     */
    public static final String HINT_CREATE = "create";
    public static final String HINT_REMOVE = "remove";

    public static final String HINT_NEXT = "next";
    public static final String HINT_PREV = "prev";
    
    private CommandGroup pagesGroup;


    public WorkbookController() {
        super(TYPE_ID);
    }
    
    /**
     * Brings the group in line with the workbook's current sheets and active sheet before
     * subscribing to later changes.
     */
    public void attachQuietly(IApplicationGlobal app, IActionDispatcher controller) {
        super.attachQuietly(app, controller);
        updateGroupContent();
        updateActivePage();
        getWorkbook().addWorkbookSheetsListener(this);  
    }

    protected void register() {
        final CommandManager cm = getApplication().getViewManager().getCommandManager();

        // Checking isGroup first means a missing group leaves pagesGroup null instead of calling
        // getGroup for an unknown id.
        if(cm.isGroup("pages-group")) {
            pagesGroup = cm.getGroup("pages-group");
        }
        
        SimpleActionCommand.createCommand(getActionDispatcher(), CREATE_ID, TYPE_ID, HINT_CREATE);
        SimpleActionCommand.createCommand(getActionDispatcher(), REMOVE_ID, TYPE_ID, HINT_REMOVE);
        SimpleActionCommand.createCommand(getActionDispatcher(), NEXT_ID, TYPE_ID, HINT_NEXT);
        SimpleActionCommand.createCommand(getActionDispatcher(), PREV_ID, TYPE_ID, HINT_PREV);
        
        getWorkbook().addWorkbookSheetsListener(this);
    }
    
    /**
     * Clears the group and adds one anonymous selectable command per sheet, in list order. Each
     * command's hint is its position, so the third sheet gets Integer 2, which handleAction passes
     * to setActiveSheet.
     */
    protected void updateGroupContent() {
        if(pagesGroup != null) {
            pagesGroup.reset();
            int i=0;
            for (Iterator sheets = getWorkbook().getSheets().iterator(); sheets.hasNext();) {
                ISheet sheet = (ISheet) sheets.next();
                SelectableActionCommand command = SelectableActionCommand.createAnonymousCommand(getActionDispatcher(), TYPE_ID, new Integer(i));
                Face face = command.getDefaultFace(true);
                face.setText(sheet.getTitle()); 
                face.setDescription(sheet.getTitle());
                pagesGroup.add(command);
                i++;
            }
        }
    }
    
    protected void updateActivePage() {
        if(pagesGroup != null) {
            // An entry is selected only when its hint is an Integer equal to this index. For
            // example, with active index 1, the second entry is selected and every other entry is
            // deselected.
            final Integer activeIndex = new Integer(getWorkbook().getActiveSheetIndex());
            pagesGroup.acceptVisitor(new AbstractVisitor(AbstractVisitor.SHALLOW) {
                public void visit(ActionCommand command) {
                    if(command instanceof SelectableActionCommand) {
                        SelectableActionCommand selectableCommand = (SelectableActionCommand) command;
                        selectableCommand.setSelected(activeIndex.equals(selectableCommand.getEvent().getDefaultHint()) );
                    }
                }
    
                public void visit(CommandGroup commandGroup) {
                    conditionallyVisitChildren(commandGroup);
                }
            });
        }
    }


    public void sheetListChanged() {
        updateGroupContent();
        updateActivePage();
    }

    /**
     * Neither argument is used, because the selection is recomputed from the workbook's active
     * index.
     */
    public void activeSheetChanged(ISheet previous, ISheet current) {
        updateActivePage();
    }
    
    public void handleAction(ActionControllerEvent event) {
        
        Object hint = event.getDefaultHint();

        IWorkbook workbook = getWorkbook();        
        if(HINT_CREATE.equals(hint)) {
            ISheet sheet = workbook.createSheet();
            workbook.addSheet(sheet);
            // This is read before setActiveSheet, so it still refers to the sheet that was active
            // before the new one was created, and a cancelled dialog can restore it.
            ISheet oldSheet = workbook.getActiveSheet();
            workbook.setActiveSheet(sheet);
            // drop the new sheet again if the settings dialog was not confirmed; the new sheet's
            // settings are edited outside its undo history
            Transaction2 transaction = new TransactionManager(100).beginTransaction();
            if(!SettingsController.editSheetProperties(getViewCanvas(), sheet, transaction)) {
                workbook.removeSheet(sheet);
                workbook.setActiveSheet(oldSheet);                
            } else {
                transaction.commit();
            }
        } else if(HINT_REMOVE.equals(hint)) {
            // The active sheet is removed for every dialog result except 2.
            if(ViewHelpers.showConfirmOkCancelDialog(GuiUtils.getRootFrame(), SketchpadResources.getString("gui.warning.removepage")) != 2)
              workbook.removeSheet(getActiveSheet());
        } else if(HINT_NEXT.equals(hint)) {
            // Wraps around the end. With 3 sheets and active index 2, index becomes 3, which is at
            // least the size, so sheet 0 is activated.
            int index = workbook.getActiveSheetIndex() + 1;
            if(index >= workbook.getSheets().size()) {
                workbook.setActiveSheet(0);
            } else {
                workbook.setActiveSheet(index);
            }
        } else if(HINT_PREV.equals(hint)) {
            // Wraps around the start. From index 0 the value becomes -1, so the last sheet is
            // activated; with 3 sheets that is index 2.
            int index = workbook.getActiveSheetIndex() - 1;
            if(index < 0) {
                workbook.setActiveSheet(workbook.getSheets().size() - 1);
            } else {
                workbook.setActiveSheet(index);
            }
        } else if(hint instanceof Integer){
            workbook.setActiveSheet(((Integer)hint).intValue());
        }
    }
}
