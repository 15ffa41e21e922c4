/*
 * Creates a checkbox component from a rectangle the user drags on the active sheet. One selection
 * step completes the state machine. afterStateChanged then enlarges the rectangle to at least 30
 * by 30 pixels and converts it to logical bounds. It builds the checkbox from the button factory,
 * button style defaults and button model restriction, with an empty glue. The checkbox is pushed
 * as an argument, and a declined edit dialog resets the controller.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.control.impl.sandbox.AbstractFSMStep;
import rus.sketchpad.control.impl.sandbox.BaseFSMController;
import rus.sketchpad.control.impl.sandbox.steps.SelectRectangleStep;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.ButtonObjectFactory;
import rus.sketchpad.model.impl.decorative.components.CheckboxObject;
import rus.sketchpad.model.impl.decorative.components.EmptyComponentGlue;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.selnonia.CommonModelRestriction;
import rus.sketchpad.view.styles.ComponentStyle;
import rus.sketchpad.view.styles.EnumBorder;

public class CheckboxController extends BaseFSMController
{
    /**
     * Public type identifier that this controller hands to its superclass constructor.
     */
    public static final String TYPE_ID = "component-checkbox";

    private final SelectRectangleStep selectStep = new SelectRectangleStep(
        "select-rectangle",
        "controllers.checkbox.name",
        "cursors.checkbox"
    );

    public CheckboxController()
    {
        super(TYPE_ID, "undo.create.checkbox");

        setupSteps(selectStep);

        // assignments
        addFinalTransition(selectStep, AbstractFSMStep.COMPLETED);
    }

    protected String getConstructionDescription()
    {
        // The undo message is formatted with the second value stored by the selection step.
        return SketchpadResources.formatMessage(undoMessageId, getArgument(0, 1));
    }

    protected void afterStateChanged(final Object parameter)
    {
        if(isFinished())
        {
            Rectangle checkboxRect = (Rectangle) getArgument(0, 0);
            // Width and height are checked one at a time against a 30-pixel floor, so a 10 by 45
            // drag becomes 30 by 45.
            if (checkboxRect.getWidth() < 30)
                checkboxRect.setSize(30, (int)checkboxRect.getHeight());
            if (checkboxRect.getHeight() < 30)
                checkboxRect.setSize((int)checkboxRect.getWidth(), 30);

            final Rectangle2D checkboxBounds = getTargetFrame().getSpace().toLogical(checkboxRect);
            // The active sheet is read once and used both for the new uid and for the edit dialog
            // below.
            final ISheet sheet = getActiveSheet();
            final ButtonObjectFactory factory = (ButtonObjectFactory) getFactory("component-button");
            final String uid = factory.createNextObjectUid(sheet);
            ConstructionDefaults defaults = getApplication().getConstructionDefaults();
            final ComponentStyle cs = defaults.createButtonStyle();
            // Unlike a button, the border is empty and the text mode is HTML, although the style
            // starts from the button defaults.
            cs.setEnumBorder(EnumBorder.EMPTY);
            cs.setBounds(new Dimension((int)checkboxRect.getWidth(), (int)checkboxRect.getHeight()));
            cs.setTextMode(TextMode.HTML);
            final CommonModelRestriction mr = defaults.createMR(ConstructionDefaults.ModelRestrictionFor.BUTTON_MODEL_RESTRICTION);

            // Anchored at the logical bounds' minimum x and maximum y, with a uid that the button
            // factory generates for this sheet.
            final CheckboxObject object = new CheckboxObject(
                factory, uid, new Vector2D(checkboxBounds.getX(), checkboxBounds.getMaxY()),
                cs, mr
            );
            object.setGlue(new EmptyComponentGlue());

            pushArgument(object);
            // If the edit dialog returns false, the controller is reset rather than left finished.
            if(!object.getController().showEditDialog(sheet, getViewCanvas(), getTransaction()))
            {
                reset();
            }
        }
    }
}
