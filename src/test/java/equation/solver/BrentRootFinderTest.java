package equation.solver;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rus.sketchpad.helpers.expressions.Function1D;

/**
 * A sign change caused by a pole, as 1/x has at 0, brackets no root; the search must still end.
 */
public class BrentRootFinderTest {

    @Test(timeout = 10000)
    public void signChangeAtPoleEnds() {
        Function1D reciprocal = new Function1D() {
            public double eval(double x) {
                return 1 / x;
            }

            public Object eval(Object... args) {
                return eval(((Number) args[0]).doubleValue());
            }
        };
        // 1/x changes sign across 0 inside [−1, 2]; the test only needs the search to end inside
        // the bracket.
        double x = BrentRootFinder.findRoot(reciprocal, -1, 2, 1e-9);
        assertTrue(x >= -1 && x <= 2);
    }
}
