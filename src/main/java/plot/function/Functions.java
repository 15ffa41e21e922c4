/*
 * Holds the shared empty function, an array function over no values.
 */
package plot.function;

public final class Functions {

	private Functions() {
	}

	public static final Function2	EMPTY	= ArrayFunction.of(new double[0]);

}
