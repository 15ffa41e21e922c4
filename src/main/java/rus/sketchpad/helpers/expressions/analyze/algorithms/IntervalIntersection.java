/*
 * Intersects two domains made of intervals. Easy cases (an empty side, a whole-line side, two
 * single intervals) are settled at once. Otherwise the first overlapping pair of left and right
 * intervals is found and wrapped in a lazy domain. That domain's cursor, an IntersectionIterator,
 * walks both interval lists in step and yields each overlap clipped to the bounds. The iterator
 * keeps the current pair of cursors and caches the pairs one step ahead and one step back, so each
 * step searches at most once.
 */
package rus.sketchpad.helpers.expressions.analyze.algorithms;

import app.domain.Domain;
import app.domain.EmptyDomain;
import app.domain.Interval;
import app.domain.IntervalDomain;
import rus.sketchpad.helpers.expressions.analyze.util.Cursor;
import rus.sketchpad.helpers.expressions.analyze.util.IteratorOutOfRangeException;

/** Utilities for intersecting domains. */
public class IntervalIntersection {
    /** Intersect two domains, maybe even infinite.
     * @param domain1 the first domain.
     * @param domain2 the second domain.
     * @param bounds the iteration bounds.
     * @return the intersection of the domains.
     */
    public static Domain intersect(final Domain domain1, final Domain domain2, final Interval bounds) {
        // Both inputs are simplified first, and EmptyDomain is tested by identity, so only the
        // shared instance counts as empty.
        final Domain simplifiedLeft = DegenerateSimplifier.simplify(domain1);
        final Domain simplifiedRight = DegenerateSimplifier.simplify(domain2);

        if (simplifiedLeft == EmptyDomain.INSTANCE || simplifiedRight == EmptyDomain.INSTANCE) {
            return EmptyDomain.INSTANCE;
        }

        // A whole-line side adds no restriction, so the other simplified domain is returned as it
        // is.
        if (simplifiedLeft instanceof IntervalDomain) {
            if (((IntervalDomain) simplifiedLeft).getInterval().equals(Interval.WHOLE_LINE)) {
                return simplifiedRight;
            }
        }

        if (simplifiedRight instanceof IntervalDomain) {
            if (((IntervalDomain) simplifiedRight).getInterval().equals(Interval.WHOLE_LINE)) {
                return simplifiedLeft;
            }
        }

        // With two single intervals the bounds play no part: [0,2] and [1,3] give an
        // IntervalDomain of [1,2], while [0,1] and [2,3] give the empty domain.
        if (simplifiedLeft instanceof IntervalDomain && simplifiedRight instanceof IntervalDomain) {
            final IntervalDomain left = (IntervalDomain) simplifiedLeft;
            final IntervalDomain right = (IntervalDomain) simplifiedRight;

            if (!left.getInterval().intersects(right.getInterval())) {
                return EmptyDomain.INSTANCE;
            }

            return IntervalDomain.of(left.getInterval().intersect(right.getInterval()));
        }

        // For each left interval visited, the right domain is scanned from the position its
        // cursor() returns. The scan goes forward until a right interval lies after the left one,
        // then backward until one lies before it. The first overlapping pair seeds a lazy result,
        // and the iteration stops.
        final Domain result = (Domain) ListIteration.iterate(simplifiedLeft, new ListIteration.Callback<Interval>() {
            @Override
            public void visit(ListIteration iteration, Interval interval) {
                for (Cursor iterator = simplifiedRight.cursor(); !iterator.isAtEnd(); iterator.next()) {
                    final Interval i = (Interval) iterator.value();

                    if (i.intersects(interval)) {
                        iteration.setResult(lazyIntersection(iteration.getCursor(), iterator, bounds));
                        iteration.stop();
                        return;
                    } else if (i.isAfter(interval)) {
                        break;
                    }
                }

                for (Cursor iterator = simplifiedRight.cursor(); !iterator.isAtStart(); iterator.previous()) {
                    final Interval i = (Interval) iterator.value();

                    if (i.intersects(interval)) {
                        iteration.setResult(lazyIntersection(iteration.getCursor(), iterator, bounds));
                        iteration.stop();
                        return;
                    } else if (i.isBefore(interval)) {
                        break;
                    }
                }
            }
        });

        // If no pair overlapped, no result was set, and the empty domain is returned.
        return null != result ? result : EmptyDomain.INSTANCE;
    }

