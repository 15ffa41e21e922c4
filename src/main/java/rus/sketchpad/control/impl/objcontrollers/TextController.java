/*
 * Creates a text component from a rectangle the user drags on the canvas. A single
 * rectangle-selection step drives the state machine to its final state. afterStateChanged then
 * enlarges the rectangle, converts it to logical coordinates, builds a styled HTML text object,
 * and opens its edit dialog.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.control.impl.sandbox.AbstractFSMStep;
import rus.sketchpad.control.impl.sandbox.BaseFSMController;
import rus.sketchpad.control.impl.sandbox.steps.SelectRectangleStep;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.EmptyComponentGlue;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.model.impl.decorative.components.TextObjectFactory;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.selnonia.CommonModelRestriction;
import rus.sketchpad.view.styles.ComponentStyle;

public class TextController extends BaseFSMController
{
    /**
     * This is the machine's only step, and its result is read back as argument (0, 0).
     */
    private final SelectRectangleStep selectStep = new SelectRectangleStep("select-rectangle",
            "controllers.text", "cursors.text");

    public TextController()
    {
        super("component-text", "undo.create.text", false);
        setupSteps(selectStep);

        // Completing the selection ends the machine, so isFinished() becomes true in
        // afterStateChanged.
        addFinalTransition(selectStep, AbstractFSMStep.COMPLETED);
    }

    protected void afterStateChanged(Object param)
    {
        if (isFinished())
        {
            Rectangle rectArgument = (Rectangle) getArgument(0, 0);
            ISpace space = getTargetFrame().getSpace();
            // enforce a minimal size of 30 pixels
            if (rectArgument.getWidth() < 30.0)
                rectArgument.setSize(30, (int) rectArgument.getHeight());
            // setSize keeps the top-left corner, so a 12x50 drag grows rightwards to 30x50. Height
            // is checked with the already updated width, so a 5x5 drag becomes 30x30.
            if (rectArgument.getHeight() < 30.0)
                rectArgument.setSize((int) rectArgument.getWidth(), 30);
            // The conversion runs after the enlargement, so the logical rectangle also has the
            // minimum size.
            Rectangle2D r = space.toLogical(rectArgument);
            TextObjectFactory factory = (TextObjectFactory) getApplication().getGlobalFactory().getFactory("component-text");
            String uid = factory.createNextObjectUid(getActiveSheet());

            ConstructionDefaults defaults = getApplication().getConstructionDefaults();
            ComponentStyle style = defaults.createTextStyle();
            // The bounds take the enlarged screen-pixel size, not the logical one.
            style.setBounds(new Dimension((int) rectArgument.getWidth(), (int) rectArgument.getHeight()));
            style.setTextMode(TextMode.HTML);

            CommonModelRestriction restriction = defaults.createMR(ConstructionDefaults.ModelRestrictionFor.TEXT_MODEL_RESTRICTION);

            // The object is anchored at the logical rectangle's left x and its maximum y.
            TextObject object = new TextObject(factory, uid, new Vector2D(r.getX(), r.getMaxY()),
                    style, restriction);

            object.setGlue(new EmptyComponentGlue());


            pushArgument(object);
            // If the edit dialog returns false, reset abandons the construction.
            if (!object.getController().showEditDialog(getActiveSheet(), getViewCanvas(), getTransaction()))
                reset();
        }
    }

    protected String getConstructionDescription()
    {
        // The undo text is the message id formatted with the argument at (0, 1).
        Object argument = getArgument(0, 1);
        return SketchpadResources.formatMessage(undoMessageId, argument);
    }

}
