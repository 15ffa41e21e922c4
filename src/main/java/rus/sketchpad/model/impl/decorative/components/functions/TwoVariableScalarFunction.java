/*
 * Evaluates a user script as a function of two real arguments, keeping the two argument names in a
 * two-element array. Evaluation binds the two values to those names in the shared scripting
 * context and then runs the script, so calls from different threads or nested evaluations share
 * the same variables. Renaming an argument marks dependencies dirty and requests a reparse,
 * because which identifiers count as arguments (see isArgumentName) changes. The names are stored
 * under indexed child nodes that the reading constructor and save use with the same keys.
 */
package rus.sketchpad.model.impl.decorative.components.functions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.expressions.EvaluableFunction;
import rus.sketchpad.helpers.scripting.ScriptException;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.UpdateType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.ComponentStyle;

/**
 * Represents functions [ R^2 -> R ]
 */
@TypeDescription(
        description = "/rus/sketchpad/model/impl/decorative/components/functions/FunctionObject2.xml"
)
public class TwoVariableScalarFunction extends AbstractFunctionComponent implements EvaluableFunction {

    private final static Log log = LogFactory.getLog(TwoVariableScalarFunction.class);

    /**
     * Index 0 is the first argument and index 1 the second; every accessor, binder and serializer
     * relies on exactly this two-slot layout.
     */
    private String[] variableNames = new String[]{"x", "y"};

    public TwoVariableScalarFunction(ScalarFunctionFactory factory, ScriptingContext scriptingContext, ScriptSource source, String functionName, Vector2D labelOffset, ComponentStyle baseStyle, CanvasView canvasView) {
        super("scalar-function-2", "ScalarFunction2", factory, scriptingContext, source, functionName, labelOffset, baseStyle, canvasView);
    }

    public TwoVariableScalarFunction(ScalarFunctionFactory factory, StorageReadNode node) throws StorageException {
	    super("scalar-function-2", "ScalarFunction2", factory, node);

        // Missing children fall back to the defaults "x" and "y", so older documents without these
        // nodes still load.
        variableNames[0] = node.getChild("independent-variable-0").getString("x");
        variableNames[1] = node.getChild("independent-variable-1").getString("y");
    }

    @Override
    public String getVariableName() {
        // Joined with ", " so the result can be fed back into setVariableName(String), which
        // splits at a comma.
        return variableNames[0]+", "+variableNames[1];
    }

    public String getVariableName(int i) {
        return variableNames[i];
    }

    @Override
    public int getArgumentsCount() {
        return 2;
    }

    @Override
    public void setVariableName(String newVariableName) {
        // Splits at the first comma only: "u, v, w" gives "u" and "v, w", and both parts are
        // trimmed.
        int comma = newVariableName.indexOf(',');
        if (comma < 0) throw new IllegalArgumentException("FunctionObject2 must be given two arguments.");

        scriptingContext.getVariable(variableNames[0]);
        scriptingContext.getVariable(variableNames[1]);

        variableNames[0] = newVariableName.substring(0, comma).trim();
        variableNames[1] = newVariableName.substring(comma+1).trim();

        // The dirty flag and REPARSE make the base class recompute which identifiers are arguments
        // and which are dependencies, using the new names.
        dependenciesDirty = true;
        invalidate(UpdateType.REPARSE);
    }

    public void setVariableName(int i, String newVariableName) {
        // No bounds check: i must be 0 or 1, otherwise the array access throws
        // ArrayIndexOutOfBoundsException.
        scriptingContext.getVariable(variableNames[i]);

        variableNames[i] = newVariableName;

        dependenciesDirty = true;
        invalidate(UpdateType.REPARSE);
    }

    @Override
    public List getVariableNames() {
        return Collections.unmodifiableList(Arrays.asList(variableNames));
    }

    @Override
    protected String getHeaderText() {
        // Uses "; " as separator in the header, unlike the ", " used by getVariableName.
        return functionName+"("+variableNames[0]+"; "+variableNames[1]+")";
    }

    /**
     * validate() brings the component up to date before binding, so the script run is the current
     * one; a ScriptException is logged and then rethrown unchanged to the caller.
     */
    public double eval(double x, double y) {
        validate();
        try {
            setArgumentValues(x, y);
            Object result = scriptingContext.execute();
            return scriptingContext.toDouble(result);
        } catch (ScriptException e) {
            log.error("Error in script", e);
            throw e;
        }
    }

	@Override
	public double eval(double... variables) {
		// Elements beyond the second are ignored; fewer than two elements throw
		// ArrayIndexOutOfBoundsException.
		return eval(variables[0], variables[1]);
	}

	@Override
	protected void bindArguments(double... variables) {
		// Unlike eval(double...), this path insists on exactly two values.
		if (2 != variables.length) throw new RuntimeException("Mismatched number of arguments to function "+functionName);
		setArgumentValues(variables[0], variables[1]);
	}

	protected void setArgumentValues(double x, double y) {
        // The first name gets x and the second gets y; if both names are equal, the second write
        // wins and the script sees y.
        scriptingContext.setVariable(variableNames[0], x);
        scriptingContext.setVariable(variableNames[1], y);
    }

    @Override
    protected boolean isArgumentName(String name) {
        return variableNames[0].equals(name) || variableNames[1].equals(name);
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);

        node.createChild("n-independent-variables").setInt(2);
        // These keys match the ones read by the storage constructor.
        node.createChild("independent-variable-0").setString(variableNames[0]);
        node.createChild("independent-variable-1").setString(variableNames[1]);
    }
}
