/*
 * Runs a stored macro as an interactive multi-step tool. register creates a base action plus up to
 * seven numbered actions bound to library macros through a 'macro-id' property. handleAction picks
 * the macro from a dialog, a macro passed as hint, or the command's macro-id, then turns each
 * macro argument into one input step and chains the steps in order. When the last step completes,
 * enterState expands the macro with the gathered objects, drops argument objects and duplicate
 * labels from the result, and inserts the rest into the target frame. The chosen macro lives in a
 * field shared by these methods and the undo name.
 */
package rus.sketchpad.control.impl.controllers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.Face;
import org.valtenix.command.FaceId;
import org.valtenix.command.ActionCommand;

import action.SelectableAction;
import action.SimpleAction;
import filter.AndFilter;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.EditMacroDialog;
import rus.sketchpad.helpers.ComponentPositioner;
import rus.sketchpad.helpers.macro.IMacro;
import rus.sketchpad.helpers.macro.IMacroArgument;
import rus.sketchpad.helpers.macro.MacroElement;
import rus.sketchpad.helpers.macro.MacroLibrary2;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.impl.decorative.components.TextComponent;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.ViewCanvas;

public class RunMacroController extends AbstractFsmController {
    private static final Log log = LogFactory
            .getLog(RunMacroController.class);

    /**
     * Actions made by register: the base action first, then only the numbered commands whose
     * macro-id resolves.
     */
    private List commands;

    public RunMacroController() {
        super("run-macro", "undo.run-macro.description");
    }

    @Override
    protected void register() {
        commands = new ArrayList(7);
        SimpleAction baseCommand = SimpleAction.create(
                getActionDispatcher(), getTypeID());
        commands.add(baseCommand);

        MacroLibrary2 macroLibrary2 = getWorkbook().getMacroLibrary();

        // Seven numbered commands are tried, 'run-macro-1' to 'run-macro-7'; each is kept only
        // when its macro-id names an element of the workbook's macro library.
        for (int i = 0; i < 7; i++) {
            final String commandName = "run-macro-" + (i + 1);
            ActionCommand command = SelectableAction.createWithLabel(
                    getActionDispatcher(), commandName, "run-macro",
                    commandName);
            String macroId = command.getProperty("macro-id");
            // A command without macro-id is logged, left out of the list, and its faces are not
            // set up.
            if (macroId == null) {
                log.warn("Macro command '" + commandName
                        + "' hasn't 'macro-id' reference");
            } else {
                MacroElement macroElement = macroLibrary2.findElement(macroId);
                if (macroElement == null) {
                    log.error("Invalid macro-id reference '" + macroId
                            + "' in command " + commandName + "-- no such macro");
                    continue;
                } else {
                    log.warn("Loading macro-id '" + macroId + "' -> "
                            + macroElement);
                    commands.add(command);
                }
                // Faces are set up only for resolved macros: the default face extends this
                // controller's default face but shows the macro's name and description, and the
                // dropdown face extends that default face.
                Face defaultFace = command.getDefaultFace(true);
                defaultFace.setExtendsId(new FaceId(getTypeID(),
                        "default"));
                defaultFace.setText(macroElement.getName());
                defaultFace.setDescription(macroElement.getDescription());
                Face dropDown = command.getFace("dropdown", true); 
                dropDown.setExtendsId(defaultFace.getId());
            }
        }
    }

    /**
     * Set by handleAction and read by enterState and getTransactionName; it keeps the previous
     * choice when a later handleAction returns early.
     */
    private IMacro macro = null;

    @Override
    protected void enterState(Object event) {
        // Expansion runs only once every step has completed.
        if (isFinished()) {
            try {
                final ISheet activeSheet = getActiveSheet();
                final IApplicationGlobal application = getApplication();
                ConstructionDefaults defaults = application
                        .getConstructionDefaults();

                List argumentObjects = new ArrayList();
                // Arguments are gathered depth by depth in step order; values that are not canvas
                // objects are skipped.
                for (int i = 0; i < getArgumentsDepth(); i++) {
                    for (Object o : getArguments(i)) {
                        if (o instanceof ICanvasObject) {
                            argumentObjects.add((ICanvasObject) o);
                        }
                    }
                }

                List everything = macro.expand(
                        argumentObjects,
                        application.getGlobalFactory(),
                        defaults,
                        activeSheet.getScriptingContext(),
                        getTargetFrame().getSpace()
                );

                // Labels that would duplicate an argument's existing label are removed first, then
                // any argument objects in the expansion, so only new objects are inserted.
                removeRedundantLabels(argumentObjects, everything);
                everything.removeAll(argumentObjects);

                // The list is sorted with ModelHelpers.sortChildToParent and then reversed, so
                // uids are assigned and objects inserted in the reverse of the order that helper
                // returns.
                everything = ModelHelpers.sortChildToParent(everything, everything, false, true);
                Collections.reverse(everything);

                ModelHelpers.updateUids(everything, activeSheet);

                ComponentPositioner positioner = getTargetFrame().getPositioner();

                ViewCanvas viewCanvas = getViewCanvas();
                for (Iterator iterator = everything.iterator(); iterator.hasNext();) {
                    ICanvasObject o = (ICanvasObject) iterator.next();
                    insertObject(o, getTargetFrame(), false);
                    // Objects passing the alignable-components filter are treated as text
                    // components and placed by the target frame's positioner after insertion.
                    if (AlignComponentsController.alignableComponentFilter.evaluate(o)) {
                        positioner.position(viewCanvas, (TextComponent) o);
                    }
                }
            } catch (StorageException e) {
                // A storage failure during expansion is logged and shown to the user in an error
                // message.
                log.error("Error in run macro", e);
                ErrorReporter.showError("Error in run macro:" + e.getMessage());
            }
        }
    }

