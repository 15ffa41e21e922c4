/*
 * Builds rays that split an angle into equal sectors. The angle comes either from an existing
 * angle object or from three points. handleAction first asks for the sector count, then runs the
 * state machine along one of two paths: a single angle step that finishes at once, or three point
 * steps. Entering the third point step creates a floating preview point and rays glued to it, so
 * the rays follow the cursor. On finish the rays are re-attached to the chosen point, or built
 * from the angle's parents, and pushed as results; enterState and reset share the preview and
 * createdLines fields.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import filter.Filter;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.FsmEvent;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.IPreviewProvider;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.control.impl.fsm.steps.StepGroup;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.SpinnerDialog;
import rus.sketchpad.model.IAngleObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.model.impl.geom.lines.ThreePointsNBisectorLineGlue;

/** Controller that divides an angle into equal parts with rays. Asks the user for the number of parts. */
public class AngleBisectorController extends AbstractFsmController {

    /**
     * Events that the step group raises to tell which alternative completed; the constructor maps
     * them to the next transition.
     */
    private static final FsmEvent angleChosenState = new FsmEvent("ANGLE_CHOOSEN");
    private static final FsmEvent pointChosenState = new FsmEvent("POINT_CHOOSEN");

    private final IInteractiveStep selectOrCreatePointStep = new SmartPointTool("select-or-create-point", null, null);
    private final IInteractiveStep selectAngleStep =
            new FilteredTool("select-angle", null, null, IAngleObject.class);
    /**
     * The first step offers two alternatives, picking an angle or picking or creating a point, and
     * the one that completes decides the path.
     */
    private final StepGroup pointOrAngleStep = new StepGroup("point-or-angle", "controllers.nbisector.firstPoint", "cursors.nbisector.step1",
            selectAngleStep, selectOrCreatePointStep);
    private final IInteractiveStep secondPointStep = new SmartPointTool(
            "second-point", "controllers.nbisector.secondPoint", "cursors.nbisector.step2", notInArguments);
    /**
     * The preview provider lets this step show the floating point made in enterState. The filter
     * rejects objects already used as arguments and the rays of this construction, so the third
     * point can't be one of the rays being built.
     */
    private final IInteractiveStep thirdPointStep = new SmartPointTool(
            "second-point", "controllers.nbisector.thirdPoint", "cursors.nbisector.step3", new IPreviewProvider() {
        public ICanvasObject getPreview() {
            return AngleBisectorController.this.preview;
        }
    }, new Filter() {
        public boolean evaluate(ICanvasObject object) {
            return notInArguments.evaluate(object) && (createdLines == null || !createdLines.contains(object));
        }
    });

    /** Preview object. */
    private transient IPointObject preview;

    /**
     * Rays created for the current construction.
     */
    private transient List createdLines = new ArrayList();

    /**
     * Number of equal parts, replaced by the dialog value in handleAction before the machine runs.
     */
    private int sectorCount = 7;

