/*
 * Scales a plot along y by a picked value, using scale-y-plot cursor and title ids for both steps.
 */
package plot.transform;

import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFunction1DObject;

public class ScaleYPlot extends PlotTransformation {

    public ScaleYPlot() {
        super("scale-y-plot", "undo.create.scale-y-plot");

        choosePlotStep.setCursorId("cursors.scale-y-plot.step1");
        chooseParameterStep.setCursorId("cursors.scale-y-plot.step2");

        choosePlotStep.setTitleId("controllers.scale-y-plot.choosePlot");
        chooseParameterStep.setTitleId("controllers.scale-y-plot.chooseParameter");
    }

    @Override
    protected ScriptSource buildScript(IFunction1DObject function, ICanvasObject value) {
        // Multiplies the function's result instead of its argument: f1, p1 and x give "p1 * f1( x
        // ) ", trailing space included.
        return ScriptSource.ofExpression(
                value.getUid() + " * " + function.getUid() + "( " + function.getVariableName() + " ) ");
    }
}
