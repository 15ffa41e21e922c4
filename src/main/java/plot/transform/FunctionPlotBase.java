/*
 * Builds a new plot from one picked curve in a single step: the user picks a plot locus or a
 * one-variable function, and when the step completes, enterState reads the underlying function,
 * gets a script from the subclass through buildScript, and adds a new single-variable function
 * carrying that script to the source function's frame. When a plot locus was picked, a matching
 * locus for the new function is also added beside the original, with its settings copied by
 * PlotTransformation.createLocus.
 */
package plot.transform;

import locus.LocusObject;
import locus.PlotGlue;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.IFunction1DObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.decorative.components.functions.UnivariateScalarFunction;
import rus.sketchpad.view.styles.ComponentStyle;
import filter.Filter;

public abstract class FunctionPlotBase extends AbstractFsmController {

    /**
     * Accepts either a locus whose glue is a PlotGlue or any one-variable function object; the
     * title and cursor ids start empty, so each subclass sets its own.
     */
    protected final FilteredTool choosePlotStep = new FilteredTool(
            "choose-plot", "", "", new Filter() {
        public boolean evaluate(ICanvasObject value) {
            return (value instanceof LocusObject && value.getGlue() instanceof PlotGlue) || (value instanceof IFunction1DObject);
        }
    });

    public FunctionPlotBase(String name, String undoDescription) {
        super(name, undoDescription);

        setSteps(choosePlotStep);
        // The only step leads straight to the final state, so the first completed pick finishes
        // the tool and enterState then sees isFinished as true.
        addFinalTransition(choosePlotStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(Object condition) {
        if (isFinished()) {

            Object o = getArgument(0, 0);
            boolean useLocus = o instanceof LocusObject;
            IFunction1DObject f;
            LocusObject locus = null;
            // A locus passes the filter only with PlotGlue, so this cast holds; the function to
            // transform is the one the plot's glue draws.
            if (useLocus) {
                locus = (LocusObject)o;
                f = ((PlotGlue)locus.getGlue()).getFunction();
            } else {
                f = (IFunction1DObject)o;
            }
            ScriptSource script = buildScript(f, locus);

            ISheet sheet = getActiveSheet();
            UnivariateScalarFunction function = (UnivariateScalarFunction)SheetObjects.createScalarFunction(sheet, SheetObjects.SINGLE_VARIABLE);
            function.setVariableName(f.getVariableName());
            function.setSource(script);

            ComponentStyle newStyle = (ComponentStyle)f.getStyle().clone();
            function.setStyle(newStyle);

            IFrame frame = f.getOwner();
            addObject(function, frame);
            pushArgument(function);
            frame.getPositioner().position(getViewCanvas(), function);

            if (useLocus) {
                PlotGlue plotGlue = (PlotGlue)locus.getGlue();
                LocusObject copy = PlotTransformation.createLocus(getApplication(), sheet, function, plotGlue);
                addObject(copy, (IFrameObject)locus.getOwner());
                pushArgument(copy);
            }

        }
    }

    @Override
    protected String getTransactionName() {
        return ResourceHelper.formatMessage(undoDescription, getArgument(0, 0));
    }

    protected abstract ScriptSource buildScript(IFunction1DObject f, LocusObject locus);

}
