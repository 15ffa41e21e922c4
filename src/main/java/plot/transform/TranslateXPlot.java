/*
 * Shifts a plot along x by a picked value, setting translate-x-plot cursor and title ids on both
 * steps.
 */
package plot.transform;

import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFunction1DObject;

public class TranslateXPlot extends PlotTransformation {

    public TranslateXPlot() {
        super("translate-x-plot", "undo.create.translate-x-plot");

        choosePlotStep.setCursorId("cursors.translate-x-plot.step1");
        chooseParameterStep.setCursorId("cursors.translate-x-plot.step2");
        
        choosePlotStep.setTitleId("controllers.translate-x-plot.choosePlot");
        chooseParameterStep.setTitleId("controllers.translate-x-plot.chooseParameter");
    }

    @Override
    protected ScriptSource buildScript(IFunction1DObject function, ICanvasObject value) {
        // Adds the value to the argument: f1, x and p1 give "f1( x + p1 )", so a positive value
        // moves the graph left.
        return ScriptSource.ofExpression(
                function.getUid() + "( " +
                function.getVariableName() + " + " +
                        value.getUid() + " )");
    }

}
