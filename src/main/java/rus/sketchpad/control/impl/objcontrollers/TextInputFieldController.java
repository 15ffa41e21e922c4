/*
 * Creates a text input field and a submit button beside it from a rectangle the user drags. On
 * entering the edit step, the field is added, placed by template into that rectangle and laid out.
 * A button is then created at the field's bottom-right, with a script that refers to an object's
 * uid, and handed to the edit step. If the edit step ends with Boolean.FALSE, the whole
 * construction is reset.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import richtext.RichText;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.EditPropertiesStep;
import rus.sketchpad.control.impl.fsm.steps.RectangleSelectStep;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.SimpleButton;
import rus.sketchpad.model.impl.decorative.components.TextInputField;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.styles.ComponentStyle;

/** {@link rus.sketchpad.model.impl.decorative.components.TextInputField} creation controller. */
public class TextInputFieldController extends AbstractFsmController {

    private final RectangleSelectStep selectRectangleStep = new RectangleSelectStep("select-rectangle",
            "controllers.text-input-field", "cursors.input-field");
    private final EditPropertiesStep editFieldStep = new EditPropertiesStep("edit-field",
            "controllers.text-input-field", "cursors.input-field");

    public TextInputFieldController() {
        super("component-text-input-field", "undo.add.description.single", false);
        setSteps(selectRectangleStep, editFieldStep);
        addTransition(selectRectangleStep, AbstractStep.COMPLETED_EVENT, editFieldStep);
        addFinalTransition(editFieldStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(Object state) {
        ISpace space = getTargetFrame().getSpace();
        ISheet s = getActiveSheet();
        ViewCanvas viewCanvas = getViewCanvas();
        if (state == editFieldStep) {
            Rectangle r = (Rectangle) getArgument(0, 0);
            TextInputField input = SheetObjects.createTextInput(s);
            ComponentStyle style = (ComponentStyle) input.getStyle();
            // Bounds and origin are zeroed before positionByTemplate places the field from the
            // dragged rectangle r.
            style.setBounds(0, 0);
            input.setOrigin(Vector2D.ZERO);
            addObject(input, getTargetFrame());
            pushArgument(input);
            SheetObjects.positionByTemplate(viewCanvas, s, input, r);
            // Layout runs before the border's inner rectangle is read below, and that rectangle
            // gives the button position.
            viewCanvas.layoutComponent(input);
            // Now place the submit button next to the field.
            Rectangle2D ir = space.toLogical(input.getComponentBorder().getInnerRectangle());
            // The button sits at the inner rectangle's bottom-right corner in logical units,
            // shifted right by 5 screen units converted to logical width; for example, maxX 100 at
            // scale 1 puts it at x = 105.
            SimpleButton button = SheetObjects.createButton(s, new Vector2D(ir.getMaxX() + space.scaleToLogical(5.0, 0.0).getWidth(),
                                                                            ir.getMaxY()), null,
                    RichText.fromTex(ResourceHelper.getString("controllers.text-input-field.check")));
            // The script template from resources gets the uid of the object at argument (0, 1) in
            // place of its format specifier.
            button.setJavaScript(String.format(ResourceHelper.getString("controllers.text-input-field.script"),
                                               ((ICanvasObject) getArgument(0, 1)).getUid()));
            pushArgument(button);
            // The edit step works on the button, not on the field.
            editFieldStep.setObject(button);
        }
        // Boolean.FALSE.equals returns false for a null or non-Boolean result, so only an explicit
        // FALSE discards the objects.
        if (isFinished() && Boolean.FALSE.equals(getArgument(1, 0))) {
            reset();
        }
    }

    @Override
    protected String getTransactionName() {
        return ResourceHelper.formatMessage(undoDescription, getArgument(0, 1));
    }
}
