/*
 * Builds a circle through three picked points, with a live preview once the third pick begins. The
 * three point steps are chained, and completing the third ends the machine. The target frame is
 * fixed at the second step. At the third step a temporary point starts on the second point, and
 * all three are glued into a previewed circle. When finished, the temporary point is replaced by
 * the real pick and the circle is placed below all three points.
 */
package rus.sketchpad.control.impl.objcontrollers;

import rus.sketchpad.control.impl.sandbox.AbstractFSMStep;
import rus.sketchpad.control.impl.sandbox.BasePreviewableController;
import rus.sketchpad.control.impl.fsm.IState;
import rus.sketchpad.control.impl.sandbox.steps.SmartPointStep;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.Geom;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import circle.ThreePointCircleGlue;

public class Circle3PointController extends BasePreviewableController
{
    public static final String TYPE_ID = "circle-three-points";

    private final SmartPointStep firstPointStep = new SmartPointStep(
        "first-point",
        "controllers.circle3point.firstPoint",
        "cursors.circle3point.step1"
    );
    private final SmartPointStep secondPointStep = new SmartPointStep(
        "second-point",
        "controllers.circle3point.secondPoint",
        "cursors.circle3point.step2",
        ONLY_UNIQUE
    );
    private final SmartPointStep thirdPointStep = new SmartPointStep(
        "third-point",
        "controllers.circle3point.thirdPoint",
        "cursors.circle3point.step3",
        new PreviewAccessor(this),
        ONLY_UNIQUE
    );

    public Circle3PointController()
    {
        super(TYPE_ID, "undo.create.circle");

        setupSteps(firstPointStep, secondPointStep, thirdPointStep);

        // assignments
        addTransition(firstPointStep, AbstractFSMStep.COMPLETED, secondPointStep);
        addTransition(secondPointStep, AbstractFSMStep.COMPLETED, thirdPointStep);
        addFinalTransition(thirdPointStep, AbstractFSMStep.COMPLETED);
    }

    protected ICircleObject updatePreview(final ICircleObject preview)
    {
        final ISheet sheet = getSheet();
        final IState state = getCurrentState();
        if(state == secondPointStep)
        {
            // The second step only fixes the target frame; the given preview falls through to the
            // finish check and is returned unchanged.
            fixTargetFrame();
        } else if(state == thirdPointStep)
        {
            // The third point starts as a temporary point at the second point's position and is
            // registered as this step's preview, so it can be replaced later.
            IPointObject p1 = (IPointObject) getArgument(0, 0);
            IPointObject p2 = (IPointObject) getArgument(1, 0);
            IPointObject p3 = Geom.createPoint(sheet);
            Geom.attachPoint(p3, p2.getVector());
            setCurrentStepPreview(p3);
            ICircleObject circle = Geom.createCircle(sheet);
            circle.setGlue(new ThreePointCircleGlue(p1, p2, p3));
            circle.setZOrder(p1.getZOrder() - 1);
            return circle;
        }
        if(isFinished())
        {
            IPointObject stepPreview = (IPointObject) getCurrentStepPreview();
            IPointObject realPoint = (IPointObject) getArgument(2, 0);
            // If the user's third pick differs from the temporary point, the circle is rewired to
            // the real point and the temporary one is deleted.
            if(stepPreview != realPoint)
            {
                preview.substitute(stepPreview, realPoint);
                removeObject(stepPreview);
            }
            // The circle ends one level below the lowest of the three points; z-orders 4, 7 and 2
            // give 1.
            preview.setZOrder(ModelHelpers.getMinZOrder((ICanvasObject) getArgument(0, 0), (ICanvasObject) getArgument(1, 0), (ICanvasObject) getArgument(2, 0)) - 1);
        }
        return preview;
    }

    /**
     * Base-class entry point that casts the preview to a circle and delegates to the typed
     * overload.
     */
    protected ICanvasObject updatePreview(final ICanvasObject preview)
    {
        return updatePreview((ICircleObject) preview);
    }
}
