/*
 * Forwards to Cursors.map, so the result is whatever Cursors builds; the nested Mapper only
 * renames Cursors.Mapper.
 */
package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Maps the values of element iterators.
 */
public final class Mappers {

    public interface Mapper extends Cursors.Mapper {
    }

    private Mappers() {
    }

    public static ElementIterator map(Cursor cursor, Cursors.Mapper mapper) {
        return Cursors.map(cursor, mapper);
    }
}