    public AngleBisectorController() {
        super("nbisector", "undo.create.nbisector");
        setSteps(pointOrAngleStep, secondPointStep, thirdPointStep);
        // Completion of the angle tool maps to angleChosenState, which ends the machine;
        // completion of the point tool maps to pointChosenState, which leads on to the second and
        // third point steps.
        pointOrAngleStep.addTransition(selectOrCreatePointStep, AbstractStep.COMPLETED_EVENT, pointChosenState);
        pointOrAngleStep.addTransition(selectAngleStep, AbstractStep.COMPLETED_EVENT, angleChosenState);
        addFinalTransition(pointOrAngleStep, angleChosenState);
        addTransition(pointOrAngleStep, pointChosenState, secondPointStep);
        addTransition(secondPointStep, AbstractStep.COMPLETED_EVENT, thirdPointStep);
        addFinalTransition(thirdPointStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(Object state) {
        if (state == secondPointStep) {
            // Change drawing target before the next point is asked.
            fixTargetFrame();
        }
        // The rays are made before the third point is known, glued to the preview point. i runs
        // from 1 to sectorCount - 1, so 7 sectors give six rays with indices 1 to 6.
        if (state == thirdPointStep) {
            ISheet sheet = getActiveSheet();
            IPointObject basePoint = (IPointObject) getArgument(0, 0);
            IPointObject rayPoint = (IPointObject) getArgument(1, 0);
            preview = SheetObjects.createEmptyPoint(sheet);
            addObject(preview);
            // Create the rays now, with the preview point as the third point.
            for (int i = 1; i < sectorCount; i++) {
                ILineObject createdRay = SheetObjects.createLine(sheet, LineVariant.RAY);
                createdRay.setGlue(new ThreePointsNBisectorLineGlue(basePoint, rayPoint, preview,
                                                                    true, sectorCount, i));
                addObject(createdRay);
                createdLines.add(createdRay);
            }
        }
        // Both paths end here: the angle path has one argument level, the point path three.
        if (isFinished()) {
            ISheet sheet = getActiveSheet();
            IPointObject basePoint;
            IPointObject rayPoint;
            IPointObject lastPoint;
            // For an angle, the first three parents of its glue serve as the three points.
            // createdLines is still empty on this path because the third step never ran, so the
            // loop below builds the rays.
            if (getArgument(0, 0) instanceof IAngleObject) {
                List parents = ((IAngleObject) getArgument(0, 0)).getGlue().getParents();
                basePoint = (IPointObject) parents.get(0);
                rayPoint = (IPointObject) parents.get(1);
                lastPoint = (IPointObject) parents.get(2);
            } else {
                basePoint = (IPointObject) getArgument(0, 0);
                rayPoint = (IPointObject) getArgument(1, 0);
                lastPoint = (IPointObject) getArgument(2, 0);
            }
            if (createdLines.isEmpty()) {
                for (int i = 1; i < sectorCount; i++) {
                    ILineObject line = SheetObjects.createLine(sheet, LineVariant.RAY);
                    line.setGlue(new ThreePointsNBisectorLineGlue(basePoint, rayPoint, lastPoint,
                                                                  true, sectorCount, i));
                    addObject(line);
                    createdLines.add(line);
                }
            } else {
                // If the chosen third point is not the preview, parent index 2 of each ray moves
                // to it and the preview is removed; otherwise the preview stays as the third
                // point.
                if (lastPoint != preview) {
                    // Another point was chosen: attach the rays to it and drop the preview point.
                    for (Iterator it = createdLines.iterator(); it.hasNext();) {
                        ILineObject line = (ILineObject) it.next();
                        line.setParent(2, lastPoint);
                    }
                    removeObject(preview);
                }
            }
            // Push the rays as the results.
            for (Iterator it = createdLines.iterator(); it.hasNext();) {
                ILineObject line = (ILineObject) it.next();
                pushArgument(line);
            }
        }
    }

    @Override
    protected void reset() {
        // Per-construction state is cleared before the base reset, so a new run starts with no
        // preview and no leftover rays. clear() keeps the same list that the third step's filter
        // reads.
        preview = null;
        createdLines.clear();
        super.reset();
    }

    @Override
    protected String getTransactionName() {
        // Depth 3 means the point path, so the undo text names all three points; otherwise it
        // names the chosen angle.
        if (getArgumentsDepth() == 3) {
            return ResourceHelper.formatMessage(
                    undoDescription, getArgument(0, 0), getArgument(1, 0), getArgument(2, 0));
        } else {
            return ResourceHelper.formatMessage(undoDescription, getArgument(0, 0));
        }
    }

    @Override
    public void handleAction(ActionControllerEvent e) {
        getActionDispatcher();
        // The count is asked each time the action fires. Only on OK is it stored and the base
        // action run; any other close cancels the controller.
        SpinnerDialog dialog = new SpinnerDialog(UiUtils.getRootFrame(), ResourceHelper.getString("controllers.nbisector.enter_n_title"),
                ResourceHelper.getString("controllers.nbisector.enter_n"), 2, 99, 2, 1);
        dialog.setVisible(true);
        if (dialog.wasOkPressed()) {
            // The dialog's return value is an Integer, unboxed here.
            sectorCount = ((Integer) dialog.getReturnValue()).intValue();
            super.handleAction(e);
        } else {
            cancel();
        }
    }
}
