/*
 * Single-step map from one IntervalRelation to another; DomainMapper.wrap produces them.
 */
package expressions;

import app.math.interval.IntervalRelation;

public interface Transform
{
    IntervalRelation apply(final IntervalRelation domain);
}
