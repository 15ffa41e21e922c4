/*
 * Holds DEFAULT, an anonymous PointSet of size zero, so the inherited isConstant gives false and
 * constantValue throws.
 */
package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Shared point sets.
 */
public final class PointSetConstants {

    /**
     * The empty set: no distinguished values. Read-only.
     */
    public static final PointSet DEFAULT = new PointSet() {
        public int size() {
            return 0;
        }

        // Any index is out of range here, since size is zero.
        public double get(int index) {
            throw new IndexOutOfBoundsException("Empty point set");
        }

        public boolean contains(double value) {
            return false;
        }

        public double[] toArray() {
            return new double[0];
        }

        public String toString() {
            return "[]";
        }
    };

    private PointSetConstants() {
    }
}
