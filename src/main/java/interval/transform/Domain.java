/*
 * Marker type for the regions that relations are queried with; it adds no members.
 */
package interval.transform;

import app.math.interval.IntervalRelation;

public interface Domain extends IntervalRelation {
}
