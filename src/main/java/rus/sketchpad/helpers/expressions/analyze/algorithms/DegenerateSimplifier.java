package rus.sketchpad.helpers.expressions.analyze.algorithms;

import app.domain.Domain;
import app.domain.IntervalDomain;
import app.domain.PeriodicDomain;

/**
 * Replaces periodic domains that cover the whole real line
 * by the real line itself.
 */
public class DegenerateSimplifier {

	private DegenerateSimplifier() {
		// Prevent instantiation!
	}
	
	/**
	 * Simplifies given domain.
	 * 
	 * <p>
	 * 
	 * For a periodic domain whose base length equals its period within its precision,
	 * this will return {@link IntervalDomain#REAL_LINE}.
	 * For all other domains passed, it will return the same argument.
	 */
	public static Domain simplify(final Domain domain) {
		// Only periodic domains are examined; every other domain type falls through and is
		// returned unchanged.
		if (domain instanceof PeriodicDomain) {
			final PeriodicDomain pd = (PeriodicDomain)domain;
			// The base covers a whole period within the domain's own precision, so the copies tile
			// the line: base length 6.28 with period 6.28 and precision 0.01 gives the real line.
			if (Math.abs(pd.getBase().length() - pd.getPeriod()) <= pd.getPrecision()) {
				return IntervalDomain.REAL_LINE;
			}
		}
		return domain;
	}
}
