/*
 * Checks that adaptive rasterizing of y = x² over [0, 1] keeps sampling right after a narrow gap.
 * The curve is undefined on the open interval (0.235, 0.245), and the test walks the resulting
 * node list to find the first real sample past that gap.
 */
package rus.sketchpad.helpers.rasterizing;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rus.sketchpad.helpers.ParametricCurve;
import rus.sketchpad.model.Vector2D;

public class AdaptiveRasterizerTest {

    /** y = x^2 undefined only on (0.235, 0.245): the curve goes on right after the gap. */
    @Test(timeout = 10000)
    public void curveResumesRightAfterANarrowGap() {
        ParametricCurve curve = new ParametricCurve() {
            public Type type() {
                return Type.Y_FROM_X;
            }

            public Vector2D vector(double x) {
                // Null marks x as outside the curve; both 0.235 and 0.245 stay defined because the
                // comparisons are strict.
                return x > 0.235 && x < 0.245 ? null : new Vector2D(x, x * x);
            }
        };
        AdaptiveRasterizer rasterizer = new AdaptiveRasterizer(0, 1, -10, 10, 0.01, 1e-3, 100000, 0.1, false);
        rasterizer.addSegment(0, 1);
        LocusNode node = rasterizer.rasterize(curve, 4).getStart();
        // Skips empty nodes and every node before 0.245, so the loop stops at the first real
        // sample at or past the gap's end.
        while (node.isEmpty() || node.getParameter() < 0.245) {
            node = node.getNext();
        }
        // That sample must lie below 0.25, within 0.005 of the gap's end.
        assertTrue("first point after the gap at x=" + node.getParameter(), node.getParameter() < 0.25);
    }
}
