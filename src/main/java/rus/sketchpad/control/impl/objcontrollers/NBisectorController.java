/*
 * Builds a fan of ray objects from a vertex-defining triple of points, where the user either picks
 * an existing angle or clicks three points in turn. The constructor wires a state machine. Its
 * first step group accepts an angle, which finishes the machine at once, or a point, which leads
 * to the second-point and third-point steps. When the machine finishes, afterStateChanged gets the
 * three points and pushes bisectorCount minus one rays glued to them. Before the machine runs,
 * execute asks for the count in a dialog unless the controller is pinned.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.util.List;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.sandbox.AbstractFSMStep;
import rus.sketchpad.control.impl.sandbox.BaseFSMController;
import rus.sketchpad.control.impl.fsm.FsmEvent;
import rus.sketchpad.control.impl.sandbox.IFSMStep;
import rus.sketchpad.control.impl.fsm.steps.StepGroup;
import rus.sketchpad.control.impl.sandbox.steps.SelectObjectStep;
import rus.sketchpad.control.impl.sandbox.steps.SmartPointStep;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.gui.dialogs.OptionWSpinnerCheckboxDialog;
import rus.sketchpad.model.Geom;
import rus.sketchpad.model.IAngleObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.model.impl.geom.lines.ThreePointsNBisectorGlue;

public class NBisectorController extends BaseFSMController {
    public static final String ENTER_N = "controllers.nbisector.enter_n";
    public static final String ENTER_N_TITLE = "controllers.nbisector.enter_n_title";

    private static final FsmEvent ANGLE_CHOOSEN_EVENT = new FsmEvent("ANGLE_CHOOSEN");
    private static final FsmEvent POINT_CHOOSEN_EVENT = new FsmEvent("POINT_CHOOSEN");

    private final IFSMStep selectOrCreatePointStep = new SmartPointStep("select-or-create-point", null, null);
    private final IFSMStep selectAngleStep = new SelectObjectStep("select-angle", null, null, IAngleObject.class);


    private final StepGroup pointOrAngleStep = new StepGroup("point-or-angle",
            "controllers.nbisector.firstPoint", "cursors.nbisector.step1",
            selectAngleStep, selectOrCreatePointStep
    );

    private final IFSMStep secondPointStep = new SmartPointStep("second-point",
            "controllers.nbisector.secondPoint", "cursors.nbisector.step2", ONLY_UNIQUE);
    private final IFSMStep thirdPointStep = new SmartPointStep("second-point",
            "controllers.nbisector.thirdPoint", "cursors.nbisector.step3", ONLY_UNIQUE);

    /**
     * Total count passed to each glue; it stays 7 until a dialog sets it, and the loop below makes
     * one ray fewer than this value.
     */
    private int bisectorCount = 7;

    public NBisectorController() {
        super("nbisector", "undo.create.nbisector");

        // the first step accepts either an angle or a point
        setupSteps(pointOrAngleStep, secondPointStep, thirdPointStep);
        // The group completes with a different event depending on which of its two sub-steps
        // completed, so later transitions can branch on the choice.
        pointOrAngleStep.addTransition(selectOrCreatePointStep, AbstractFSMStep.COMPLETED, POINT_CHOOSEN_EVENT);
        pointOrAngleStep.addTransition(selectAngleStep, AbstractFSMStep.COMPLETED, ANGLE_CHOOSEN_EVENT);

        // An angle already carries its three points, so choosing one ends the construction without
        // the point steps.
        addFinalTransition(pointOrAngleStep, ANGLE_CHOOSEN_EVENT);
        addTransition(pointOrAngleStep, POINT_CHOOSEN_EVENT, secondPointStep);
        addTransition(secondPointStep, AbstractFSMStep.COMPLETED, thirdPointStep);
        addFinalTransition(thirdPointStep, AbstractFSMStep.COMPLETED);
    }


    protected void afterStateChanged(Object state) {
        if (isFinished()) {
            IPointObject p1;
            IPointObject p2;
            IPointObject p3;
            // Angle path: the first three parents of the angle's glue are taken, in that order, as
            // the same three points the click path would supply.
            if (getArgument(0, 0) instanceof IAngleObject) {
                List parents = ((IAngleObject)getArgument(0, 0)).getGlue().getParents();
                p1 = (IPointObject) parents.get(0);
                p2 = (IPointObject) parents.get(1);
                p3 = (IPointObject) parents.get(2);
            } else {
                p1 = (IPointObject)getArgument(0, 0);
                p2 = (IPointObject)getArgument(1, 0);
                p3 = (IPointObject)getArgument(2, 0);
            }
            ISheet sheet = getActiveSheet();
            // Index runs from 1 to bisectorCount-1, so with n = 3 the loop makes two rays, with
            // glue indices 1 and 2.
            for (int i = 1; i < bisectorCount; i++) {
                ILineObject bisector = Geom.createLine(sheet, LineVariant.RAY);
                bisector.setGlue(new ThreePointsNBisectorGlue(p1, p2, p3, false, bisectorCount, i));
                // Each ray gets a z-order one below the lowest of the three points' z-orders.
                bisector.setZOrder(ModelHelpers.getMinZOrder(p1, p3, p2) - 1);
                // Each new ray is pushed as a further argument of this construction.
                pushArgument(bisector);
            }
        }
    }

    protected String getConstructionDescription() {

        String res;
        // Exactly three argument levels yields three labels; any other depth formats only the
        // first argument's label.
        if (getArgumentsDepth() == 3)
            res = SketchpadResources.formatMessage(undoMessageId,
                    ((ILabelable)getArgument(0, 0)).getLabel(),
                    ((ILabelable)getArgument(1, 0)).getLabel(),
                    ((ILabelable)getArgument(2, 0)).getLabel()
            );
        else
            res = SketchpadResources.formatMessage(undoMessageId, ((ILabelable)getArgument(0, 0)).getLabel());
        return res;
    }

    public void execute(ActionControllerEvent e) {
        // A pinned controller skips the dialog and reuses the bisectorCount from an earlier run.
        if (! getActionDispatcher().isActiveControllerPinned()) {
            OptionWSpinnerCheckboxDialog dialog = new OptionWSpinnerCheckboxDialog(
                    SketchpadResources.getString(ENTER_N_TITLE),
                    SketchpadResources.getString(ENTER_N),
                    2, 99, 2, 1);
            dialog.setVisible(true);
            Integer n = dialog.getValidatedValue();
            boolean pinned = dialog.isCheckboxSelected();

            // A null value from the dialog unpins the controller, cancels the operation and
            // returns before the state machine starts.
            if (n == null) {
                getActionDispatcher().pinActiveController(false);
                operationCancelled();
                return;
            } else {
                // The checkbox decides pinning, so a checked box makes later executions keep this
                // count without asking again.
                bisectorCount = n.intValue();
                getActionDispatcher().pinActiveController(pinned);
            }
        }
        super.execute(e);
    }


}
