/*
 * Supplies one function component's variable names to BaseFunctionFormatter, which requests them
 * through getVariables.
 */
package rus.sketchpad.gui.dialogs.objects;

import java.util.List;

import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;

public class FunctionFormatter extends BaseFunctionFormatter {
    private final AbstractFunctionComponent func;

    public FunctionFormatter(AbstractFunctionComponent func) {
        this.func = func;
    }

    @Override
    protected List getVariables() {
        return this.func.getVariableNames();
    }
}
