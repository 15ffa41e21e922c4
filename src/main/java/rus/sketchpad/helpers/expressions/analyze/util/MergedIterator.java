package rus.sketchpad.helpers.expressions.analyze.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Merges ascending cursors of Comparable values into one ascending cursor; values that compare
 * equal in several sources appear once. Each source cursor stands at the first of its values not
 * below the current value, so the sources are read lazily (they may be endless).
 */
public final class MergedIterator implements ElementIterator {

    private final Cursor[] cursors;
    /**
     * beforeStart is set when previous() finds no earlier value. The sources are then left at
     * their first values, so next() only has to clear the flag.
     */
    private boolean beforeStart;

    public MergedIterator(Collection sources) {
        this.cursors = new Cursor[sources.size()];
        int i = 0;
        for (Iterator it = sources.iterator(); it.hasNext();) {
            // The sources are copied, so the merge never moves the caller's cursors.
            cursors[i] = ((Cursor) it.next()).copy();
            // A source parked before its first value (Subdivision's points at LEFT) is moved onto
            // it, so that it stands at its first value like the others.
            if (cursors[i].isBeyondStart() && !cursors[i].isBeyondEnd()) {
                cursors[i].next();
            }
            i++;
        }
        this.beforeStart = false;
    }

    private MergedIterator(Cursor[] cursors, boolean beforeStart) {
        // Every source is copied, so copy() and the original move independently.
        this.cursors = new Cursor[cursors.length];
        for (int i = 0; i < cursors.length; i++) {
            this.cursors[i] = cursors[i].copy();
        }
        this.beforeStart = beforeStart;
    }

    /**
     * Values of all sources must be mutually Comparable, or this throws ClassCastException.
     */
    private static int compare(Object a, Object b) {
        return ((Comparable) a).compareTo(b);
    }

    /**
     * This returns null when every source is beyond its end; value(), next() and isBeyondEnd read
     * that null as "beyond the end".
     */
    private Object lowest() {
        Object best = null;
        for (int i = 0; i < cursors.length; i++) {
            if (!cursors[i].isBeyondEnd()) {
                final Object v = cursors[i].value();
                if (best == null || compare(v, best) < 0) {
                    best = v;
                }
            }
        }
        return best;
    }

    public Object value() {
        final Object v = beforeStart ? null : lowest();
        if (v == null) {
            throw new IteratorOutOfRangeException();
        }
        return v;
    }

    public void next() {
        if (beforeStart) {
            beforeStart = false;
            return;
        }
        // Beyond the end, next does nothing.
        final Object current = lowest();
        if (current == null) {
            return;
        }
        // Every source holding the current value is advanced, so a value shared by several sources
        // appears once. For example, [1, 2] and [2, 3] give 1, 2, 3.
        for (int i = 0; i < cursors.length; i++) {
            if (!cursors[i].isBeyondEnd() && compare(cursors[i].value(), current) == 0) {
                cursors[i].next();
            }
        }
    }

    public void previous() {
        if (beforeStart) {
            return;
        }
        // The previous value of each source is read on a copy, and the largest becomes the new
        // current value. Only the sources holding it are moved back. Example: at 3 in [1, 3] and
        // at 4 in [2, 4], the candidates are 1 and 2. The second source moves to 2, the first
        // stays at 3, and the current value is 2.
        final Cursor[] before = new Cursor[cursors.length];
        Object best = null;
        for (int i = 0; i < cursors.length; i++) {
            before[i] = cursors[i].copy();
            before[i].previous();
            if (!before[i].isBeyondStart()) {
                final Object v = before[i].value();
                if (best == null || compare(v, best) > 0) {
                    best = v;
                }
            }
        }
        // No source has an earlier value, so the sources stay where they are and only the flag is
        // set.
        if (best == null) {
            beforeStart = true;
            return;
        }
        for (int i = 0; i < cursors.length; i++) {
            if (!before[i].isBeyondStart() && compare(before[i].value(), best) == 0) {
                cursors[i] = before[i];
            }
        }
    }

    public ElementIterator copy() {
        return new MergedIterator(cursors, beforeStart);
    }

    /**
     * Beyond the end, this reports beyond the start as well only when no source has a value before
     * its position, that is, when the merge is empty.
     */
    public boolean isBeyondStart() {
        if (beforeStart) {
            return true;
        }
        if (lowest() != null) {
            return false;
        }
        // Beyond the end: beyond the start as well when nothing lies before.
        for (int i = 0; i < cursors.length; i++) {
            final Cursor c = cursors[i].copy();
            c.previous();
            if (!c.isBeyondStart()) {
                return false;
            }
        }
        return true;
    }

    public boolean isBeyondEnd() {
        if (beforeStart) {
            // Before the start, the sources stand at their first values, so all of them being
            // beyond the end means every source is empty.
            for (int i = 0; i < cursors.length; i++) {
                if (!cursors[i].isBeyondEnd()) {
                    return false;
                }
            }
            return true;
        }
        return lowest() == null;
    }
}
