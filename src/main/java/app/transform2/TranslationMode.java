/*
 * Builds the interactive translation mode as a step machine and turns the chosen arguments into a
 * translation transform. The constructor wires a key-accepting step to two point selectors, and
 * either selector can branch off to an object editor. createTransform then reads the gathered
 * arguments. It uses a two-point glue when a point was picked and the template's fixed translation
 * otherwise.
 */
package app.transform2;

import app.control.transform.AbstractTransformMode;
import app.transform3.TranslateGlue;
import app.transform3.TranslationTwoPointsGlue;
import app.transform3.TransformationComponent;

import javax.swing.KeyStroke;

import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.FsmEvent;
import rus.sketchpad.control.impl.fsm.steps.BreakWrapperStep;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;

public class TranslationMode extends AbstractTransformMode {
    /**
     * Given to both selectors as their trigger event; the EDIT transitions below route it from
     * either selector to editObjectStep.
     */
    private static final FsmEvent EDIT_EVENT = new FsmEvent("EDIT");
    /**
     * createTransform uses the marker value as the number of arguments to step back from the
     * marker to find the first point: 0 for the first selector, 1 for the second.
     */
    private static final Object POINT1_MARKER = new Integer(0);
    private static final Object POINT2_MARKER = new Integer(1);

    private final KeyTriggeredStep firstPointSelector;
    private final KeyTriggeredStep secondPointSelector;

    public TranslationMode() {
        super("translation");

        firstPointSelector = new KeyTriggeredStep("select-point1", "controllers.translate.point1", "cursors.translation.point1", notInArguments);
        firstPointSelector.setStrokeTriggers(KeyStroke.getKeyStroke("ENTER"));
        firstPointSelector.setTriggerEvent(EDIT_EVENT);
        firstPointSelector.setMarker(POINT1_MARKER);
        firstPointSelector.setOnlyEditorInterraptable(true);

        secondPointSelector = new KeyTriggeredStep("select-point2", "controllers.translate.point2", "cursors.translation.point2", notInArguments);
        secondPointSelector.setStrokeTriggers(KeyStroke.getKeyStroke("ENTER"));
        secondPointSelector.setTriggerEvent(EDIT_EVENT);
        secondPointSelector.setMarker(POINT2_MARKER);
        secondPointSelector.setOnlyEditorInterraptable(true);

        // acceptKeyStep loops on its own completion and moves to the first selector only on a
        // break event. The two selectors then complete in sequence to finish the mode.
        setSteps(acceptKeyStep, firstPointSelector, secondPointSelector, editObjectStep);
        addTransition(acceptKeyStep, AbstractStep.COMPLETED_EVENT, acceptKeyStep);

        addTransition(acceptKeyStep, BreakWrapperStep.BREAK_EVENT, firstPointSelector);
        addTransition(firstPointSelector, AbstractStep.COMPLETED_EVENT, secondPointSelector);
        addFinalTransition(secondPointSelector, AbstractStep.COMPLETED_EVENT);

        // Either selector can leave for the editor on EDIT, and the mode ends once the editor
        // completes, so the edit path skips any remaining point selection.
        addTransition(firstPointSelector, EDIT_EVENT, editObjectStep);
        addTransition(secondPointSelector, EDIT_EVENT, editObjectStep);
        addFinalTransition(editObjectStep, AbstractStep.COMPLETED_EVENT);

        chooseSourcesStep.setTitleId("controllers.translate.choose-sources");
        chooseSourcesStep.setCursorId("cursors.translation.sources");
    }

    @Override
    protected TransformationComponent createTransform() {
        TransformationComponent result = SheetObjects.createTransformation(getActiveSheet());
        int depth = getArgumentsDepth();
        // The last argument is either a selector's marker or, when both points were chosen, the
        // second point.
        Object marker = getArgument(depth - 1, 0);
        IPointObject p1 = null;
        IPointObject p2 = null;

        // Trace: with marker 1 at depth d, j = d - 2, so p1 is the point chosen just before the
        // marker and p2 stays null. With marker 0, both stay null.
        if (marker instanceof Integer) {
            int k = (Integer) marker;
            int j = depth - 1 - k;
            if (k > 0) {
                p1 = (IPointObject) getArgument(j, 0);
            }
        } else {
            // Without a marker, the last two arguments are the two selected points in selection
            // order.
            p1 = (IPointObject) getArgument(depth - 2, 0);
            p2 = (IPointObject) getArgument(depth - 1, 0);
        }

        TranslateGlue glue;
        // No point chosen: fall back to the fixed translation built from the construction
        // defaults' template.
        if (p1 == null && p2 == null) {
            glue = getApplication().getConstructionDefaults().getTransformationTemplate().defaultTranslateGlue();
        } else {
            glue = new TranslationTwoPointsGlue(p1, p2);
        }
        result.setGlue(glue);

        return result;
    }
}
