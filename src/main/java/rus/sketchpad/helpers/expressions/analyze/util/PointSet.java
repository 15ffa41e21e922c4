package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Analysis result made of the values a function takes on an interval when there are only a few
 * (for example the signs -1, 0, 1 of sign(x)), kept sorted and without repeats. An empty set means
 * nothing is known; a single value means the function is constant there.
 */
public interface PointSet extends AnalysisResult, Restriction {

    int size();

    double get(int index);

    boolean contains(double value);

    double[] toArray();

    /**
     * The Restriction methods are given defaults here, so implementations only supply the four
     * above.
     */
    default boolean isConstant() {
        return size() == 1;
    }

    /**
     * This throws unless the set holds exactly one value; the empty set is not constant.
     */
    default double constantValue() {
        if (size() != 1) {
            throw new IllegalStateException("Not a constant");
        }
        return get(0);
    }
}
