/*
 * Relation that every real number satisfies. Its one shared instance returns any domain as its own
 * intersection, and it contains and intersects every domain.
 */
package interval.transform;

import app.math.interval.IntervalRelation;

import java.util.Collections;
import java.util.List;

public class AllReals implements IntervalRelation {
    public final static AllReals INSTANCE = new AllReals();

    private AllReals() {
    }

    public List intersection(Domain domain) {
        return Collections.singletonList(domain);
    }

    public boolean contains(Domain domain) {
        return true;
    }

    public boolean intersects(Domain domain) {
        return true;
    }
}
