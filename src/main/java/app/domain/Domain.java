package app.domain;

import rus.sketchpad.helpers.expressions.analyze.util.Cursor;
import rus.sketchpad.helpers.expressions.analyze.util.CursorSource;
import rus.sketchpad.helpers.expressions.analyze.util.ElementIterator;
import rus.sketchpad.helpers.expressions.analyze.util.ElementIterators;
import rus.sketchpad.helpers.expressions.analyze.util.Enumerable;
import rus.sketchpad.helpers.expressions.analyze.util.IntervalCollection;
import rus.sketchpad.helpers.expressions.analyze.util.IntervalSet;

/**
 * The domain is enumerated as a sequence of intervals.
 */
public interface Domain extends Enumerable, CursorSource {

    /*
     * The intervals are walked by cursor(), iterator() or intervals() (the same walk), or listed by
     * createIntervals(). A domain defines one of the four; the defaults lead each to it:
     * intervals -> iterator -> cursor -> createIntervals -> intervals.
     */

    default ElementIterator intervals() {
        return ElementIterators.of(iterator());
    }

    default Cursor cursor() {
        return createIntervals().cursor();
    }

    default IntervalCollection createIntervals() {
        return IntervalSet.of(intervals());
    }
}