    /**
     * Each call of cursor() builds an iterator from fresh copies, so the captured seed cursors
     * never move and every cursor of the result starts at the same pair.
     */
    private static Domain lazyIntersection(final Cursor leftCursor,
                                           final Cursor rightCursor,
                                           final Interval bounds) {
        return new Domain() {
            @Override
            public Cursor cursor() {
                return new IntersectionIterator(leftCursor.copy(), rightCursor.copy(), bounds);
            }
        };
    }

    /**
     * A position is a pair of cursors, one in each interval list; its value is their overlap.
     */
    private static final class IntersectionIterator implements Cursor {
        /**
         * Every produced interval is clipped to these bounds, and a pair lying outside them ends
         * the iteration.
         */
        private final Interval bounds;

        private Cursor leftCursor;
        private Cursor rightCursor;
        /**
         * These are the pairs one step ahead and one step back. They stay null until
         * computeForwardBounds or computeBackwardBounds fills them, and the two cursors of a pair
         * are always set or cleared together.
         */
        private Cursor nextLeftCursor;
        private Cursor nextRightCursor;
        private Cursor prevLeftCursor;
        private Cursor prevRightCursor;

        /**
         * Holds the overlap of the current pair within the bounds, or null when the position has
         * no value.
         */
        private Interval currentValue;

        IntersectionIterator(final Cursor leftCursor,
                             final Cursor rightCursor,
                             final Interval bounds) {
            this.bounds = bounds;
            this.leftCursor = leftCursor;
            this.rightCursor = rightCursor;
            // The first pair's value is computed at once, so value() works straight after
            // construction.
            updateValue();
        }

        IntersectionIterator(final IntersectionIterator o) {
            bounds = o.bounds;
            this.leftCursor = o.leftCursor.copy();
            this.rightCursor = o.rightCursor.copy();

            if (null != o.nextLeftCursor && null != o.nextRightCursor) {
                this.nextLeftCursor = o.nextLeftCursor.copy();
                this.nextRightCursor = o.nextRightCursor.copy();
            }

            if (null != o.prevLeftCursor && null != o.prevRightCursor) {
                this.prevLeftCursor = o.prevLeftCursor.copy();
                this.prevRightCursor = o.prevRightCursor.copy();
            }

            this.currentValue = o.currentValue;
        }

        @Override
        public boolean isAtStart() {
            // A position with a value is never a boundary. If either interval lies wholly outside
            // the bounds, both isAtStart and isAtEnd report true, so iteration stops in either
            // direction. Two in-range intervals that merely miss each other report false from
            // both.
            if (null != currentValue) {
                return false;
            }

            if (leftCursor.isAtStart() || rightCursor.isAtStart()) {
                return true;
            }

            if (leftCursor.isAtEnd() || rightCursor.isAtEnd()) {
                return false;
            }

            return !((Interval) leftCursor.value()).intersects(bounds)
                || !((Interval) rightCursor.value()).intersects(bounds);
        }

        @Override
        public boolean isAtEnd() {
            if (null != currentValue) {
                return false;
            }

            if (leftCursor.isAtEnd() || rightCursor.isAtEnd()) {
                return true;
            }

            if (leftCursor.isAtStart() || rightCursor.isAtStart()) {
                return false;
            }

            return !((Interval) leftCursor.value()).intersects(bounds)
                || !((Interval) rightCursor.value()).intersects(bounds);
        }

        @Override
        public void next() {
            // The search starts from the current pair, so it must run before the pair is shifted.
            // The old pair is kept as the previous one, so a following previous() returns to it
            // with no search.
            computeForwardBounds();
            prevLeftCursor = leftCursor;
            prevRightCursor = rightCursor;
            leftCursor = nextLeftCursor;
            rightCursor = nextRightCursor;
            nextLeftCursor = null;
            nextRightCursor = null;
            updateValue();
        }

        @Override
        public void previous() {
            computeBackwardBounds();
            nextLeftCursor = leftCursor;
            nextRightCursor = rightCursor;
            leftCursor = prevLeftCursor;
            rightCursor = prevRightCursor;
            prevLeftCursor = null;
            prevRightCursor = null;
            updateValue();
        }

