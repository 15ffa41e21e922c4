/*
 * Lets the user drag a rectangle and places an editable expression text object there. Completing
 * the single rectangle step finishes the controller. afterStateChanged then enforces a minimum
 * size and converts the rectangle to the target frame's logical coordinates. It builds a
 * TextObject with the default expression style, format and restriction, adds and pushes it,
 * scrolls it into view and opens its edit dialog.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Collections;

import rus.sketchpad.control.impl.sandbox.AbstractFSMStep;
import rus.sketchpad.control.impl.sandbox.BaseFSMController;
import rus.sketchpad.control.impl.sandbox.IFSMStep;
import rus.sketchpad.control.impl.sandbox.steps.SelectRectangleStep;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.model.impl.decorative.components.TextObjectFactory;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.ConstructionDefaults.ModelRestrictionFor;
import rus.sketchpad.view.IViewCanvas;
import rus.sketchpad.view.selnonia.CommonModelRestriction;
import rus.sketchpad.view.styles.ComponentStyle;

public class ExpressionController extends BaseFSMController {
    /**
     * Also used as this controller's id, while the text object itself comes from the
     * component-text factory.
     */
    public static final String EXPRESSION_FACTORY_TYPE_ID = "component-expression";

    private final IFSMStep selectStep = new SelectRectangleStep("select-rect", "controllers.expression", "cursors.expression");

    public ExpressionController() {
        super(EXPRESSION_FACTORY_TYPE_ID, "undo.add.description.single");
        setupSteps(selectStep);
        addFinalTransition(selectStep, AbstractFSMStep.COMPLETED);
    }

    @Override
    protected void afterStateChanged(Object step) {
        if (isFinished()) {
            Rectangle r = (Rectangle) getArgument(0, 0);
            // Each side is raised to at least 30 in place, so a 12 by 50 drag becomes 30 by 50;
            // the rectangle held as the step's argument is changed as well.
            if (r.getWidth() < 30){
                r.setSize(30, (int) r.getHeight());
            }
            if (r.getHeight() < 30){
                r.setSize((int) r.getWidth(), 30);
            }
            // Only the position is converted to logical coordinates; the style bounds below keep
            // width and height in the rectangle's own units.
            Rectangle2D r2d = getTargetFrame().getSpace().toLogical(r);

            final ISheet sheet = getActiveSheet();
            final IViewCanvas viewCanvas = getViewCanvas();
            TextObjectFactory tf = (TextObjectFactory) getFactory("component-text");
            String textObjectUid = tf.createNextObjectUid(sheet);

            final ConstructionDefaults constructionDefaults = getApplication().getConstructionDefaults();
            String format = getApplication().getConstructionDefaults().getExpressionFormat();
            ComponentStyle style = constructionDefaults.createExpressionStyle();
            CommonModelRestriction mr = constructionDefaults.createMR(ModelRestrictionFor.EXPRESSION_MODEL_RESTRICTION);

            style.setBounds(new Dimension((int) r.getWidth(), (int) r.getHeight()));
            TextObject textObject = new TextObject(tf, textObjectUid, new Vector2D(r2d.getX(), r2d.getY()), style, mr);
            textObject.setFormatPattern(format);
            // The glue starts from the script "0;" in the sheet's scripting context.
            textObject.setGlue(new ExpressionGlue(sheet.getScriptingContext(), "0;"));

            addObject(textObject, getTargetFrame());
            pushArgument(textObject);

            viewCanvas.ensureVisible(textObject);
            // When showEditDialog returns false, reset() restarts the controller.
            if (!textObject.getController().showEditDialog(sheet, viewCanvas, getTransaction())) {
                reset();
            }
        }
    }

    @Override
    protected String getConstructionDescription() {
        // The entry at index 1 of the first step's arguments goes into the undo text as a
        // one-element list.
        return SketchpadResources.formatUndo(undoMessageId, Collections.singletonList(getArgument(0, 1)));
    }
}
