package app.domain;

import rus.sketchpad.helpers.expressions.analyze.util.Cursor;
import rus.sketchpad.helpers.expressions.analyze.util.SingleCursor;

/**
 * A domain that is exactly one interval, walked by a single-interval cursor. The three constants
 * cover the whole line and the two rays that meet at 0.
 */
public class IntervalDomain implements Domain {
    public static final Domain REAL_LINE = new IntervalDomain(Interval.WHOLE_LINE);
    public static final Domain NON_NEGATIVE_RAY = new IntervalDomain(Interval.POSITIVE_RAY);
    public static final Domain NON_POSITIVE_RAY = new IntervalDomain(Interval.NEGATIVE_RAY);
    
    private final Interval interval;
    
    private IntervalDomain(Interval interval) {
        this.interval = interval;
    }
    
    public static Domain of(Interval interval) {
        return new IntervalDomain(interval);
    }
    
    public Interval getInterval() {
        return interval;
    }

    @Override
    public Cursor cursor() {
        // A new cursor is built on each call, so separate walks do not share position.
        return new SingleCursor(interval);
    }
    
}
