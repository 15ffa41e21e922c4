/*
 * Restricts a function to the values that lie inside an interval. clip walks one source iterator
 * until it rests on a value in the interval, returning the empty function when none is reachable,
 * and keeps that positioned iterator as the start. Each iterator made from the clipped function
 * copies that start. It reports before-start or after-end as soon as the source value leaves the
 * interval, so only in-range values are read. The whole line returns the source itself.
 */
package plot.function;

import app.domain.Interval;
import rus.sketchpad.helpers.expressions.analyze.util.IteratorOutOfRangeException;
import rus.sketchpad.helpers.expressions.analyze.util.SequenceProperties;
import rus.sketchpad.helpers.expressions.analyze.util.SequencePropertiesConstants;

public class ClippedFunction implements Function2 {

	private final FunctionIterator	source;
	private final Interval	        domain;

	private ClippedFunction(final FunctionIterator source,
							final Interval domain) {
		this.source = source;
		this.domain = domain;
	}

	public static Function2 clip(final Function2	    source,
								 final Interval	domain) {
		if (Interval.WHOLE_LINE.equals(domain)) {
			return source;
		}
		// The iterator moved by the check is the one kept.
		final FunctionIterator it = source.iterator();
		if (!hasValueInDomain(it, domain)) {
			return Functions.EMPTY;
		}
		return new ClippedFunction(it, domain);
	}

	/**
	 * Walks from the iterator's position toward the domain. It steps backward while the domain
	 * lies below the value and forward while it lies above, and returns false once the walk
	 * crosses to the other side or runs off the end. For values 1, 2.5, 5 with the iterator on 5
	 * and domain [2, 3], 5 is past the domain, so it steps back to 2.5, which is inside; the
	 * result is true and the iterator stays on 2.5.
	 */
	private static boolean hasValueInDomain(final FunctionIterator it,
										   final Interval	    domain) {
		// An iterator that is both before start and after end has no values at all.
		if (it.isBeforeStart() && it.isAfterEnd()) {
			return false;
		}
		if (domain.isBelow((Double) it.value())) {
			while (!it.isBeforeStart()) {
				if (domain.contains((Double) it.value())) {
					return true;
				}
				if (domain.isAbove((Double) it.value())) {
					return false;
				}
				it.previous();
			}
			return false;
		}
		if (domain.isAbove((Double) it.value())) {
			while (!it.isAfterEnd()) {
				if (domain.contains((Double) it.value())) {
					return true;
				}
				if (domain.isBelow((Double) it.value())) {
					return false;
				}
				it.next();
			}
			return false;
		}
		// Reached when the starting value is already inside the domain.
		return true;
	}

	public FunctionIterator iterator() {
		return new ClippedIterator(this.source, this.domain);
	}

	/**
	 * Reports empty properties instead of the source's.
	 */
	public SequenceProperties getProperties() {
		return SequencePropertiesConstants.EMPTY;
	}

	/**
	 * Walks a private copy of the source and caches the current value, null whenever the position
	 * is outside the source or the domain.
	 */
	private static final class ClippedIterator
			implements
			FunctionIterator {

		private final FunctionIterator	source;
		private final Interval	        domain;
		private Double	                current;

		private ClippedIterator(final FunctionIterator source,
								final Interval domain) {
			// Copied so that moving this iterator leaves the function's stored start where it was.
			this.source = source.copy();
			this.domain = domain;
			updateValue();
		}

		private ClippedIterator(final FunctionIterator source,
								final Interval domain,
								final Double current) {
			this.source = source.copy();
			this.domain = domain;
			this.current = current;
		}

		/**
		 * A source that is after its end is not before start; otherwise it is before start when
		 * the source is, or when its value lies below the domain.
		 */
		public boolean isBeforeStart() {
			if (this.source.isAfterEnd()) {
				return false;
			}
			return this.source.isBeforeStart()
					|| this.domain
							.isAbove((Double) this.source.value());
		}

		public boolean isAfterEnd() {
			if (this.source.isBeforeStart()) {
				return false;
			}
			return this.source.isAfterEnd()
					|| this.domain
							.isBelow((Double) this.source.value());
		}

		/**
		 * Moves only while the source value is not past the domain's upper side; a step from the
		 * last in-range value onto an out-of-range one is allowed, after which value throws and
		 * isAfterEnd is true.
		 */
		public void next() {
			if (!this.source.isAfterEnd()
					&& !this.domain
							.isBelow((Double) this.source.value())) {
				this.source.next();
				updateValue();
			}
			else {
				throw new IteratorOutOfRangeException();
			}
		}

		public void previous() {
			if (!this.source.isBeforeStart()
					&& !this.domain
							.isAbove((Double) this.source.value())) {
				this.source.previous();
				updateValue();
			}
			else {
				throw new IteratorOutOfRangeException();
			}
		}

		/**
		 * A null cache means the position is outside the source or the domain, so reading it
		 * throws.
		 */
		public Double value() {
			if (null == this.current) {
				throw new IteratorOutOfRangeException();
			}
			return this.current;
		}

		/**
		 * The copy reuses the cached value without recomputing it; its constructor copies the
		 * source again.
		 */
		public FunctionIterator copy() {
			return new ClippedIterator(this.source, this.domain,
					this.current);
		}

		/**
		 * Recomputed after each move: null when the source is off either end or its value falls
		 * outside the domain.
		 */
		private void updateValue() {
			if (this.source.isBeforeStart() || this.source.isAfterEnd()) {
				this.current = null;
			}
			else {
				this.current = (Double) this.source.value();
				if (!this.domain.contains(this.current)) {
					this.current = null;
				}
			}
		}

	}
}
