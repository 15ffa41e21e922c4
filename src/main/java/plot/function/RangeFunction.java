/*
 * An unbounded arithmetic sequence, start plus k times step for every integer k, walked by an
 * index that never reaches an end.
 */
package plot.function;

import rus.sketchpad.helpers.expressions.analyze.util.DefaultSequenceProperties;
import rus.sketchpad.helpers.expressions.analyze.util.SequenceProperties;

public class RangeFunction implements Function2 {

	private final double						start;
	private final double						step;
	private final SequenceProperties	properties;

	private RangeFunction(	final double start,
							final double step,
							final SequenceProperties properties) {
		this.start = start;
		this.step = step;
		this.properties = properties;
	}

	public static Function2 of(final double start, final double step) {
		return new RangeFunction(start, step, new DefaultSequenceProperties());
	}

	public FunctionIterator iterator() {
		return new RangeIterator();
	}

	public SequenceProperties getProperties() {
		return this.properties;
	}

	// Unbounded in both directions.
	private final class RangeIterator implements FunctionIterator {

		/**
		 * Starts at 0, so a fresh iterator reads start; being an int, it wraps after about 2^31
		 * steps in one direction.
		 */
		private int	       index	= 0;

		public boolean isBeforeStart() {
			return false;
		}

		public boolean isAfterEnd() {
			return false;
		}

		public void next() {
			this.index++;
		}

		public void previous() {
			this.index--;
		}

		/**
		 * Computed from the index on every call; start 0.5 and step 0.25 give 1.25 at index 3 and
		 * 0.0 at index -2.
		 */
		public Double value() {
			return RangeFunction.this.start + this.index
			* RangeFunction.this.step;
		}

		/**
		 * Copies only the index; both iterators read the same start and step.
		 */
		public FunctionIterator copy() {
			final RangeIterator iterator = new RangeIterator();
			iterator.index = RangeIterator.this.index;
			return iterator;
		}

	}

}
