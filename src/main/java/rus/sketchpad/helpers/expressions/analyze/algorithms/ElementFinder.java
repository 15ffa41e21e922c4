package rus.sketchpad.helpers.expressions.analyze.algorithms;

import app.domain.Interval;
import functions.AnalyticFunction;
import functions.ScalarFunction;
import rus.sketchpad.helpers.expressions.analyze.util.Cursor;

/**
 * Finds the element of an existing analytical function that defines values of the function
 * on given interval.
 * 
 */
public class ElementFinder {
	private ElementFinder() {
		// Prevent instantiation.
	}

	/**
	 * Finds and returns the element of the function that
	 * represents values of this function on the interval
	 * given as argument.
	 * 
	 * 
	 * @param interval at which to calculate
	 * 
	 * @return element whose domain contains <code>interval</code>
	 *     
	 * @throws IllegalArgumentException if no such
	 * element exists
	 */
	public static ScalarFunction findElement(final AnalyticFunction fd, final Interval interval) {
		final Cursor elements = fd.getElements();
		// A function with no elements throws at once.
		if ((elements.isBeyondStart()) || (elements.isBeyondEnd())) {
			throw new IllegalArgumentException("Null function has no analytical elements.");
		}
		if (((ScalarFunction)elements.value()).getElement().intersects(interval)) {
			if (((ScalarFunction)elements.value()).getElement().containsInterval(interval)) {
				return (ScalarFunction)elements.value();
			}
			// An element that overlaps the interval without containing it throws; no other element
			// is tried.
			throw new IllegalArgumentException("Definition domain of " + fd + " does not contain " + interval);
		}
		// The search moves in one direction only, toward the interval, based on how the first
		// element lies relative to it.
		final boolean beforeElement = ((ScalarFunction)elements.value()).getElement().isBefore(interval);
		do {
			if (beforeElement) {
				elements.next();
			} else {
				elements.previous();
			}
			if ((elements.isBeyondStart()) || (elements.isBeyondEnd())) {
				break;
			}
			if (((ScalarFunction)elements.value()).getElement().intersects(interval)) {
				if (((ScalarFunction)elements.value()).getElement().containsInterval(interval)) {
					return (ScalarFunction)elements.value();
				}
				throw new IllegalArgumentException("Definition domain of " + fd + " does not contain " + interval);
			}
		} while ((! elements.isBeyondStart()) && (! elements.isBeyondEnd()));
		throw new IllegalArgumentException("Definition domain of " + fd + " does not contain " + interval);
	}
}
