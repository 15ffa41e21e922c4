package rus.sketchpad.model;

import app.math.interval.Interval;
import rus.sketchpad.helpers.expressions.Function1D;
import rus.sketchpad.helpers.scripting.ScriptSource;

/**
 * A function of one variable (the runtime's diff() and calls take it as a Function1D).
 */
public interface IFunction1DObject extends ICanvasObject, Function1D {

	public String getVariableName();

	public ScriptSource getSource();

	public Interval getDefinitionInterval();

	/**
	 * Plain double form; the varargs form returns a boxed Double after converting each argument.
	 */
	public double eval(double x);

	/** the value at the arguments, each converted to a number */
	public Double eval(Object... arguments);
}
