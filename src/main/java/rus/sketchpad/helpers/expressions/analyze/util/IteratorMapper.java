package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Maps the values of element iterators by a {@link Transform}.
 */
public final class IteratorMapper {

    public interface Transform {
        Object transform(Object o);
    }

    private IteratorMapper() {
    }

    /**
     * Transform is wrapped as a Cursors.Mapper, and the mapping itself is left to Cursors.map.
     */
    public static ElementIterator map(Cursor cursor, final Transform transform) {
        return Cursors.map(cursor, new Cursors.Mapper() {
            public Object apply(Object o) {
                return transform.transform(o);
            }
        });
    }
}
