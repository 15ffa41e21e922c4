/*
 * Shifts a plot along y by a picked value, setting translate-y-plot cursor and title ids on both
 * steps.
 */
package plot.transform;

import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFunction1DObject;

public class TranslateYPlot extends PlotTransformation {

    public TranslateYPlot() {
        super("translate-y-plot", "undo.create.translate-y-plot");

        choosePlotStep.setCursorId("cursors.translate-y-plot.step1");
        chooseParameterStep.setCursorId("cursors.translate-y-plot.step2");
        
        choosePlotStep.setTitleId("controllers.translate-y-plot.choosePlot");
        chooseParameterStep.setTitleId("controllers.translate-y-plot.chooseParameter");
    }

    @Override
    protected ScriptSource buildScript(IFunction1DObject function, ICanvasObject value) {
        // Adds the value to the function's result: f1, x and p1 give "f1( x ) + p1", which raises
        // the graph by p1.
        return ScriptSource.ofExpression(
                function.getUid() + "( " +
                        function.getVariableName() + " ) + " +
                        value.getUid());
    }

}
