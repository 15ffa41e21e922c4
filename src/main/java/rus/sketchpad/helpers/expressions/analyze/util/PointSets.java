package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Point set helpers.
 */
public final class PointSets {

    private PointSets() {
    }

    /**
     * The set is changed in place and returned; a value already present is ignored.
     */
    public static MutablePointSet add(MutablePointSet set, double value) {
        set.add(value);
        return set;
    }

    /**
     * @return a new set holding the points of both
     */
    public static PointSet union(PointSet a, PointSet b) {
        // Starting from a.toArray() leaves a and b unchanged. The result is sorted and free of
        // repeats whatever a and b hold.
        final MutablePointSet result = new MutablePointSet(a.toArray());
        for (int i = 0; i < b.size(); i++) {
            result.add(b.get(i));
        }
        return result;
    }
}
