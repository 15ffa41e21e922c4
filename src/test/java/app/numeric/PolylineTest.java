package app.numeric;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PolylineTest {

    /** Below the range of a two-vertex polyline the start point is returned, without hanging. */
    @Test(timeout = 10000)
    public void pointBeforeTheStartOfASegmentIsTheStart() {
        Polyline line = new Polyline(new double[] {0, 3}, new double[] {0, 4});
        // Parameter −1 lies before the first vertex, so the point is clamped to (0, 0).
        assertArrayEquals(new double[] {0, 0}, line.pointAt(-1), 1e-9);
    }
}
