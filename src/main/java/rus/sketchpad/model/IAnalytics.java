package rus.sketchpad.model;

import rus.sketchpad.helpers.StopProcessingException;

/**
 * The analytic form of an object, computed by its glue: a function of argument slots.
 */
public interface IAnalytics {

	public int getArgumentCount();

	/** same as getArgumentCount */
	public default int getArity() {
		return getArgumentCount();
	}

	/**
	 * index runs from 0 to getArgumentCount() - 1.
	 */
	public void setArgument(int index, Object value);

	public Object eval() throws StopProcessingException;
}
