/*
 * Builds a ray that bisects the angle at a vertex from three picked points, and shows a live
 * preview while the third point is chosen. Only the third step carries a StepPreview, so
 * buildPreview produces geometry only while that step is current. It makes a temporary free point
 * at the vertex and registers it as the step preview. It returns a ray glued to (temporary point,
 * vertex, first point). When the machine finishes, a point the user picked instead of the
 * temporary one replaces it as the ray's first parent, and the temporary point is removed.
 */
package rus.sketchpad.control.impl.objcontrollers;

import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IState;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.model.impl.geom.lines.ThreePointsBisectorLineGlue;

public class BisectorController extends PreviewStep {
    private final SmartPointTool firstPointStep = new SmartPointTool
            ("first-point", "controllers.bisector.firstPoint", "cursors.bisector.step1");

    /**
     * The second and third steps both apply notInArguments, which the first step does not.
     */
    private final SmartPointTool secondPointStep = new SmartPointTool
            ("second-point", "controllers.bisector.secondPoint", "cursors.bisector.step2", notInArguments );

    private final SmartPointTool thirdPointStep = new SmartPointTool
            ("third-point", "controllers.bisector.thirdPoint", "cursors.bisector.step3", new StepPreview(), notInArguments);

    public BisectorController() {
        super("bisector", "undo.create.bisector", true);
        setSteps(firstPointStep, secondPointStep, thirdPointStep);
        addTransition(firstPointStep, AbstractStep.COMPLETED_EVENT, secondPointStep);
        addTransition(secondPointStep, AbstractStep.COMPLETED_EVENT, thirdPointStep);
        addFinalTransition(thirdPointStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected ICanvasObject buildPreview(ICanvasObject object) {
        ISheet sheet = getSheet();
        IState state = getCurrentState();
        if (state == secondPointStep) {
            // While the second point is being chosen, only the target frame is fixed, and the
            // passed object is returned unchanged.
            fixTargetFrame();
        } else if (state == thirdPointStep) {
            // Point A is argument 0 and vertex B is argument 1; B is the vertex because it is
            // passed as the middle parent of the bisector glue.
            IPointObject pointA = (IPointObject)getArgument(0, 0);
            IPointObject pointB = (IPointObject)getArgument(1, 0);
            IPointObject pointC = SheetObjects.createEmptyPoint(sheet);
            // The temporary third point starts at vertex B's location and then follows the third
            // step's interaction.
            SheetObjects.glueToFreePosition(pointC, pointB.getVector());
            setCurrentStepPreview(pointC);

            ILineObject bisector = SheetObjects.createLine(sheet, LineVariant.RAY);
            // The parent order is (C, B, A), so index 0 is the temporary point; the finish branch
            // relies on this when it replaces parent 0.
            bisector.setGlue(new ThreePointsBisectorLineGlue(pointC, pointB, pointA, true));
            return bisector;
        }
        if(isFinished()) {
            IPointObject realPointC = (IPointObject)getCurrentStepPreview();
            IPointObject pointC     = (IPointObject)getArgument(2, 0);
            // The arguments match when the third step accepted the preview point itself; otherwise
            // an existing point was picked, so the ray is re-parented to it and the temporary
            // point is dropped.
            if(realPointC != pointC) {
                object.setParent(0, pointC);
                removeObject(realPointC);
            }
        }
        return object;
    }
}
