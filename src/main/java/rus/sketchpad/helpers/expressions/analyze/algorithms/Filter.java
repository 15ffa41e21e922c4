package rus.sketchpad.helpers.expressions.analyze.algorithms;

/**
 * A simple filter: tells whether a value is accepted.
 * 
 * 
 */
public interface Filter {
	/**
	 * Shared filter that accepts every value.
	 */
	Filter ALWAYS = new Filter() {
		public boolean test(Object value) {
			return true;
		}
	};

	boolean test(Object value);
}
