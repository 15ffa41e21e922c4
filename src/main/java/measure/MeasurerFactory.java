/*
 * Computes the oriented area of a shape by flattening its curves into line segments and summing
 * the shoelace cross products edge by edge. Each sub-path gets its closing edge back to its start,
 * whether it ends with a close, a new move or the end of the path.
 */
package measure;

import java.awt.Shape;
import java.awt.geom.PathIterator;

/**
 * Gives area measurers. The default one flattens the curves of the outline (flatness 1e-4) and
 * sums the shoelace formula over every closed sub-path.
 */
public final class MeasurerFactory {

    private static final double FLATNESS = 1e-4;

    /**
     * Holds only its final flatness and keeps all working values in locals, so one instance serves
     * every getDefault caller, while create hands out a separate one.
     */
    private static final AreaMeasurer DEFAULT = new FlatteningMeasurer(FLATNESS);

    private MeasurerFactory() {
    }

    public static AreaMeasurer getDefault() {
        return DEFAULT;
    }

    public static AreaMeasurer create() {
        return new FlatteningMeasurer(FLATNESS);
    }

    private static final class FlatteningMeasurer implements AreaMeasurer {
        private final double flatness;

        FlatteningMeasurer(double flatness) {
            this.flatness = flatness;
        }

        public double measure(Shape shape) {
            // A null shape gives NaN rather than an exception.
            if (shape == null) {
                return Double.NaN;
            }
            final PathIterator it = shape.getPathIterator(null, flatness);
            final double[] c = new double[6];
            double sum = 0;
            double startX = 0, startY = 0, lastX = 0, lastY = 0;
            boolean open = false;
            while (!it.isDone()) {
                switch (it.currentSegment(c)) {
                    case PathIterator.SEG_MOVETO:
                        if (open) {
                            // A move while an outline is still open first adds that outline's
                            // missing closing edge, back to its start.
                            sum += lastX * startY - startX * lastY;
                        }
                        startX = lastX = c[0];
                        startY = lastY = c[1];
                        open = true;
                        break;
                    case PathIterator.SEG_LINETO:
                        sum += lastX * c[1] - c[0] * lastY;
                        lastX = c[0];
                        lastY = c[1];
                        break;
                    case PathIterator.SEG_CLOSE:
                        sum += lastX * startY - startX * lastY;
                        // Resetting the current point to the start lets a line that follows a
                        // close, with no new move, continue from there.
                        lastX = startX;
                        lastY = startY;
                        open = false;
                        break;
                    default:
                        break;
                }
                it.next();
            }
            if (open) {
                sum += lastX * startY - startX * lastY;
            }
            // Example: the unit square (0,0),(1,0),(1,1),(0,1) with a close gives the terms 0, 1,
            // 1 and 0, a sum of 2, and a result of -1.
            return -sum / 2;
        }
    }
}
