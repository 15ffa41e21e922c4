/*
 * Shows or hides canvas objects, either for the whole selection at once or for one object the user
 * picks in a filtered step. For a selection, objects are shown only when every selected one is
 * hidden; any other mix hides them all. applyVisibility first clears the object's visibility
 * expression, then writes HIDDEN or VISIBLE into the controller's transaction. The undo
 * description is chosen from the visibility of the changed objects after the change.
 */
package rus.sketchpad.control.impl.controllers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Visibility;

public class ShowHideController extends AbstractFsmController {
    private final IInteractiveStep showHideStep = new FilteredTool("step",
            "controllers.showhide", "cursors.showhide", ICanvasObject.class);

    public ShowHideController() {
        // No undo description key is given; getTransactionName builds the text instead.
        super("show-hide", null);
        setClearSelection(false);
        setSelectArguments(false);
        setSteps(showHideStep);
        addFinalTransition(showHideStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected boolean trySelection(ActionControllerEvent event) {
        ISheet sheet = getActiveSheet();
        List selection = sheet.getSelection().list();
        if(selection.isEmpty()) return false;
        // Leaving interactive mode means enterState applies no second change for this run.
        setInteractiveMode(false);
        int hiddenCount = 0, visibleCount = 0;
        for (Object aSelection : selection) {
            ICanvasObject object = (ICanvasObject) aSelection;
            if (object.getVisibility().isVisible()) visibleCount++;
            else hiddenCount++;
        }

        // The flag follows applyVisibility's meaning, where true hides: with 2 visible and 1
        // hidden it stays true and all are hidden; only when visibleCount is 0 does it become
        // false, showing them all.
        boolean visible = true;
        if (visibleCount == 0) {
            visible = false;
        } else if(hiddenCount == 0) {
            visible = true;
        }
        for (Object aSelection : selection) {
            ICanvasObject object = (ICanvasObject) aSelection;
            // Only objects whose visibility actually changed become arguments, so the message
            // lists just those.
            if (applyVisibility(object, visible))
                pushArgument(object);
        }

        // Objects just hidden are dropped from the selection when the sheet does not show hidden
        // objects.
        if(!sheet.getSettings().isShowHidden() && visible) {
            sheet.getSelection().clear();
        }

        getTransaction().commitWithDescription(getTransactionName());
        return true;
    }

    @Override
    protected void enterState(Object token) {
        if(isFinished()) {
            // The picked object is toggled: a visible one is passed true and hidden, a hidden one
            // is passed false and shown.
            if(isInteractiveMode()) {
                ICanvasObject object = (ICanvasObject) getArgument(0, 0);
                if(object.getVisibility().isVisible())
                    applyVisibility(object, true);
                else
                    applyVisibility(object, false);
            }
        }
    }

    @Override
    protected String getTransactionName() {
        List list;
        // Copies the arguments, drops anything that is not a canvas object and takes the last
        // one's current visibility; an empty list keeps true and picks the show message.
        list = new ArrayList(getArguments(0));
        boolean visible = true;
        for(Iterator it = list.iterator(); it.hasNext();) {
            Object object = it.next();
            if(!(object instanceof ICanvasObject)) {
                it.remove();
                continue;
            }
            visible = ((ICanvasObject) object).getVisibility().isVisible();
        }
        if(visible)
            return ResourceHelper.formatCollectionMessage("undo.show.description", list);
        else
            return ResourceHelper.formatCollectionMessage("undo.hide.description", list);
    }

    // a true flag hides the object, a false flag shows it
    private boolean applyVisibility(ICanvasObject object, boolean visible) {
        ModelHelpers.clearExpression(getTransaction(), object, "visibility");
        // Returns false when the object is already in the target state: a hidden object with a
        // true flag gives !false == true, so nothing is written, though its expression was still
        // cleared.
        if(!object.getVisibility().isVisible() == visible) return false;
        ModelHelpers.setProperty(getTransaction(), object, "visibility", visible ? Visibility.HIDDEN : Visibility.VISIBLE);
        return true;
    }


}
