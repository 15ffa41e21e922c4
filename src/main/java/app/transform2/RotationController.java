/*
 * Drives the interactive creation of a rotation as a state machine. After the sources are chosen,
 * the user picks a center and up to three more points. Pressing ENTER in the editor during any of
 * these steps pushes that step's Integer marker and jumps to editObjectStep. createTransform reads
 * the argument stack: a marker on top counts the points before it, and otherwise the last four
 * arguments are the points. With no extra points it takes a default rotation glue from the
 * construction defaults; otherwise it builds a four-point glue.
 */
package app.transform2;

import app.control.transform.AbstractTransformMode;

import javax.swing.KeyStroke;

import app.transform3.RotateGlue;
import app.transform3.RotationFourPointsGlue;
import app.transform3.TransformationComponent;
import app.transform3.TransformationFactory;

import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.FsmEvent;
import rus.sketchpad.control.impl.fsm.steps.BreakWrapperStep;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;

public class RotationController extends AbstractTransformMode {

    private static final FsmEvent editEvent = new FsmEvent("EDIT");
    /**
     * Marker values count the points picked before that step: 0 at the center step, up to 3 after
     * point2.
     */
    private static final Object centerMarker = new Integer(0);
    private static final Object point1Marker = new Integer(1);
    private static final Object point2Marker = new Integer(2);
    private static final Object point3Marker = new Integer(3);

    /**
     * Only the center step carries the inherited notInArguments filter.
     */
    private final KeyTriggeredStep centerStep = new KeyTriggeredStep(
        "select-center",
        "controllers.rotate.center",
        "cursors.rotation.center",
        notInArguments);

    private final KeyTriggeredStep point1Step;
    private final KeyTriggeredStep point2Step;
    private final KeyTriggeredStep point3Step;

    public RotationController () {

        super("rotation");

        centerStep.setStrokeTriggers(KeyStroke.getKeyStroke("ENTER"));
        centerStep.setTriggerEvent(editEvent);
        centerStep.setMarker(centerMarker);
        centerStep.setOnlyEditorInterraptable(true);

        point1Step = new KeyTriggeredStep(
            "select-point1",
            "controllers.rotate.point1",
            "cursors.rotation.point1");
        point1Step.setStrokeTriggers(KeyStroke.getKeyStroke("ENTER"));
        point1Step.setTriggerEvent(editEvent);
        point1Step.setMarker(point1Marker);
        point1Step.setOnlyEditorInterraptable(true);

        point2Step = new KeyTriggeredStep(
            "select-point2",
            "controllers.rotate.point2",
            "cursors.rotation.point2");
        point2Step.setStrokeTriggers(KeyStroke.getKeyStroke("ENTER"));
        point2Step.setTriggerEvent(editEvent);
        point2Step.setMarker(point2Marker);
        point2Step.setOnlyEditorInterraptable(true);

        point3Step = new KeyTriggeredStep(
            "select-point3",
            "controllers.rotate.point3",
            "cursors.rotation.point3");
        point3Step.setStrokeTriggers(KeyStroke.getKeyStroke("ENTER"));
        point3Step.setTriggerEvent(editEvent);
        point3Step.setMarker(point3Marker);
        point3Step.setOnlyEditorInterraptable(true);

        // Normal flow: acceptKeyStep loops until its break, then the center, point1, point2 and
        // point3 steps follow in turn, and completing point3 ends the mode. An EDIT from any point
        // step instead jumps to editObjectStep, and completing that step also ends the mode.
        setSteps(acceptKeyStep, centerStep, point1Step, point2Step, point3Step, editObjectStep);
        addTransition(acceptKeyStep, AbstractStep.COMPLETED_EVENT, acceptKeyStep);
        addTransition(acceptKeyStep, BreakWrapperStep.BREAK_EVENT, centerStep);
        addTransition(centerStep, AbstractStep.COMPLETED_EVENT, point1Step);
        addTransition(point1Step, AbstractStep.COMPLETED_EVENT, point2Step);
        addTransition(point2Step, AbstractStep.COMPLETED_EVENT, point3Step);
        addFinalTransition(point3Step, AbstractStep.COMPLETED_EVENT);

        addTransition(centerStep, editEvent, editObjectStep);
        addTransition(point1Step, editEvent, editObjectStep);
        addTransition(point2Step, editEvent, editObjectStep);
        addTransition(point3Step, editEvent, editObjectStep);
        addFinalTransition(editObjectStep, AbstractStep.COMPLETED_EVENT);

        chooseSourcesStep.setTitleId("controllers.rotate.choose-sources");
        chooseSourcesStep.setCursorId("cursors.rotation.sources");

    }

    @Override
    protected TransformationComponent createTransform() {
        TransformationComponent transform = SheetObjects.createTransformation(getActiveSheet());
        RotateGlue glue = null;

        IPointObject center = null, point1 = null, point2 = null, point3 = null;

        int argsDepth = getArgumentsDepth();

        int pointIndex = argsDepth-1;
        Object signature = getArgument(pointIndex, 0);


        // an Integer marker tells how many points were picked before the selection was ended by a key
        if (signature instanceof Integer){
            int props = ((Integer) signature).intValue();
            // Example: ENTER during point3Step pushes marker 3 after the center, point1 and
            // point2. With 8 arguments, index = 8-1-3 = 4, giving the center at 4, point1 at 5 and
            // point2 at 6, with point3 left null.
            int index = argsDepth-1-props;

            if (props>0)
                center = (IPointObject) getArgument(index, 0);
            if (props>1)
                point1 = (IPointObject) getArgument(index+1, 0);
            if (props>2)
                point2 = (IPointObject) getArgument(index+2, 0);
        } else {
            // Without a marker all four points were picked, and they are the last four arguments
            // in the order center, point1, point2, point3.
            center = (IPointObject) getArgument(argsDepth-4, 0);
            point1 = (IPointObject) getArgument(argsDepth-3, 0);
            point2 = (IPointObject) getArgument(argsDepth-2, 0);
            point3 = (IPointObject) getArgument(argsDepth-1, 0);
        }

        // Markers 0 and 1 leave all three points null and select a default rotation, centered on
        // the picked point if there is one. Otherwise the four-point glue receives point1, point3,
        // point2 and the center in that order, with unpicked points passed as null.
        if ( (point1 == null) &&
            (point2 == null) &&
            (point3 == null)){


            TransformationFactory.TransformationTemplate trTemplate = getApplication().getConstructionDefaults().getTransformationTemplate();

            if (center == null)
                glue = trTemplate.defaultRotateGlue();
            else
                glue = trTemplate.defaultRotateGlue(center);
        } else
            glue = new RotationFourPointsGlue(point1, point3, point2, center);

        transform.setGlue(glue);

        return transform;
    }

}
