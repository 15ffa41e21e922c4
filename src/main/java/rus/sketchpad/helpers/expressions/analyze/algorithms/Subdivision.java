package rus.sketchpad.helpers.expressions.analyze.algorithms;

import app.domain.Domain;
import app.domain.EmptyDomain;
import app.domain.Interval;
import app.domain.IntervalDomain;
import java.util.Arrays;
import plot.function.Function2;
import plot.function.FunctionIterator;
import rus.sketchpad.helpers.expressions.analyze.util.Cursor;
import rus.sketchpad.helpers.expressions.analyze.util.Cursors;

/**
 * Given an {@link Interval interval} and a {@link Function2 function}
 * describing a set of points, {@link #subdivide(Interval, Function2, double, boolean, InitialPosition)} creates a {@link Domain domain} of new intervals by cutting
 * the interval by given points.
 * 
 */
public class Subdivision {

	/**
	 * Specifies the initial position of the iterator returned by
	 * {@link Subdivision#subdivide(Interval, Function2, double, boolean, Subdivision.InitialPosition)}
	 */
	public static enum InitialPosition {
		LEFT, RIGHT, DOES_NOT_MATTER
	}

	private Subdivision() {
		// Prevent instantiation!
	}

	/**
	 * Subdivides given <tt>interval</tt> using the points of <tt>myfunction</tt>.
	 * If <code>includePoints</code> is set, the points themselves are
	 * included in the result as degenerate intervals.
	 * 
	 * @param <code>interval</code> interval to subdivide
	 * @param <code>myfunction</code> subdividing points
	 * @param <code>maxWidth</code> precision of the new intervals
	 * @param <code>includePoints</code> if true, treat subdividing function points as intervals
	 * @param <code>position</code> initial position of the subdividing points iterator
	 * 
	 * @return new subdivided domain
	 * 
	 * @throws IllegalArgumentException when subdividing points are outside the interval being subdivided
	 */
	public static Domain subdivide(final Interval interval, final Function2 myfunction, final double maxWidth, final boolean includePoints, final InitialPosition position) {
		// A degenerate interval that is not a single point has no subdivision:
		if (interval.isDegenerate() && ! interval.isPoint()) {
			// A degenerate interval that is not a point has nothing to cut, so the result is empty
			// rather than the interval itself.
			return EmptyDomain.INSTANCE;
		}
		final FunctionIterator functionIterator = myfunction.iterator();
		// A function iterator that is past both ends holds no points at all, so the interval comes
		// back uncut.
		if (functionIterator.isBeyondStart() && functionIterator.isBeyondEnd()) {
			// If no subdivision points are present in the function,
			// return the whole interval.
			return IntervalDomain.of(interval);
		}
		// If the interval is a single point, the only valid subdivision result is that interval:
		if (interval.isPoint()) {
			// For a point interval only the point at the iterator's current position is checked
			// against the interval.
			if (interval.contains((Double)functionIterator.value())) {
				return includePoints ? IntervalDomain.of(interval) : EmptyDomain.INSTANCE;
			}
			throw new IllegalArgumentException("Subdivision points must be inside the interval being partitioned!");
		}
		// Only a few points on each side of the start are checked here; points further out are not
		// checked before subdividing.
		checkEndpoints(interval, myfunction);
		if (InitialPosition.LEFT == position) {
			// LEFT parks the iterator before the first point, so the first piece runs from the
			// interval's low end to the first point.
			while (!functionIterator.isBeyondStart()) {
				functionIterator.previous();
			}
		} else if (InitialPosition.RIGHT == position) {
			while (!functionIterator.isBeyondEnd()) {
				functionIterator.next();
			}
			// Stepping back once from past-the-end leaves the iterator on the last point, so the
			// first piece runs from the last point to the high end.
			functionIterator.previous();
		}
		final Domain pointDomain = new Domain() {
			public Cursor iterator() {
				// Each call copies the iterator, so several cursors over this domain never move
				// one another.
				return new PointIterator(interval, functionIterator.copy(), maxWidth);
			}
		};
		final Domain intervalDomain = new Domain() {
			public Cursor iterator() {
				return Cursors.map(functionIterator.copy(), new Cursors.Mapper() {
					public Interval toInterval(final Double p) {
						// Each subdividing point becomes a zero-width closed interval with the
						// requested precision.
						return Interval.closed(p.doubleValue(), p.doubleValue(), maxWidth);
					}

					public Object apply(final Object o) {
						return toInterval((Double)o);
					}
				});
			}
		};
		if (! includePoints) {
			return pointDomain;
		}
		// The gaps and the points are merged into one domain; the union rejects pieces that
		// overlap without being equal.
		return IntervalUnion.union(Arrays.asList(new Domain[] {pointDomain, intervalDomain}));
	}

