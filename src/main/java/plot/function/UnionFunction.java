/*
 * Combines several functions into one function through a merging iterator. Each source's iterator
 * is mapped to samples carrying a shared tolerance. A merging iterator combines the sample streams
 * using the samples' ordering, and the result is mapped back to plain positions and wrapped as a
 * function iterator. Samples within the tolerance of each other compare as equal.
 */
package plot.function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rus.sketchpad.helpers.expressions.analyze.util.DefaultSequenceProperties;
import rus.sketchpad.helpers.expressions.analyze.util.FunctionIterators;
import rus.sketchpad.helpers.expressions.analyze.util.MappedIterator;
import rus.sketchpad.helpers.expressions.analyze.util.MergedIterator;
import rus.sketchpad.helpers.expressions.analyze.util.SequenceProperties;

public class UnionFunction implements Function2 {

	/**
	 * Holds sample iterators built once in of, not the functions; each call to iterator merges
	 * these same stored iterators.
	 */
	private final List				    functions;
	private final SequenceProperties	properties;

	private UnionFunction(	final List functions,
								final SequenceProperties properties) {
		this.functions = functions;
		this.properties = properties;
	}

	/**
	 * No functions gives the empty function, and a single function is returned itself, without any
	 * tolerance applied.
	 */
	@SuppressWarnings("unchecked")
	public static Function2 of(final Collection functions,
							   final double tolerance) {
		if (0 == functions.size()) {
			return Functions.EMPTY;
		}
		if (1 == functions.size()) {
			return (Function2) functions.iterator().next();
		}
		final List streams = new ArrayList(
				functions.size());
		for (final Function2 function : (Collection<Function2>) functions) {
			streams
					.add(MappedIterator
							.map(function.iterator(),
									new MappedIterator.Mapper() {

										// Wraps each value with the tolerance given to of.
										public Sample convert(final Double value) {
											return new Sample(value,
													tolerance);
										}
                                            @Override
                                            public Object apply(Object arg) {
                                                return convert((Double)arg);
                                            }
									}));
		}
		return new UnionFunction(streams, new DefaultSequenceProperties());
	}

	public FunctionIterator iterator() {
		return FunctionIterators.toFunctionIterator(MappedIterator
				.map(new MergedIterator(this.functions),
						new MappedIterator.Mapper() {
							// Unwraps the sample back to its position.
							public Double convert(final Sample sample) {
								return sample.position;
							}
                            @Override
                            public Object apply(Object arg) {
                                return convert((Sample)arg);
                            }
                        }));
	}

	public SequenceProperties getProperties() {
		return this.properties;
	}

	// Positions closer than the tolerance compare as equal.
	private static final class Sample implements Comparable {
		private final Double	position;
		private final double	tolerance;

		Sample(	final Double position,
				final double tolerance) {
			this.position = position;
			this.tolerance = tolerance;
		}

		/**
		 * Returns 0 when the gap is within this sample's tolerance, otherwise the natural order;
		 * with tolerance 0.01, 1.000 and 1.005 compare equal while 1.0 comes before 1.02.
		 */
		public int compareWithTolerance(final Sample anotherSample) {
			if (Math.abs(this.position.doubleValue()
					- anotherSample.position.doubleValue()) <= this.tolerance) {
				return 0;
			}
			return Double.compare(this.position,
					anotherSample.position);
		}

		public int compareTo(final Object anObject) {
			return compareWithTolerance((Sample) anObject);
		}
	}
}
