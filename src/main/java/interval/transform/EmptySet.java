/*
 * A single shared relation that holds nothing: intersection is always empty, and contains and
 * intersects always answer false. The private constructor keeps EMPTY as the only instance.
 */
package interval.transform;

import java.util.Collections;
import java.util.List;

import app.math.interval.IntervalRelation;

public class EmptySet implements IntervalRelation {
    public static final EmptySet EMPTY = new EmptySet();

    private EmptySet() {
    }

    public List intersection(Domain intersectWith) {
        return Collections.EMPTY_LIST;
    }

    public boolean contains(Domain preimageInterval) {
        return false;
    }

    public boolean intersects(Domain domain) {
        return false;
    }
}
