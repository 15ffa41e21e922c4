/*
 * A dispatcher-backed command that also holds a selected state. That state is pushed to every
 * attached button and reported as a "selected" property change. The command builds radio menu
 * items, toggle buttons and check boxes, and refuses to join a ToggleCommandGroup. Before each run
 * it works out a pinning hint from the invoker and modifiers and passes it to the dispatcher in
 * the event. The factory methods export named commands; the anonymous ones are returned without
 * export.
 */
package rus.sketchpad.control.impl.commands;

import java.awt.event.InputEvent;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.RootPaneContainer;

import org.valtenix.command.ButtonFactory;
import org.valtenix.command.CommandGroup;
import org.valtenix.command.MenuFactory;
import org.valtenix.command.SpecialCommandGroup;
import org.valtenix.command.ToggleCommandGroup;
import org.valtenix.command.ToggleVetoException;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.PinningHint;
import rus.sketchpad.gui.GuiUtils;

public class SelectableActionCommand extends BaseActionCommand {
    /**
     * The state read by isSelected and applied to each button.
     */
    private boolean selected = false;

    private SelectableActionCommand(IActionDispatcher adisp, String actionId) {
        this(adisp, actionId, null);
    }

    private SelectableActionCommand(IActionDispatcher adisp, String actionId, Object actionData) {
        // With no separate command id, the action id is used as the command id too.
        this(adisp, actionId, actionId, actionData);
    }

    private SelectableActionCommand(IActionDispatcher adisp, String commandId, String actionId, Object actionData) {
        super(
                adisp.getApplication().getViewManager().getCommandManager(),
                commandId, actionId, actionData, adisp);
    }

    /**
     * The (String, dispatcher) argument order selects the anonymous constructors, which pass no
     * command id to the superclass.
     */
    private SelectableActionCommand(String actionId, IActionDispatcher adisp) {
        this(actionId, adisp, null);
    }

    private SelectableActionCommand(String actionId, IActionDispatcher adisp, Object actionData) {
        super(
                adisp.getApplication().getViewManager().getCommandManager(),
                actionId, actionData, adisp);
    }

    @Override
    public ActionControllerEvent getEvent() {
        return this.event;
    }

    @Override
    public IActionDispatcher getDispatcher() {
        return adisp;
    }

    @Override
    public void addNotify(CommandGroup cmdGroup) {
        // Throws, so this command cannot be placed in a toggle group, whatever its selected state.
        if (cmdGroup instanceof ToggleCommandGroup) {
            throw new IllegalStateException("Toggles are prohibited");
        }
        if (cmdGroup instanceof SpecialCommandGroup) {
            ((SpecialCommandGroup) cmdGroup).registerCommand(this);
        }
    }

    @Override
    public void removeNotify(CommandGroup cmdGroup) {
        if (cmdGroup instanceof SpecialCommandGroup) {
            ((SpecialCommandGroup) cmdGroup).unregisterCommand(this);
        }
    }

    /**
     * Called before a selection change is applied. This default implemtation
     * does nothing and can be overriden to do something.
     */
    protected void handleSelection(boolean selected) {
    }

    @Override
    protected void handleExecute() {
        // Hints are cleared in finally, so hints from one run never reach the next, even if the
        // controller throws.
        try {
            prepareHints();
            adisp.invokeActionController(event);
        } finally {
            event.clearHints();
        }
    }

    /**
     * Precedence: an explicit "pinning-behaviour" hint, then that client property on the invoking
     * component, then PIN_ME for a menu item whose menu bar is found, then PIN_ME when Ctrl is
     * held. Otherwise the hint stays null.
     */
    private void prepareHints() {
        Object evtSrc = getHint("org.valtenix.command.invoker");
        PinningHint pinningHint = (PinningHint) getHint("pinning-behaviour");

        if (pinningHint == null && evtSrc instanceof JComponent) {
            JComponent srcComponent = (JComponent) evtSrc;
            pinningHint = (PinningHint) srcComponent.getClientProperty("pinning-behaviour");
            if (pinningHint == null && (srcComponent instanceof JMenuItem)) {
                if (GuiUtils.findMenuBar((JMenuItem) srcComponent) != null)
                    pinningHint = PinningHint.PIN_ME;
            }
        }

        if (pinningHint == null) {
            // Without a modifiers hint the value defaults to 0, so no Ctrl pinning applies.
            int modifiers = ((Number) getHint("org.valtenix.command.modifiers", new Integer(0))).intValue();
            if ((modifiers & InputEvent.CTRL_MASK) != 0) {
                pinningHint = PinningHint.PIN_ME;
            }
        }

        // Stored under "pinning-hint" even when null; the key differs from the "pinning-behaviour"
        // key read above.
        event.putHint("pinning-hint", pinningHint);
    }

