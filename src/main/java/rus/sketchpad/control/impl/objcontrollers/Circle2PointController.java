/*
 * Builds a circle from a centre point and a point on its rim, with a live preview. The two point
 * steps run in order, and completing the second ends the machine. When the rim point is being
 * chosen, updatePreview places a temporary point on the centre and glues both points into a
 * circle. Once finished, it swaps the temporary point for the real pick and lowers the circle
 * below both points.
 */
package rus.sketchpad.control.impl.objcontrollers;

import rus.sketchpad.control.impl.sandbox.AbstractFSMStep;
import rus.sketchpad.control.impl.sandbox.BasePreviewableController;
import rus.sketchpad.control.impl.sandbox.steps.SmartPointStep;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.Geom;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import circle.TwoPointCircleGlue;

public class Circle2PointController extends BasePreviewableController
{
    public static final String TWO_POINT_CIRCLE_GLUE_TYPE_ID = "circle-two-points";

    private final SmartPointStep centerStep = new SmartPointStep(
        "first-point",
        "controllers.circle2point.Center",
        "cursors.circle2point.step1"
    );
    /**
     * Only the radius step receives a preview accessor bound to this controller.
     */
    private final SmartPointStep radiusStep = new SmartPointStep(
        "second-point",
        "controllers.circle2point.Radius",
        "cursors.circle2point.step2",
        new PreviewAccessor(this),
        ONLY_UNIQUE
    );

    public Circle2PointController()
    {
        super(TWO_POINT_CIRCLE_GLUE_TYPE_ID, "undo.create.circle");

        setupSteps(centerStep, radiusStep);

        // assignments
        addTransition(centerStep, AbstractFSMStep.COMPLETED, radiusStep);
        addFinalTransition(radiusStep, AbstractFSMStep.COMPLETED);
    }

    protected ICanvasObject updatePreview(final ICanvasObject preview)
    {
        final ISheet sheet = getSheet();
        // While the radius point is being chosen, a temporary point is attached at the centre's
        // position and glued with it into a circle one z-level below the centre.
        if(getCurrentState() == radiusStep)
        {
            fixTargetFrame();
            IPointObject p1 = (IPointObject) getArgument(0, 0);
            IPointObject p2 = Geom.createPoint(sheet);
            Geom.attachPoint(p2, p1.getVector());
            setCurrentStepPreview(p2);
            ICircleObject circle = Geom.createCircle(sheet);
            circle.setGlue(new TwoPointCircleGlue(p1, p2));
            circle.setZOrder(p1.getZOrder() - 1);
            return circle;
        }
        ICircleObject circle = (ICircleObject) preview;
        if(isFinished())
        {
            IPointObject stepPreview = (IPointObject) getCurrentStepPreview();
            IPointObject realPoint = (IPointObject) getArgument(1, 0);
            // If the picked point is not the temporary one, the circle is rewired to it and the
            // temporary point is removed.
            if(stepPreview != realPoint)
            {
                circle.substitute(stepPreview, realPoint);
                removeObject(stepPreview);
            }
            // The circle ends one level below the lower of the two points; z-orders 5 and 3 give
            // 2.
            circle.setZOrder(ModelHelpers.getMinZOrder((ICanvasObject) getArgument(0, 0), (ICanvasObject) getArgument(1, 0)) - 1);
        }
        return circle;
    }
}
