/*
 * A sequence of function values that carries properties and hands out copyable bidirectional
 * iterators.
 */
package plot.function;

import rus.sketchpad.helpers.expressions.analyze.util.PropertiesOwner;
import rus.sketchpad.helpers.expressions.analyze.util.Sequence;

public interface Function2 extends Sequence, PropertiesOwner {

	FunctionIterator iterator();

}
