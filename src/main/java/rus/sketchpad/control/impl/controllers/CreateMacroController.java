/*
 * Builds a macro from the objects selected on the active sheet, and keeps the "menu-macro" command
 * group listing the workbook's macros. handleAction adds each selected labelable object's label,
 * lets MacroBuilder find argument and free objects, asks the user about free objects, and then
 * puts the built macro in the library's system group and opens an edit dialog. If that dialog is
 * not confirmed, the macro is removed again. Changes to the library or its groups rebuild the menu
 * through a separate listener. Changes to the selection or the active sheet turn the create
 * command on or off.
 */
package rus.sketchpad.control.impl.controllers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.CommandGroup;
import org.valtenix.command.CommandManager;
import org.valtenix.command.Face;
import org.valtenix.command.ActionCommand;

import action.SelectableAction;
import action.SimpleAction;
import app.UiUtils;
import controller.AbstractTool;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.EditMacroDialog;
import rus.sketchpad.helpers.macro.IMacro;
import rus.sketchpad.helpers.macro.MacroBuilder;
import rus.sketchpad.helpers.macro.MacroGroup2;
import rus.sketchpad.helpers.macro.MacroLibrary;
import rus.sketchpad.helpers.macro.MacroLibrary2;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.ErrorReporter;

public class CreateMacroController extends AbstractTool implements ChangeListener, IWorkbookSheetListener
{
    private static final Log log = LogFactory.getLog(CreateMacroController.class);
    /**
     * Created in register; updateUI does nothing while it is still null.
     */
    private ActionCommand macroCommand;

