package rus.sketchpad.helpers.expressions.analyze.algorithms;

import app.domain.Domain;
import app.domain.Interval;
import functions.AnalyticFunction;
import functions.ElementSetFunction;
import functions.ScalarFunction;
import plot.function.Function2;
import rus.sketchpad.helpers.expressions.analyze.algorithms.Subdivision.InitialPosition;
import rus.sketchpad.helpers.expressions.analyze.util.Cursor;

/**
 * Restricts the elements of an {@link AnalyticFunction analytical function}
 * to the pieces obtained by subdividing them at the points chosen by a selector.
 * 
 */
public class Restriction {
	private Restriction() {
		// Prevent instantiation.
	}

	/**
	 * Restricts the elements of an {@link AnalyticFunction analytical function}
	 * via given selector.
	 * 
	 * @param <code>domainFunction</code> function whose elements are restricted
	 * @param <code>adding</code>         interval outside of which the pieces are out of range
	 * @param <code>tolerance</code>      defines the precision of calculation
	 * @param <code>selector</code>       algorithm to use to pick the subdividing points
	 * @param <code>includePoints</code>  if true, the subdividing points are included as pieces
	 * 
	 * @return result of the restriction.
	 */
	public static AnalyticFunction restrict(final AnalyticFunction domainFunction, final Interval adding, final double tolerance, final Selector selector, final boolean includePoints) {
		return ElementSetFunction.create(new RestrictedIterator(domainFunction, adding, tolerance, selector, includePoints));
	}

	/**
	 * Walks the source elements with an outer cursor and the pieces of the current element with an
	 * inner cursor, so that pieces come out one at a time.
	 */
	static final class RestrictedIterator implements rus.sketchpad.helpers.expressions.analyze.util.ElementIterator {

		private final AnalyticFunction function;
		private final Interval interval;
		private final double tolerance;
		private final Selector selector;
		private final boolean includeBoundary;
		private final Cursor outerCursor;
		private Cursor innerCursor;

		RestrictedIterator(final AnalyticFunction myfunction, final Interval interval, final double tolerance, final Selector selector, final boolean includePoints) {
			this.function = myfunction;
			this.interval = interval;
			this.tolerance = tolerance;
			this.selector = selector;
			includeBoundary = includePoints;
			outerCursor = myfunction.getElements();
			// The first element is read right away, so the source function must have at least one
			// element.
			innerCursor = restrictedCursor((ScalarFunction)outerCursor.value(), InitialPosition.DOES_NOT_MATTER);
		}

		private RestrictedIterator(final RestrictedIterator other) {
			this.function = other.function;
			this.interval = other.interval;
			this.tolerance = other.tolerance;
			this.selector = other.selector;
			this.includeBoundary = other.includeBoundary;
			this.outerCursor = other.outerCursor.copy();
			this.innerCursor = other.innerCursor.copy();
		}

		public boolean isBeyondStart() {
			// When the inner cursor runs out, the outer cursor decides the end; otherwise pieces
			// before the range also count as being beyond the start.
			if (innerCursor.isBeyondEnd() || innerCursor.isBeyondStart()) {
				return outerCursor.isBeyondStart();
			}
			if (outerCursor.isBeyondEnd()) {
				return false;
			}
			return outerCursor.isBeyondStart() || ((Interval)innerCursor.value()).isBefore(interval);
		}

		public boolean isBeyondEnd() {
			if (innerCursor.isBeyondEnd() || innerCursor.isBeyondStart()) {
				return outerCursor.isBeyondEnd();
			}
			if (outerCursor.isBeyondStart()) {
				return false;
			}
			return outerCursor.isBeyondEnd() || ((Interval)innerCursor.value()).isAfter(interval);
		}

		public void next() {
			innerCursor.next();
			// Once the outer cursor has moved back past the start, it is moved forward again
			// before stepping to the next piece.
			if (outerCursor.isBeyondStart()) {
				outerCursor.next();
			}
			if (innerCursor.isBeyondEnd()) {
				outerCursor.next();
				if (! outerCursor.isBeyondEnd()) {
					// A new element's pieces are started from the left when moving forward and
					// from the right when moving back, so the walk runs on without gaps.
					innerCursor = restrictedCursor((ScalarFunction)outerCursor.value(), InitialPosition.LEFT);
				}
			}
		}

		public void previous() {
			innerCursor.previous();
			if (outerCursor.isBeyondEnd()) {
				outerCursor.previous();
			}
			if (innerCursor.isBeyondStart()) {
				outerCursor.previous();
				if (! outerCursor.isBeyondStart()) {
					innerCursor = restrictedCursor((ScalarFunction)outerCursor.value(), InitialPosition.RIGHT);
				}
			}
		}

		public ScalarFunction value() {
			final Interval t = (Interval)innerCursor.value();
			// Pieces that lie wholly outside the range throw instead of being returned.
			if ((t.isBefore(interval)) || (t.isAfter(interval))) {
				throw new IllegalArgumentException("Out of range.");
			}
			return ((ScalarFunction)outerCursor.value()).withElement(t);
		}

		public RestrictedIterator copy() {
			return new RestrictedIterator(this);
		}

		private Cursor restrictedCursor(final ScalarFunction fi, final InitialPosition position) {
			final Function2 piecemeal = selector.select(fi);
			// The tolerance serves as the width of the new intervals.
			final Domain resultDomain = Subdivision.subdivide(fi.getElement(), piecemeal, tolerance, includeBoundary, position);
			return resultDomain.iterator();
		}
	}

	/**
	 * Selects the points at which an element of a {@link ScalarFunction scalar function}
	 * is subdivided by the restriction algorithm.
	 */
	public static interface Selector {
		Function2 select(ScalarFunction fi);
	}
}
