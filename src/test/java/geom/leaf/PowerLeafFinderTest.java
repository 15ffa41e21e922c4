/*
 * leaves builds (x^2 + y^2 - 1)^exponent, gives it to a CurveSegmentJoiner with the square [-2, 2]
 * × [-2, 2], and returns the number of curves traceCurves finds. The test expects one curve when
 * the exponent is 2 and none when it is -1.
 */
package geom.leaf;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import app.numeric.CurveSegmentJoiner;
import expr.BinaryNode;
import expr.ConstantNode;
import expr.ExpressionNode;
import expr.Group;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.helpers.expressions.Operator;
import rus.sketchpad.helpers.expressions.parser.ExpressionParser;
import rus.sketchpad.helpers.runtime.Runtime;

/** Job: an implicit curve that is a power of the unit circle's equation, traced as ImplicitPlotGlue does. */
public class PowerLeafFinderTest {
    private static int leaves(int exponent) throws Exception {
        Runtime runtime = new ProgramFixture().sheet().getScriptingContext().getRuntime();
        // The parser returns a tree whose child 0 is the expression itself; that node becomes the
        // base of the power.
        ExpressionNode circle = (ExpressionNode) new ExpressionParser().parseCached("x^2 + y^2 - 1").getChild(0);
        // The power node is built by hand around the parsed base and wrapped in a Group, like a
        // parsed expression.
        Group power = new Group(new BinaryNode(Operator.POW, circle, new ConstantNode(Integer.valueOf(exponent))));
        Range[] bounds = new Range[] {new Range(-2, 2), new Range(-2, 2)};
        // The variable names are listed in the same order as the two ranges, so x pairs with the
        // first range and y with the second.
        return new CurveSegmentJoiner(power, runtime, Arrays.asList("x", "y"), bounds, 2, 0.0001, 0.001, 0.05)
                .traceCurves(0.01).size();
    }

    @Test
    public void positivePowerHasTheZerosOfItsBaseAndNegativePowerHasNone() throws Exception {
        // Squaring keeps the zero set of the base, the unit circle, so exactly one closed curve is
        // expected inside the square.
        assertEquals(1, leaves(2));
        assertEquals("(x^2 + y^2 - 1)^-1 is never 0", 0, leaves(-1));
    }
}