    /**
     * Removes from lab each label object whose parent is in arg and already has a different label.
     * Example: if point P is an argument labelled L1 and the expansion also yields label L2 for P,
     * L2 is removed while L1 stays; a label whose parent is not an argument is kept. lab is
     * changed in place through its iterator.
     */
    public static void removeRedundantLabels(List arg, List lab) {
        for (Iterator iterator = lab.iterator(); iterator.hasNext();) {
            ICanvasObject o = (ICanvasObject) iterator.next();
            if (o instanceof ILabelObject) {
                ILabelObject lo = (ILabelObject) o;
                ILabelable parent = lo.getParent();
                if (arg.contains(parent)) {
                    ILabelObject argParentLabel = ModelHelpers.findLabel(parent);
                    if (argParentLabel != null && argParentLabel != lo) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    @Override
    protected String getTransactionName() {
        // Formats the message key given to the constructor with the macro's name, so the undo
        // entry names the macro that was run.
        return ResourceHelper.formatMessage(undoDescription, macro.getName());
    }

    @Override
    public void handleAction(ActionControllerEvent actionEvent) {
        try {
            Object hint = actionEvent.getDefaultHint();
            MacroLibrary2 macroLibrary = getWorkbook().getMacroLibrary();
            // With no hint the user picks a macro in a dialog; cancelling leaves the running tool
            // as it was.
            if (hint == null) {
                EditMacroDialog dialog = new EditMacroDialog(macroLibrary, null,
                        true);
                dialog.setVisible(true);
                if (dialog.getReturnValue() == null) {
                    return;
                }
                macro = (IMacro) dialog.getReturnValue();
            } else if (hint instanceof IMacro) {
                macro = (IMacro) hint;
            } else {
                // Any other hint is ignored and the macro comes from the command's macro-id; if
                // that id doesn't name an IMacro the call ends without starting the tool.
                String macroId = actionEvent.getActionCommand().getProperty(
                        "macro-id");
                MacroElement macroElement = macroLibrary.findElement(macroId);
                if (macroElement instanceof IMacro) {
                    macro = (IMacro) macroElement;
                } else {
                    return;
                }
            }
            if (macro != null) {
                IMacroArgument[] espArgs = macro.getArguments();
                String[] stepNames = new String[espArgs.length];
                String[] stepCursors = new String[espArgs.length];

                // Numbered commands take per-step cursors from their properties 'cursors.step1',
                // 'cursors.step2' and so on; the dialog and direct-macro paths use
                // 'cursors.run-macro' for every step.
                if (hint != null && !(hint instanceof IMacro)) {
                    for (int i = 0; i < espArgs.length; i++) {
                        stepNames[i] = espArgs[i].getName();
                        stepCursors[i] = actionEvent.getActionCommand()
                                .getProperty(
                                        "cursors.step" + (i + 1));
                    }
                } else {
                    for (int i = 0; i < espArgs.length; i++) {
                        stepNames[i] = espArgs[i].getName();
                        stepCursors[i] = "cursors.run-macro";
                    }
                }
                // The selection is copied before the steps are built and put back afterwards, so
                // it is unchanged when super.handleAction starts the first step.
                ArrayList selection = new ArrayList(getActiveSheet().getSelection().list());
                buildSteps(espArgs, stepNames, stepCursors, macro.getName());
                getActiveSheet().getSelection().replaceWith(selection);
                super.handleAction(actionEvent);
            }
        } catch (Exception e) {
            // Any failure while preparing or starting the tool is only logged.
            log.error("Error in prepare macro",e);
        }
    }

    /**
     * Creates one step per macro argument, named 'step-0', 'step-1' and so on, with the argument's
     * name as its prompt. Smart-point arguments get a SmartPointTool; the others get a
     * FilteredTool accepting objects that pass both the argument itself as a filter and the
     * inherited notInArguments filter. Each step's completion leads to the next and the last one
     * ends the tool: with three arguments, step-0 goes to step-1, step-1 to step-2, and step-2
     * finishes.
     */
    private void buildSteps(IMacroArgument[] espArgs, String[] stepNames,
                            String[] stepCursors, String macroName) {

        IInteractiveStep[] steps = new IInteractiveStep[espArgs.length];

        for (int i = 0; i < espArgs.length; i++) {
            final IMacroArgument espArg = espArgs[i];

            if (espArg.isSmartPoint()) {
                String message = stepNames[i];
                steps[i] = new SmartPointTool("step-" + i, message,
                        stepCursors[i], notInArguments);
            } else {
                String message = stepNames[i];
                steps[i] = new FilteredTool("step-" + i, message,
                        stepCursors[i], new AndFilter(espArg, notInArguments));
            }
        }

        setSteps(steps);

        //creating transitions
        for (int i = 0; i < steps.length; i++) {
            IInteractiveStep step = steps[i];
            if (i < steps.length - 1) {
                addTransition(step, AbstractStep.COMPLETED_EVENT, steps[i + 1]);
            } else {
                addFinalTransition(step, AbstractStep.COMPLETED_EVENT);
            }
        }
    }

}
