package rus.sketchpad.helpers.expressions.oldAnalyze.polynom;

import org.junit.Test;

import app.math.interval.Interval;

/**
 * x^6 - 3x^2 - 2 (the double complex roots of (x^2 + 1)^2 times x^2 - 2) makes the eigenvalue
 * iteration give up; the roots search reports it instead of failing on the missing result.
 */
public class PolynomialsTest {

    @Test(expected = ArithmeticException.class)
    public void unconvergedRootsAreReported() {
        Polynomials.realRootsIn(new double[] {-2, 0, -3, 0, 0, 0, 1}, Interval.unbounded());
    }
}
