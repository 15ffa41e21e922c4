package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Iterator whose values are those of another iterator passed through a mapper.
 */
public final class MappedIterator {

    public interface Mapper extends Cursors.Mapper {
    }

    private MappedIterator() {
    }

    /**
     * This does the same as Mappers.map and IteratorMapper.map: all of them hand off to
     * Cursors.map.
     */
    public static ElementIterator map(Cursor cursor, Cursors.Mapper mapper) {
        return Cursors.map(cursor, mapper);
    }
}
