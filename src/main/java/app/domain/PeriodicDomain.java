package app.domain;

import rus.sketchpad.helpers.expressions.analyze.util.Cursor;

/**
 * A domain made of one base interval repeated every period in both directions, walked by a cursor
 * that never reaches a start or an end.
 */
public class PeriodicDomain implements Domain {
    private final Interval base;
    private final double period, precision;
    
    private PeriodicDomain(Interval base, double period, double precision) {
        this.base = base;
        this.period = period;
        this.precision = precision;
    }
    
    public static Domain create(Interval base, double period, double precision) {
        // The period may fall short of the base length by up to precision. Base length 2, period
        // 1.99 and precision 0.02 give 2.01 < 2, which is false, so the domain is accepted.
        if (period + precision < base.length())
            throw new IllegalArgumentException("Period can not be less than length of base definition domain.");
        
        return new PeriodicDomain(base, period, precision);
    }
    
    @Override
    public Cursor cursor() {
        return new PeriodicIterator();
    }
    
    public Interval getBase() {
        return base;
    }
    
    public double getPeriod() {
        return period;
    }
    
    public double getPrecision() {
        return precision;
    }

    /** Unbounded cursor over the base interval shifted by whole periods. */
    private final class PeriodicIterator implements Cursor {
        /**
         * Whole-period offset from the base. It has no bounds, so a walk over this cursor must
         * stop by its own rule.
         */
        private int index = 0;
        
        private transient Interval current;

        PeriodicIterator() {
            updateCurrent();
        }

        @Override
        public boolean isStart() {
            return false;
        }

        @Override
        public boolean isEnd() {
            return false;
        }

        @Override
        public void next() {
            ++index;
            updateCurrent();
        }

        @Override
        public void previous() {
            --index;
            updateCurrent();
        }

        private void updateCurrent() {
            // The current interval is rebuilt on each move. Index -2 with period 3 shifts the base
            // by -6.
            current = Interval.shift(base, period*index);
        }

        @Override
        public Interval value() {
            return current;
        }

        @Override
        public Cursor copy() {
            // The constructor first computes the interval at index 0, so index and current are
            // then overwritten to copy the position.
            final PeriodicIterator copy = new PeriodicIterator();
            
            copy.index = index;
            copy.current = current;
            
            return copy;
        }

        @Override
        public String toString() {
            return "PeriodicDomain[... " + base + "+" + index + " ...]";
        }
    }
}
