package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Bidirectional cursor over a sequence (of intervals, points, function elements ...). The cursor
 * may step one place beyond either end; value() is defined only between the ends, and a cursor
 * over an empty sequence is beyond both ends at once.
 * <p>
 * The end tests go by several names in the callers (isBeyondStart, isStart, isAtStart, atStart,
 * isBeforeStart and isBeyondEnd, isEnd, isAtEnd, atEnd, isAfterEnd): an implementation overrides
 * one name of each family and the others follow it.
 */
public interface Cursor {

    void next();

    void previous();

    /**
     * ArrayIteratorBase and the empty cursors throw IteratorOutOfRangeException beyond either end.
     */
    Object value();

    /**
     * @return an independent cursor at the same position
     */
    Cursor copy();

    /**
     * The five start names form a ring of defaults, each calling the next. If none is overridden,
     * the calls recurse until StackOverflowError.
     */
    default boolean isBeyondStart() {
        return isStart();
    }

    default boolean isStart() {
        return isAtStart();
    }

    default boolean isAtStart() {
        return atStart();
    }

    default boolean atStart() {
        return isBeforeStart();
    }

    default boolean isBeforeStart() {
        return isBeyondStart();
    }

    /**
     * The end names form the same ring, with the same rule.
     */
    default boolean isBeyondEnd() {
        return isEnd();
    }

    default boolean isEnd() {
        return isAtEnd();
    }

    default boolean isAtEnd() {
        return atEnd();
    }

    default boolean atEnd() {
        return isAfterEnd();
    }

    default boolean isAfterEnd() {
        return isBeyondEnd();
    }
}
