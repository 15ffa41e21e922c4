package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * What is known of a function restricted to an interval of its argument: whether it is constant
 * there, and its value.
 */
public interface Restriction extends Hints {

    /**
     * Nothing known.
     */
    Restriction NONE = new Restriction() {
        // NONE is never constant, so its constantValue always throws.
        public boolean isConstant() {
            return false;
        }

        public double constantValue() {
            throw new IllegalStateException("Not a constant");
        }
    };

    /**
     * constantValue may be called only after isConstant returned true.
     */
    boolean isConstant();

    double constantValue();
}
