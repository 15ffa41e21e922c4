/*
 * Creates a button component from a rectangle the user drags on the sheet. A single
 * rectangle-selection step is the only state, and its completion ends the state machine.
 * afterStateChanged then enlarges the rectangle to at least 50 by 50 pixels and maps it to logical
 * coordinates. It builds a styled button with an empty glue, pushes it as an argument and opens
 * its edit dialog.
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
import rus.sketchpad.model.impl.decorative.components.ButtonObject;
import rus.sketchpad.model.impl.decorative.components.ButtonObjectFactory;
import rus.sketchpad.model.impl.decorative.components.EmptyComponentGlue;
import rus.sketchpad.model.impl.decorative.components.SimpleButtonObject;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.view.selnonia.CommonModelRestriction;
import rus.sketchpad.view.styles.ComponentStyle;
import rus.sketchpad.view.styles.EnumBorder;

public class ButtonController extends BaseFSMController
{
    private final SelectRectangleStep selectStep = new SelectRectangleStep(
        "select-rectangle",
        "controllers.button",
        "cursors.button"
    );

    public ButtonController()
    {
        super("component-button", "undo.add.description.single");

        // The selection step is the only state, so its completion is wired straight to the final
        // transition.
        setupSteps(selectStep);

        // assignments
        addFinalTransition(selectStep, AbstractFSMStep.COMPLETED);
    }

    protected String getConstructionDescription()
    {
        // The undo text is formatted from the second value stored by the selection step.
        return SketchpadResources.formatMessage(undoMessageId, getArgument(0, 1));
    }

    protected void afterStateChanged(final Object parameter)
    {
        if(isFinished())
        {
            Rectangle rect = (Rectangle) getArgument(0, 0);
            // Each side is raised to the 50-pixel minimum separately: a 20 by 80 drag becomes 50
            // by 80, and a 20 by 20 drag passes through both checks and becomes 50 by 50.
            if (rect.getWidth() < 50)
                rect.setSize(50, (int)rect.getHeight());
            if (rect.getHeight() < 50)
                rect.setSize((int)rect.getWidth(), 50);
            final Rectangle2D bounds = getTargetFrame().getSpace().toLogical(rect);
            final ISheet sheet = getSheet();
            final ButtonObjectFactory factory = (ButtonObjectFactory) getFactory("component-button");
            final String uid = factory.createNextObjectUid(sheet);
            ConstructionDefaults defaults = getApplication().getConstructionDefaults();
            final ComponentStyle cs = defaults.createButtonStyle();
            cs.setEnumBorder(EnumBorder.BUTTON);
            // The style keeps the widened rectangle's pixel size, while the object is anchored at
            // the logical bounds' minimum x and maximum y.
            cs.setBounds(new Dimension((int)rect.getWidth(), (int)rect.getHeight()));
            final CommonModelRestriction mr = defaults.createMR(ConstructionDefaults.ModelRestrictionFor.BUTTON_MODEL_RESTRICTION);
            final ButtonObject object = new SimpleButtonObject(factory, sheet.getScriptingContext(), uid, new Vector2D(bounds.getX(), bounds.getMaxY()), cs, mr);
            object.setGlue(new EmptyComponentGlue());

            pushArgument(object);
            // A false result from the edit dialog resets the controller instead of leaving it
            // finished with the pushed object.
            if(!object.getController().showEditDialog(getActiveSheet(), getViewCanvas(), getTransaction()))
            {
                reset();
            }
        }
    }
}
