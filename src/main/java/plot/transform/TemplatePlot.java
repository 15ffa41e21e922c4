/*
 * Makes a one-step plot transform from a format string supplied at construction, together with its
 * own title and cursor ids.
 */
package plot.transform;

import locus.LocusObject;

import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.IFunction1DObject;

public class TemplatePlot extends FunctionPlotBase {

    private final String template;

    public TemplatePlot(String name, String undoDescription, String choosePlotTitleId, String cursorId, String template) {
        super(name, undoDescription);

        choosePlotStep.setTitleId(choosePlotTitleId);
        choosePlotStep.setCursorId(cursorId);

        this.template = template;
    }

    @Override
    protected ScriptSource buildScript(IFunction1DObject f, LocusObject locus) {
        // The function uid fills the first %s and the variable name the second, so "-%s( %s )"
        // gives "-f1( x )"; the locus is not used.
        return ScriptSource.ofExpression(
                String.format(template, f.getUid(), f.getVariableName()));
    }

}
