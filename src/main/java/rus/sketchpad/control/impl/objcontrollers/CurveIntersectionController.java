/*
 * Creates a point lying on the intersection of two selected parametric curves. Two selection steps
 * accept only IParametricCurveObject instances. When the second completes, the controller attaches
 * a new point to both curves and pushes it as an argument.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.util.List;

import rus.sketchpad.control.impl.sandbox.AbstractFSMStep;
import rus.sketchpad.control.impl.sandbox.BaseFSMController;
import rus.sketchpad.control.impl.sandbox.IFSMStep;
import rus.sketchpad.control.impl.sandbox.steps.SelectObjectStep;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.Geom;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;

public class CurveIntersectionController extends BaseFSMController
{
    private final IFSMStep curve1Step = new SelectObjectStep("select-first-curve", "controllers.curveintersection.Curve1",
        "cursors.point", IParametricCurveObject.class);

    private final IFSMStep curve2Step = new SelectObjectStep("select-first-curve", "controllers.curveintersection.Curve2",
        "cursors.point", IParametricCurveObject.class);

    /**
     * Completing the first curve step moves to the second, and completing the second ends the
     * machine.
     */
    public CurveIntersectionController() {
        super("intersection-point", "undo.create.point");
        setupSteps(curve1Step, curve2Step);
        addTransition(curve1Step, AbstractFSMStep.COMPLETED, curve2Step);
        addFinalTransition(curve2Step, AbstractFSMStep.COMPLETED);

    }

    protected void afterStateChanged(Object step) {
        if (isFinished()){
            final IParametricCurveObject curve1 = (IParametricCurveObject) getArgument(0, 0);
            final IParametricCurveObject curve2 = (IParametricCurveObject) getArgument(1, 0);

            IPointObject point = Geom.createPoint(getActiveSheet());
            // Geom.attachPoint binds the new point to both curves, with Vector2D.ZERO passed as
            // its last argument.
            Geom.attachPoint(point, curve1, curve2, Vector2D.ZERO);

            pushArgument(point);
        }
    }

    protected String getConstructionDescription() {
        // The last entry of the arguments at index 1 becomes the single parameter of the undo
        // message.
        final List firstArgs = getArguments(1);
        return SketchpadResources.formatMessage(undoMessageId, firstArgs.get(firstArgs.size() - 1));
    }
}