        @Override
        public Interval value() {
            if (null == currentValue) {
                throw new IteratorOutOfRangeException();
            }
            return currentValue;
        }

        @Override
        public Cursor copy() {
            return new IntersectionIterator(this);
        }

        private void computeForwardBounds() {
            if (null != nextLeftCursor && null != nextRightCursor) {
                return;
            }

            // Searches forward for the next pair that overlaps within the bounds. lt stays true
            // while every right interval checked for the current left one lies before it. If the
            // right list runs out or passes the bounds while lt is still true, the search stops.
            // Otherwise the left cursor moves on and the right scan restarts from the current
            // right position. The first step reads both current values, so this must not run from
            // a pair with a cursor off its list.
            Cursor left = leftCursor.copy();
            Cursor right = rightCursor.copy();
            boolean lt = true;

            do {
                lt &= ((Interval) right.value()).isBefore((Interval) left.value());
                right.next();

                if (right.isAtEnd() || ((Interval) right.value()).isAfter((Interval) left.value())
                               ||  ((Interval) right.value()).isAfter(bounds)) {
                    // A left interval in a gap between right intervals is passed over.
                    if (lt && (right.isAtEnd() || ((Interval) right.value()).isAfter(bounds))) {
                        break;
                    }

                    lt = true;
                    // Worked example with bounds [0,10], left intervals [0,1] and [2,3], right
                    // interval [0.5,2.5], starting from the pair [0,1] and [0.5,2.5]. lt turns
                    // false and right reaches its end. Left moves to [2,3] and right restarts at
                    // [0.5,2.5]. That pair overlaps, so the next value is [2,2.5].
                    left.next();

                    if (left.isAtEnd()) {
                        break;
                    }

                    right = rightCursor.copy();
                }
                // stop once the left interval passes the bounds or meets the right one
            } while (!((Interval) left.value()).isAfter(bounds)
                    && !((Interval) left.value()).intersects((Interval) right.value()));

            // After a break, a cursor may be at its end or past the bounds, which makes the new
            // position report isAtEnd.
            nextLeftCursor = left;
            nextRightCursor = right;
        }

        private void computeBackwardBounds() {
            if (null != prevLeftCursor && null != prevRightCursor) {
                return;
            }

            // Mirrors computeForwardBounds: gt tracks whether every right interval checked lies
            // after the left one, and the scan moves with previous(), stopping at starts and at
            // intervals before the bounds.
            Cursor left = leftCursor.copy();
            Cursor right = rightCursor.copy();
            boolean gt = true;

            do {
                gt &= ((Interval) right.value()).isAfter((Interval) left.value());
                right.previous();

                if (right.isAtStart() || ((Interval) right.value()).isBefore((Interval) left.value())
                               || ((Interval) right.value()).isBefore(bounds)) {
                    if (gt && (right.isAtStart() || ((Interval) right.value()).isBefore(bounds))) {
                        break;
                    }

                    gt = true;
                    left.previous();

                    if (left.isAtStart()) {
                        break;
                    }

                    right = rightCursor.copy();
                }
                // stop once the left interval passes the bounds or meets the right one
            } while (!((Interval) left.value()).isBefore(bounds)
                    && !((Interval) left.value()).intersects((Interval) right.value()));

            prevLeftCursor = left;
            prevRightCursor = right;
        }

        private void updateValue() {
            // If either cursor is off its range, the position has no value and value throws.
            // The same holds when the pair does not overlap inside the bounds.
            if (leftCursor.isAtEnd() || rightCursor.isAtEnd()
               || leftCursor.isAtStart() || rightCursor.isAtStart()
               || !((Interval) leftCursor.value()).intersects((Interval) rightCursor.value())
               || !((Interval) leftCursor.value()).intersects(bounds)
               || !((Interval) rightCursor.value()).intersects(bounds)) {
                currentValue = null;
            } else {
                // For example, [0,1] and [0.5,2.5] within bounds [0,10] give [0.5,1].
                currentValue = ((Interval) leftCursor.value())
                   .intersect((Interval) rightCursor.value()).intersect(bounds);
            }
        }
    }
}