    /**
     * A separate listener so that library changes rebuild the menu, while the controller's own
     * stateChanged only updates whether the command is enabled.
     */
    private final ChangeListener changeListener = new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            refreshMenu();
        }
    };

    public CreateMacroController()
    {
        super("create-macro");
    }

    @Override
    protected void register()
    {
        macroCommand = SimpleAction.create(getActionDispatcher(), getTypeID());
    }

    @Override
    public void attachQuietly(IApplicationGlobal global, IActionDispatcher actionDispatcher)
    {
        super.attachQuietly(global, actionDispatcher);
        final IWorkbook workbook = getWorkbook();
        // Removing before adding keeps a repeated attach from registering any listener twice; the
        // same pattern follows for the library and both groups.
        workbook.removeWorkbookSheetsListener(this);
        workbook.addWorkbookSheetsListener(this);
        // The library, its system group and its local group each get the menu listener, so a
        // change to any of them rebuilds the menu.
        MacroLibrary2 library = getWorkbook().getMacroLibrary();
        library.removeChangeListener(changeListener);
        library.addChangeListener(changeListener);
        library.getSystemGroup().removeChangeListener(changeListener);
        library.getSystemGroup().addChangeListener(changeListener);
        library.getLocalGroup().removeChangeListener(changeListener);
        library.getLocalGroup().addChangeListener(changeListener);
        refreshMenu();
        // The active sheet's selection is hooked directly here; later sheet switches move the
        // listener in activeSheetChanged. An active sheet must exist at this point.
        ISelection selection = getActiveSheet().getSelection();
        selection.removeChangeListener(this);
        selection.addChangeListener(this);
        updateUI();
    }

    protected void refreshMenu()
    {
        final CommandManager commandManager = getApplication().getViewManager().getCommandManager();
        String groupId = "menu-macro";
        // Without a "menu-macro" group, no menu is built.
        if (commandManager.isGroup(groupId))
        {
            final CommandGroup group = commandManager.getGroup(groupId);
            // The group is emptied and filled again from the merged library, so macros removed
            // from the library do not stay in the menu.
            group.reset();
            MacroGroup2 rootMacroGroup = MacroLibrary.merge(
                    getWorkbook().getMacroLibrary(),
                    ResourceHelper.getString("gui.dialogs.exportasapplet.avaliable-macros"),
                    ResourceHelper.getString("gui.dialogs.exportasapplet.avaliable-macros")
            );
            final Icon defaultMacroIcon = group.getDefaultFace().getIcon();
            populateMenu(rootMacroGroup, group, defaultMacroIcon);
        }
    }

    /**
     * Fills the group's default face only where its text, description or icon is empty, so values
     * already given to the face are kept. Then it recurses: each sub-group becomes a new
     * CommandGroup added before the macros, and each macro becomes a "run-macro" action carrying
     * that macro, with the default icon.
     */
    private void populateMenu(MacroGroup2 macroGroup, final CommandGroup group, final Icon defaultMacroIcon)
    {
        final Face macroGroupFace = group.getDefaultFace(true);
        if (macroGroupFace.getText() == null || macroGroupFace.getText().length() == 0)
        {
            macroGroupFace.setText(macroGroup.getName());
        }
        if (macroGroupFace.getDescription() == null || macroGroupFace.getDescription().length() == 0)
        {
            macroGroupFace.setDescription(macroGroup.getDescription());
        }
        if (macroGroupFace.getIcon() == null)
        {
            macroGroupFace.setIcon(defaultMacroIcon);
        }

        CommandManager commandManager = getApplication().getViewManager().getCommandManager();
        for (MacroGroup2 subMacroGroup : (List<MacroGroup2>) macroGroup.getGroups())
        {
            CommandGroup subGroup = new CommandGroup(commandManager);
            populateMenu(subMacroGroup, subGroup, defaultMacroIcon);
            group.add(subGroup);
        }
        for (IMacro macro : (List<IMacro>) macroGroup.getMacros())
        {
            SelectableAction action = SelectableAction.createWithObject(getActionDispatcher(), "run-macro", macro);
            final Face face = action.getDefaultFace(true);
            face.setText(macro.getName());
            face.setDescription(macro.getDescription());
            face.setIcon(defaultMacroIcon);
            group.add(action);
        }
    }

    public void stateChanged(ChangeEvent e)
    {
        updateUI();
    }

    private boolean isBlocked()
    {
        // Blocked while the sheet's undo manager is locked or the action dispatcher is disabled.
        boolean blocked = getActiveSheet().getUndoManager().isLocked();
        blocked |= !getActionDispatcher().isEnabled();
        return blocked;
    }

    private void updateUI()
    {
        if (macroCommand != null)
        {
            final ISheet sheet = getActiveSheet();
            // The sheet is checked before isBlocked runs, since isBlocked reads the active sheet's
            // undo manager.
            macroCommand.setEnabled(sheet != null && !sheet.getSelection().empty() && !isBlocked());
        }
    }

    public void sheetListChanged()
    {
        // do nothing
    }

    public void activeSheetChanged(ISheet oldSheet, ISheet newSheet)
    {
        if (oldSheet != null)
        {
            oldSheet.getSelection().removeChangeListener(this);
        }
        if (newSheet != null)
        {
            newSheet.getSelection().addChangeListener(this);
        }
        // Refreshes the enabled state for the new sheet's selection.
        stateChanged(null);
    }

    public void handleAction(ActionControllerEvent event)
    {
        List list = getActiveSheet().getSelection().list();
        try
        {
            if (!list.isEmpty())
            {
                // A copy, so labels can be added while the original selection is iterated; the
                // contains check keeps a label that is already selected, or shared by two objects,
                // from being added twice.
                List members = new ArrayList(list);
                for (Iterator it = list.iterator(); it.hasNext();)
                {
                    ICanvasObject o = (ICanvasObject) it.next();
                    if (o instanceof ILabelable)
                    {
                        ILabelable labelable = (ILabelable) o;
                        ILabelObject label = ModelHelpers.findLabel(labelable);
                        if (label != null && !members.contains(label))
                        {
                            members.add(label);
                        }
                    }
                }
                MacroBuilder builder = new MacroBuilder(members);
                // check arguments
                Iterator arguments = builder.getArgumentObjects().iterator();
                // A macro with no argument objects cannot be built, so the first free object is
                // named in an error message and nothing is created.
                if (!arguments.hasNext())
                {
                    ErrorReporter.showMessage(UiUtils.getRootFrame(),
                            ResourceHelper.formatMessage("macro.error.free-objects", builder.getFreeObjects().iterator().next()));
                    return;
                }

                // check free objects
                for (Iterator it = builder.getFreeObjects().iterator(); it.hasNext();)
                {
                    int result = ErrorReporter.confirm(UiUtils.getRootFrame(),
                            ResourceHelper.formatMessage("macro.error.free-objects", it.next()));
                    if (result != 0)
                    {
                        return;
                    }
                    else
                    {
                        builder.normalize();
                        break;
                    }
                }

                // Built with the application's global factory, then given the default name and
                // description from resources.
                IMacro macro = builder.build(getApplication().getGlobalFactory());
                macro.setName(ResourceHelper.getString("macro.library.default.name"));
                macro.setDescription(ResourceHelper.getString("macro.library.default.description"));

                MacroLibrary2 library = getWorkbook().getMacroLibrary();
                // Added before the dialog opens, so the dialog edits a macro already in the
                // library; cancelling removes it again.
                library.getSystemGroup().addMacro(macro);
                EditMacroDialog macroDialog = new EditMacroDialog(library, macro, false);
                macroDialog.setVisible(true);
                if (!macroDialog.isOkPressed())
                {
                    library.getSystemGroup().removeMacro(macro);
                }
            }
        }
        catch (Exception ex)
        {
            log.error("Error in create macro", ex);
            ErrorReporter.showError(ex.getMessage());
        }
    }
}
