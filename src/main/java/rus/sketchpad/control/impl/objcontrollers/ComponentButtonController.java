/*
 * Tool that lets the user drag out a rectangle and then creates a button there whose properties
 * are edited straight away. The rectangle step leads to the edit step, and completing the edit
 * step ends the tool. enterState creates the button when the edit step begins and resets the
 * controller if editing ends cancelled.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.awt.Dimension;
import java.awt.Rectangle;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.EditPropertiesStep;
import rus.sketchpad.control.impl.fsm.steps.RectangleSelectStep;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.SimpleButton;
import rus.sketchpad.view.ViewCanvas;

import app.colors.TexText;

public class ComponentButtonController extends AbstractFsmController {

    private final RectangleSelectStep selectStep =
            new RectangleSelectStep("select-rectangle", "controllers.button",
                    "cursors.button");
    private final EditPropertiesStep editStep =
            new EditPropertiesStep("edit-button", "controllers.button", "cursors.button");

    public ComponentButtonController() {
        super("component-button", "undo.add.description.single");
        setSteps(selectStep, editStep);
        addTransition(selectStep, AbstractStep.COMPLETED_EVENT, editStep);
        addFinalTransition(editStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(Object newState) {
        if (newState == editStep) {
            // The button starts at position zero with zero size; positionByTemplate then places it
            // from the dragged rectangle r, and it is focused and handed to the edit step.
            Rectangle r = (Rectangle) getArgument(0, 0);
            ISheet sheet = getSheet();
            SimpleButton button = SheetObjects.createButton(sheet, Vector2D.ZERO, new Dimension(0, 0), TexText.fromPlainText(ResourceHelper.getString("Button")));
            addObject(button, getTargetFrame());
            pushArgument(button);
            ViewCanvas vc = getViewCanvas();
            SheetObjects.positionByTemplate(vc, sheet, button, r);
            vc.focusObject(button);
            editStep.setObject(button);
        }
        // editing was cancelled
        if (isFinished() && Boolean.FALSE.equals(getArgument(1, 0))) {
            // Argument (1, 0) is the edit step's result; Boolean.FALSE.equals is false for null or
            // any non-Boolean value, so only an explicit FALSE triggers the reset.
            reset();
        }
    }

    @Override
    protected String getTransactionName() {
        // The undo text is formatted from argument (0, 1), next to the rectangle at (0, 0).
        return ResourceHelper.formatMessage(undoDescription, getArgument(0, 1));
    }
}
