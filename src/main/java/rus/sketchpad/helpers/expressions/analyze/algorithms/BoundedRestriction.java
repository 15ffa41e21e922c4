/*
 * Restricts an analytic function to the places where its values lie inside a bounds interval. A
 * low-bound pass cuts each element where its value equals the low bound. A high-bound pass then
 * cuts the result of the first pass where the value equals the high bound. A final filter keeps
 * only the pieces whose value at one random sample lies inside the bounds. An infinite end skips
 * its pass.
 */
package rus.sketchpad.helpers.expressions.analyze.algorithms;

import app.domain.Interval;
import functions.AnalyticFunction;
import functions.ElementSetFunction;
import functions.ScalarFunction;
import plot.function.Function2;
import plot.function.Functions;
import rus.sketchpad.helpers.expressions.analyze.equationSolvers.CompositeSolver;
import rus.sketchpad.helpers.expressions.analyze.util.Constants;
import rus.sketchpad.helpers.expressions.analyze.util.Filters;

/**
 * Restricts an analytical function to the parts where its values lie within given bounds.
 */
public class BoundedRestriction {
	private BoundedRestriction() {
		// Prevent instantiation.
	}
	
	/**
	 * Restricts <tt>domainFunction</tt> on <tt>domain</tt> to the parts where its values
	 * are inside <tt>bounds</tt>. The result is an ElementSetFunction.
	 * 
	 */
	public static AnalyticFunction restrictToBounds(final AnalyticFunction domainFunction, final Interval domain, final Interval bounds, final double eps) {
		if ((Double.isInfinite(bounds.getLow())) && (Double.isInfinite(bounds.getHigh()))) {
			return domainFunction;
		}
		final AnalyticFunction belowLow;
		if (Double.isInfinite(bounds.getLow())) {
			belowLow = domainFunction;
		} else {
			belowLow = Restriction.restrict(domainFunction, domain, eps, new Restriction.Selector() {
				public Function2 select(final ScalarFunction restriction) {
					// A constant element has no crossing points, so it stays whole and the final
					// filter decides whether to keep it.
					if (Constants.isConstant(restriction)) {
						return Functions.EMPTY;
					}
					// Shifting by minus the low bound turns the bound crossings into roots. For
					// example, with low 2, x*x on [0,3] becomes x*x-2 and splits at the square
					// root of 2.
					return CompositeSolver.solve(restriction.addConstant(- bounds.getLow()), eps);
				}
			}, bounds.isLowClosed());
		}
		final AnalyticFunction aboveLowBelowHigh;
		if (Double.isInfinite(bounds.getHigh())) {
			aboveLowBelowHigh = belowLow;
		} else {
			aboveLowBelowHigh = Restriction.restrict(belowLow, domain, eps, new Restriction.Selector() {
				public Function2 select(final ScalarFunction restriction) {
					if (Constants.isConstant(restriction)) {
						return Functions.EMPTY;
					}
					return CompositeSolver.solve(restriction.addConstant(- bounds.getHigh()), eps);
				}
			}, bounds.isHighClosed());
		}
		return ElementSetFunction.create(
				Filters.filter(aboveLowBelowHigh.getElements(),
						new Filter(){
							public boolean isInBounds(final ScalarFunction func) {
								final Interval domain = func.getElement();
								// One sample decides the whole piece, which relies on the cuts
								// having split it at every crossing.
								final double sample = domain.randomPoint();
								final double res = func.eval(sample);
								return bounds.contains(res);
							}

							public boolean test(final Object value) {
								return isInBounds((ScalarFunction)value);
							}
						}));
	}
}
