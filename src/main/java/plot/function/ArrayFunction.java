/*
 * A finite function over a sorted boxed copy of the given numbers, walked both ways by an iterator
 * that indexes that array.
 */
package plot.function;

import java.util.Arrays;

import rus.sketchpad.helpers.expressions.analyze.util.ArrayIteratorBase;
import rus.sketchpad.helpers.expressions.analyze.util.DefaultSequenceProperties;
import rus.sketchpad.helpers.expressions.analyze.util.SequenceProperties;

public class ArrayFunction implements Function2 {

	private final Double[]						values;
	private final SequenceProperties	properties;

	private ArrayFunction(final Double[] values, final SequenceProperties properties) {
		this.values = values;
		this.properties = properties;
	}

	/**
	 * Boxes the values and sorts them ascending, so {3, 1, 2} iterates as 1, 2, 3 whatever the
	 * input order; the caller's array is not kept.
	 */
	public static Function2 of(final double[] values) {
		final Double[] translated = new Double[values.length];
		int i = 0;
		for (final double v : values) {
			translated[i++] = v;
		}
		Arrays.sort(translated);
		return new ArrayFunction(translated, new DefaultSequenceProperties());
	}

	public FunctionIterator iterator() {
		return new ArrayIterator();
	}

	public SequenceProperties getProperties() {
		return this.properties;
	}

	/**
	 * Reads the shared sorted array; copy starts a new iterator at the same index, so moving one
	 * does not move the other.
	 */
	private final class ArrayIterator extends ArrayIteratorBase implements
			FunctionIterator {

		ArrayIterator() {
			super(ArrayFunction.this.values);
		}

		private ArrayIterator(final int index) {
			super(ArrayFunction.this.values, index);
		}

		@Override
		public FunctionIterator copy() {
			return new ArrayIterator(this.index);
		}

	}
}
