/*
 * Builds an area object from a picked arc or circle in a one-step pick flow. The constructor
 * chooses the pick tool and its filter from the mode. Once that single step completes, enterState
 * reads the picked object and creates an area on the active sheet. It fills the area with a
 * circle-interior glue, or with an arc glue whose flag comes from the mode or, when the mode fixes
 * neither, from a dialog built with SwingEngine. getTransactionName names the undo entry after the
 * same picked object.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.UiUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.swixml.SwingEngine;
import org.swixml.XDialog;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.geom.cag.ArcGlue;
import rus.sketchpad.model.impl.geom.cag.AreaGlue;
import rus.sketchpad.model.impl.geom.cag.CircleInteriorGlue;

public class ArcCircleAreaController extends AbstractFsmController {


    private static final Log log = LogFactory.getLog(ArcCircleAreaController.class);

    private final FilteredTool chooseStep;
    /**
     * Selects the area kind: 1 and 2 give arc glues with flag true and false, and 3 gives a circle
     * interior. Any other value, including the -1 kept by the one-argument constructor, leaves the
     * choice to the dialog unless a circle is picked.
     */
    private int mode = -1;


    /**
     * Dialog form whose two actions record the user's choice in res and hide it. If the dialog is
     * hidden any other way, res stays -1, which enterState treats as a cancel.
     */
    public static class SimpleDialog extends XDialog {

        public int res = -1;

        public final Action sectorAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                res =1;
                setVisible(false);
            }
        };

        public final Action segmentAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                res =2;
                setVisible(false);
            }
        };

        public SimpleDialog() {

        }



    }

    /**
     * Any mode outside 1..3 falls to the default pick step, which filters on IArcObject and defers
     * the sector or segment choice to the dialog.
     */
    public ArcCircleAreaController(String name, int mode, String undoDescription) {
        super(name, undoDescription);
        this.mode =mode;
        switch (mode) {
            case 1:
                chooseStep =new FilteredTool("choose-arc",
                        "controllers.arc-circle-area.chooseSector",
                        "cursors.sector-area.step1", IArcObject.class);
            break;
            case 2:
                chooseStep =new FilteredTool("choose-arc",
                        "controllers.arc-circle-area.chooseSegment",
                        "cursors.segment-area.step1", IArcObject.class);
            break;
            case 3:
                chooseStep =new FilteredTool("choose-circle",
                        "controllers.arc-circle-area.chooseCircle",
                        "cursors.circle-area.step1", ICircleObject.class);
            break;
            default:
                chooseStep =new FilteredTool("choose-arc-circle",
                        "controllers.arc-circle-area.choose",
                        "cursors.circle-area.step1", IArcObject.class);

        }
        // One step whose completion ends the construction, so enterState sees isFinished right
        // after the single pick.
        setSteps(chooseStep);
        addFinalTransition(chooseStep, AbstractStep.COMPLETED_EVENT);
    }


    /**
     * Leaves mode at -1, so a picked non-circle arc always goes through the dialog.
     */
    public ArcCircleAreaController(String undoDescription) {
        super("arc-circle-area", undoDescription);
        chooseStep =new FilteredTool("choose-arc-circle",
                        "controllers.arc-circle-area.chooseCircle",
                        "cursors.circle-area.step1", IArcObject.class);
        setSteps(chooseStep);
        addFinalTransition(chooseStep, AbstractStep.COMPLETED_EVENT);

    }



    @Override
    protected void enterState(Object taskOnQueue)
    {
        // Acts only after the pick step completes; the picked object is argument 0 of step 0.
        if (isFinished()) {
            final IArcObject curve = (IArcObject) getArgument(0, 0);
            final AreaGlue areaGlue = SheetObjects.createArea(getActiveSheet());
            // A picked circle takes the interior glue whatever the mode; mode 3 casts straight to
            // a circle because its tool filters on ICircleObject.
            if ((curve instanceof ICircleObject) || (mode ==3)) {
                final ICircleObject circle = (ICircleObject) curve;
                areaGlue.setGlue(new CircleInteriorGlue(circle));
            } else {
                if (mode == 1) {
                    areaGlue.setGlue(new ArcGlue(curve, true));
                }else if (mode ==2) {
                     areaGlue.setGlue(new ArcGlue(curve, false));
                } else {
                    // Example: with mode -1 the user presses the sector action, res is 1, and the
                    // arc glue gets true just as in mode 1. Dismissing the dialog gives -1, and
                    // the whole construction is reset without pushing an argument.
                    int res = selectSectorOrSegment();
                    if (res ==-1) {
                        reset();
                        return;
                    }
                    areaGlue.setGlue(new ArcGlue(curve, res ==1));
                }
            }
        // The area becomes the construction's pushed argument only on the paths that were not
        // cancelled.
        pushArgument(areaGlue);
        }
    }




    @Override
    protected String getTransactionName()
    {
        // The undo text is the description pattern filled with the picked object.
        return ResourceHelper.formatMessage(undoDescription, getArgument(0, 0));
    }


    private int selectSectorOrSegment() {
        try {
            // The root frame is registered with SwingEngine before the dialog form is created and
            // filled from its XML description.
            SwingEngine.setAppFrame(UiUtils.getRootFrame());
            SimpleDialog dialogForm = new SimpleDialog();
            SwingEngine dialogCreator = new SwingEngine(dialogForm);
            dialogCreator.insert("rus/sketchpad/control/impl/objcontrollers/ChooseSectorSegmentDialog.xml", dialogForm);
            dialogForm.pack();
            dialogForm.show();
            // res is read as soon as show() returns.
            return dialogForm.res;
        } catch (Exception ex) {
            // Any failure while loading or showing the dialog is logged and reported as -1, which
            // the caller handles like a cancel.
            log.error(ex);
        }
        return -1;
    }


}