	private static void checkEndpoints(final Interval interval, final Function2 myfunction) {
		// Check the four first points in each direction
		// to see if the subdividing function points are inside interval:
		int count = 0;
		// At most four points each way from the start are checked, which keeps the cost bounded
		// for functions with many points.
		final int LIMIT = 4;
		final FunctionIterator low = myfunction.iterator();
		while (count < LIMIT && ! low.isBeyondStart()) {
			if (! interval.contains((Double)low.value())) {
				throw new IllegalArgumentException("Subdivision points must be inside the interval being partitioned!");
			}
			++ count;
			low.previous();
		}
		final FunctionIterator high = myfunction.iterator();
		count = 0;
		while (count < LIMIT && ! high.isBeyondEnd()) {
			if (! interval.contains((Double)high.value())) {
				throw new IllegalArgumentException("Subdivision points must be inside the interval being partitioned!");
			}
			++ count;
			high.next();
		}
	}

	/**
	 * Walks the gaps between neighbouring points: low is the point before a gap and high the point
	 * after it, with the interval's ends standing in past either end.
	 */
	private static final class PointIterator implements Cursor {
		private final Interval interval;
		private final FunctionIterator lowCursor;
		private final FunctionIterator highCursor;
		private final double eps;
		private Interval currentValue;

		PointIterator(final Interval interval, final FunctionIterator start, final double eps) {
			this.interval = interval;
			this.eps = eps;
			lowCursor = start;
			highCursor = lowCursor.copy();
			if (! highCursor.isBeyondEnd()) {
				// High starts one point ahead of low, so the first value is the gap right after
				// the starting point.
				highCursor.next();
			}
			updateValue();
		}
		private PointIterator(final PointIterator other) {
			this.interval = other.interval;
			this.lowCursor = other.lowCursor.copy();
			this.highCursor = other.highCursor.copy();
			this.eps = other.eps;
			this.currentValue = other.currentValue;
		}
		public boolean isBeyondStart() {
			return highCursor.isBeyondStart();
		}
		public boolean isBeyondEnd() {
			return lowCursor.isBeyondEnd();
		}
		public void next() {
			// Low only advances once high has left the before-start state, so the two cursors stay
			// one point apart.
			if (! highCursor.isBeyondStart()) {
				lowCursor.next();
			}
			if (! highCursor.isBeyondEnd()) {
				highCursor.next();
			}
			updateValue();
		}
		public void previous() {
			// Mirror of next: high only steps back while low is still within range.
			if (! lowCursor.isBeyondEnd()) {
				highCursor.previous();
			}
			if (! lowCursor.isBeyondStart()) {
				lowCursor.previous();
			}
			updateValue();
		}
		public Interval value() {
			if (null == currentValue) {
				throw new IllegalArgumentException("Out of bounds.");
			}
			return currentValue;
		}
		private void updateValue() {
			if ((isBeyondStart()) || (isBeyondEnd())) {
				currentValue = null;
			} else {
				// Only an end taken from the interval can be closed, and then only if the interval
				// is closed there; ends at subdividing points are always open.
				currentValue = new Interval(
					lowCursor.isBeyondStart() ? interval.getLow() : ((Double)lowCursor.value()).doubleValue(),
					highCursor.isBeyondEnd() ? interval.getHigh() : ((Double)highCursor.value()).doubleValue(),
					eps, (lowCursor.isBeyondStart() && interval.isLowClosed()), (highCursor.isBeyondEnd() && interval.isHighClosed()));
			}
		}
		public Cursor copy() {
			return new PointIterator(this);
		}
	}
}
