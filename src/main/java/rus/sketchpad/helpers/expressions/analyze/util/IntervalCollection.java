package rus.sketchpad.helpers.expressions.analyze.util;

import app.domain.Interval;

/**
 * An ordered collection of intervals; its cursor walks them from the first.
 */
public interface IntervalCollection extends Enumerable {

    int size();

    /**
     * Index 0 is the first interval, the one the cursor starts at.
     */
    Interval get(int index);

    /**
     * @return an independent copy
     */
    IntervalCollection copy();
}
