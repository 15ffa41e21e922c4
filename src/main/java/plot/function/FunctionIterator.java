/*
 * Bidirectional iterator over function values that can duplicate itself.
 */
package plot.function;

import rus.sketchpad.helpers.expressions.analyze.util.BidirectionalIterator;

public interface FunctionIterator extends BidirectionalIterator {

	FunctionIterator copy();

}
