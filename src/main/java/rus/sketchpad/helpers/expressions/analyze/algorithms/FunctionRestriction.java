package rus.sketchpad.helpers.expressions.analyze.algorithms;

import app.domain.Interval;
import functions.AnalyticFunction;
import functions.ElementSetFunction;
import functions.ScalarFunction;
import plot.function.Function2;
import plot.function.Functions;
import rus.sketchpad.helpers.expressions.analyze.equationSolvers.CompositeSolver;
import rus.sketchpad.helpers.expressions.analyze.util.Constants;
import rus.sketchpad.helpers.expressions.analyze.util.Cursor;
import rus.sketchpad.helpers.expressions.analyze.util.Filters;

/**
 * Restricts an analytical function to the parts where its value is zero.
 */
public class FunctionRestriction {
	private FunctionRestriction() {
		// Prevent instantiation.
	}
	
	/**
	 * Restricts <tt>domainFunction</tt> on <tt>domain</tt> to the parts where its value is zero.
	 * Unless <tt>includeIsolatedPoints</tt> is set, constant elements whose value is not
	 * below <tt>eps</tt> in absolute value are kept as they are.
	 * 
	 */
	public static AnalyticFunction restrict(final AnalyticFunction domainFunction, final Interval domain, final double eps, final boolean includeIsolatedPoints) {
		final Restriction.Selector selector = new Restriction.Selector() {
			public Function2 select(final ScalarFunction restriction) {
				// A constant element has no isolated zeros to cut at, so it is left whole.
				if (Constants.isConstant(restriction)) {
					return Functions.EMPTY;
				}
				return CompositeSolver.solve(restriction, eps);
			}
		};
		final AnalyticFunction f;
		if (includeIsolatedPoints) {
			f = domainFunction;
		} else {
			Cursor it = domainFunction.getElements();
			f = ElementSetFunction.create(
					Filters.filter(it,
							new Filter(){
								public boolean accept(final ScalarFunction func) {
									if (Constants.isConstant(func)) {
										// Constants that are zero within eps are dropped; nonzero
										// ones are kept whole.
										return Math.abs(Constants.constantValue(func)) >= eps;
									}
									return true;
								}

								public boolean test(final Object value) {
									return accept((ScalarFunction)value);
								}
							}));
			
		}
		// The same flag that keeps isolated points also decides whether the zeros become point
		// pieces.
		return Restriction.restrict(f, domain, eps, selector, includeIsolatedPoints);
	}
}
