/*
 * Drives the creation of a reflection: after the sources are chosen, the user selects one line
 * object, and that completes the mode. Once the state machine has finished, enterState creates the
 * copies and attaches labels. createTransform builds a transformation mirrored in the last
 * selected line, adds it to the sheet and places it in the view, while the rotation and dilation
 * controllers' createTransform only returns the component.
 */
package app.transform2;

import app.control.transform.AbstractTransformMode;

import app.transform3.ReflectionLineGlue;
import app.transform3.TransformationComponent;

import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.BreakWrapperStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.SheetObjects;

public class ReflectionController extends AbstractTransformMode {

    /**
     * A FilteredTool restricted to ILineObject, so only line objects can be chosen as the mirror.
     */
    private final FilteredTool selectLineStep = new FilteredTool("select-line",
                                                                "controllers.reflect.selectmirror",
                                                                "cursors.reflection.line",
                                                                ILineObject.class);

    public ReflectionController () {
        super("reflection");

        setSteps(acceptKeyStep, selectLineStep);

        addTransition(acceptKeyStep, AbstractStep.COMPLETED_EVENT, acceptKeyStep);
        addTransition(acceptKeyStep, BreakWrapperStep.BREAK_EVENT, selectLineStep);
        addFinalTransition(selectLineStep, AbstractStep.COMPLETED_EVENT);

        chooseSourcesStep.setTitleId("controllers.reflect.choose-sources");
        chooseSourcesStep.setCursorId("cursors.reflection.sources");

    }

    @Override
    protected void enterState(Object argument) {
        if (isFinished()){
            createCopies();
            stickLabels();
        }
    }

    @Override
    protected TransformationComponent createTransform() {
        TransformationComponent transform = SheetObjects.createTransformation(getActiveSheet());

        // The selected line is the top entry of the argument stack.
        ILineObject mirror = (ILineObject) getArgument(getArgumentsDepth() - 1, 0);

        transform.setGlue(new ReflectionLineGlue(mirror));

        addObject(transform);

        getTargetFrame().getPositioner().place(getViewCanvas(), transform);

        return transform;
    }

}