    /**
     * Named commands are exported before being returned, unlike the createAnonymousCommand
     * variants.
     */
    public static SelectableActionCommand createCommand(IActionDispatcher adisp, String actionId) {
        SelectableActionCommand command = new SelectableActionCommand(adisp, actionId);
        command.export();
        return command;
    }

    public static SelectableActionCommand createCommand(IActionDispatcher adisp, String actionId, Object actionData) {
        SelectableActionCommand command = new SelectableActionCommand(adisp, actionId, actionData);
        command.export();
        return command;
    }

    public static SelectableActionCommand createCommand(IActionDispatcher adisp, String commandId, String actionId, Object actionData) {
        SelectableActionCommand command = new SelectableActionCommand(adisp, commandId, actionId, actionData);
        command.export();
        return command;
    }

    public static SelectableActionCommand createAnonymousCommand(IActionDispatcher adisp, String commandId) {
        // The commandId argument becomes the event's action id, because the anonymous constructor
        // has no command id.
        return new SelectableActionCommand(commandId, adisp);
    }

    public static SelectableActionCommand createAnonymousCommand(IActionDispatcher adisp, String commandId, Object actionData) {
        return new SelectableActionCommand(commandId, adisp, actionData);
    }

    public String toString() {
        return "selectable[" + getId() + "]";
    }


    protected void configureButtonStates(AbstractButton button) {
        super.configureButtonStates(button);
        // Newly attached buttons start with the command's current selected state.
        button.setSelected(selected);
    }

    /**
     * Sets every button even if the state is unchanged. The "selected" property change fires only
     * when the value actually changed.
     */
    protected void applySelection(boolean b) {
        boolean oldSelected = selected;
        selected = b;

        for (Iterator i = buttonIterator(); i.hasNext();) {
            AbstractButton button = (AbstractButton) i.next();
            button.setSelected(b);
        }

        if (oldSelected != selected) {
            pcs.firePropertyChange("selected", oldSelected, selected);
        }
    }

    protected final void attemptSelection(boolean b)
            throws ToggleVetoException {
        // Asking for the current state does nothing: no handleSelection call and no event.
        if (selected != b) {
            boolean oldSelected = selected;

            try {
                // lets the checked veto exception be caught below
                if (false) {
                    throw (ToggleVetoException) null;
                }
                handleSelection(b);
                applySelection(b);
            } catch (ToggleVetoException e) {
                // On a veto the previous state is put back on the field and the buttons before the
                // exception is rethrown.
                applySelection(oldSelected);
                throw e;
            }
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean b) {
        try {
            // A vetoed change is swallowed, so callers of setSelected cannot tell that it was
            // refused.
            attemptSelection(b);
        } catch (ToggleVetoException e) {
            // don't set selected if vetoed.
        }
    }

    public JMenuItem createMenuItem(MenuFactory factory, String name) {
        // Menu entries are radio button items, so the menu shows the selected state.
        JRadioButtonMenuItem menuItem = factory.createRadioButtonMenuItem();
        attach(menuItem, name);
        return menuItem;
    }

    public AbstractButton createButton(ButtonFactory factory, String name) {
        AbstractButton button = factory.createToggleButton();
        attach(button, name);
        return button;
    }

    public AbstractButton createCheckBox() {
        // Uses the default factory and the name "button".
        return createCheckBox(getButtonFactory(), "button");
    }

    public AbstractButton createCheckBox(String name) {
        return createCheckBox(getButtonFactory(), name);
    }

    public AbstractButton createCheckBox(ButtonFactory factory) {
        return createCheckBox(factory, "button");
    }

    public AbstractButton createCheckBox(ButtonFactory factory, String name) {
        JCheckBox button = factory.createCheckBox();
        attach(button, name);
        return button;
    }

    public void requestDefautIn(RootPaneContainer container) {
    }
}
