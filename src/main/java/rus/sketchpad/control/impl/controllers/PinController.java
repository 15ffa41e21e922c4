/*
 * Offers a toggle command that pins or unpins the action dispatcher's active controller, and keeps
 * the command's selected state matching the dispatcher's pinned state.
 */
package rus.sketchpad.control.impl.controllers;

import action.SelectableAction;
import controller.AbstractTool;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.global.IApplicationGlobal;

public final class PinController extends AbstractTool {
    private SelectableAction pinCommand;

    public PinController() {
        super("pin-controller");
    }

    @Override
    protected void register() {
        pinCommand = SelectableAction.create(getActionDispatcher(), "pin-controller");
    }


    @Override
    public void attachQuietly(IApplicationGlobal application, IActionDispatcher realActionDispatcher) {
        super.attachQuietly(application, realActionDispatcher);
        updateUI();
    }

    private void updateUI() {
        pinCommand.setSelected(getActionDispatcher().isActiveControllerPinned());
    }

    /**
     * Every action flips the pinned state, whatever the event carries, and then refreshes the
     * command's selected state.
     */
    public void handleAction(ActionControllerEvent event) {
        IActionDispatcher dispatcher = getActionDispatcher();
        dispatcher.pinActiveController(!dispatcher.isActiveControllerPinned());
        updateUI();
    }

}
