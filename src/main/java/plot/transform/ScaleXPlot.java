/*
 * Stretches a plot along x by a picked value, with scale-x-plot ids for both steps' cursors and
 * titles.
 */
package plot.transform;

import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFunction1DObject;

public class ScaleXPlot extends PlotTransformation {

    public ScaleXPlot() {
        super("scale-x-plot", "undo.create.scale-x-plot");

        choosePlotStep.setCursorId("cursors.scale-x-plot.step1");
        chooseParameterStep.setCursorId("cursors.scale-x-plot.step2");
        
        choosePlotStep.setTitleId("controllers.scale-x-plot.choosePlot");
        chooseParameterStep.setTitleId("controllers.scale-x-plot.chooseParameter");
    }

    @Override
    protected ScriptSource buildScript(IFunction1DObject function, ICanvasObject value) {
        // Multiplies the argument by the value, e.g. function uid f1, parameter p1 and variable x
        // give "f1( p1 * x )".
        return ScriptSource.ofExpression(
                function.getUid() + "( " +
                        value.getUid() + " * " + 
                function.getVariableName() + " )");
    }
}
