package rus.sketchpad.helpers.expressions;

import rus.sketchpad.helpers.scripting.ScriptSource;

/**
 * Interface for variable reference. A variable is referenced by source (object that contains variable) and variable name.
 */
public interface VariableRef {

    /**
     * The object that holds the variable named by getVariableName.
     */
    ScriptSource getSource();

    String getVariableName();

}
