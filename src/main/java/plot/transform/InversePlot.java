/*
 * Creates the inverse of a picked plot, giving its single step the inverse-plot title and cursor
 * ids.
 */
package plot.transform;

import locus.LocusObject;

import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.IFunction1DObject;

public class InversePlot extends FunctionPlotBase {

    public InversePlot() {
        super("inverse-plot", "undo.create.inverse-plot");

        choosePlotStep.setTitleId("controllers.inverse-plot.choosePlot");
        choosePlotStep.setCursorId("cursors.inverse-plot.step1");
    }

    @Override
    protected ScriptSource buildScript(IFunction1DObject f, LocusObject locus) {
        // With a locus, the script names its uid, e.g. "inverse( f1; x; L1 )"; with a bare
        // function, the literals -1 and 1 take that place, giving "inverse( f1; x; -1; 1 )".
        if (locus != null) {
            return ScriptSource.ofExpression(
                    String.format("inverse( %s; %s; %s )", f.getUid(), f.getVariableName(), locus.getUid()));
        } else {
            return ScriptSource.ofExpression(
                    String.format("inverse( %s; %s; -1; 1 )", f.getUid(), f.getVariableName()));
        }
    }

}
