package rus.sketchpad.helpers.expressions.analyze.algorithms;

import app.domain.Domain;
import app.domain.EmptyDomain;
import app.domain.Interval;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import rus.sketchpad.helpers.expressions.analyze.util.Cursor;
import rus.sketchpad.helpers.expressions.analyze.util.Cursors;
import rus.sketchpad.helpers.expressions.analyze.util.ListCursor;

/**
 * Merges a collection of domains into a single domain.
 * 
 */
public class IntervalUnion implements Domain {

	private final List intervals;

	private IntervalUnion(final List intervals) {
		this.intervals = intervals;
	}

	/**
	 * Merges given collection of domains into a single union domain.
	 * An empty collection gives the empty domain, a single domain is returned as is.
	 * 
	 * @param <code>domains</code> collection of domains to merge into one
	 * 
	 * @return union of domains
	 */
	public static Domain union(final Collection domains) {
		// An empty collection gives the empty domain; a single domain is returned as is, without
		// wrapping.
		if (0 == domains.size()) {
			return EmptyDomain.INSTANCE;
		}
		if (1 == domains.size()) {
			return (Domain)domains.iterator().next();
		}
		// Wrap the intervals of each domain into comparable entries:
		final List list = new ArrayList(domains.size());
		for (final Iterator i = domains.iterator(); i.hasNext(); ) {
			final Domain d = (Domain)i.next();
			// Each domain's intervals are wrapped lazily in a cursor; nothing is merged or sorted
			// at this point.
			list.add(Cursors.map(d.iterator(), new Cursors.Mapper() {
				public IntervalEntry wrap(final Interval key) {
					return new IntervalEntry(key);
				}

				public Object apply(final Object o) {
					return wrap((Interval)o);
				}
			}));
		}
		return new IntervalUnion(list);
	}

	/**
	 * Called by clients to retrieve an iterator over all elements
	 * of this domain.
	 *
	 * @return iterator over elements of the domain
	 */
	public Cursor iterator() {
		// The stored list holds the wrapped cursors of the source domains, and the mapper unwraps
		// each entry back to its interval.
		return Cursors.map(
			new ListCursor(intervals),
			new Cursors.Mapper() {
				public Interval unwrap(final IntervalEntry e) {
					return e.interval;
				}

				public Object apply(final Object o) {
					return unwrap((IntervalEntry)o);
				}
			});
	}

	private static final class IntervalEntry implements Comparable {
		private final Interval interval;
		IntervalEntry(final Interval interval) {
			this.interval = interval;
		}
		public int compareIntervals(final IntervalEntry other) {
			// Ordering is defined only for disjoint or equal intervals; intervals that overlap any
			// other way throw.
			if (interval.isBefore(other.interval)) {
				return -1;
			}
			if (interval.isAfter(other.interval)) {
				return 1;
			}
			if (interval.equals(other.interval)) {
				return 0;
			}
			// Intervals must be either disjoint
			// or equal:
			throw new IllegalArgumentException(String.format("Intervals %s and %s intersect!", interval, other.interval));
		}
		// Implement Comparable:
		public int compareTo(final Object intervalKey) {
			return compareIntervals((IntervalEntry)intervalKey);
		}
	}
}
