/*
 * Builds 1/x as a single-variable function on a new sheet, analyses it on [-5, 5] and evaluates
 * the result with FunctionEvaluator. A point inside a piece gives the plain value, while the pole
 * at 0 and points outside the range on either side must each throw IllegalArgumentException.
 */
package rus.sketchpad.helpers.expressions.analyze.algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import functions.AnalyticFunction;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.decorative.components.functions.UnivariateScalarFunction;

/**
 * 1/x on [-5, 5] has the pieces [-5, 0) and (0, 5]: a point in the gap between them or past the last
 * one is refused with IllegalArgumentException.
 */
public class FunctionEvaluatorTest {

    @Test
    public void pointOutsideThePiecesIsRefused() throws Exception {
        ISheet sheet = new ProgramFixture().sheet();
        UnivariateScalarFunction f = (UnivariateScalarFunction) SheetObjects.createScalarFunction(sheet, SheetObjects.SINGLE_VARIABLE);
        f.setSource(ScriptSource.ofExpression("1/x"));
        AnalyticFunction analyzed = f.analyzedFunction(-5, 5);
        // At 2 the value is 1/2 = 0.5.
        assertEquals(0.5, FunctionEvaluator.evaluate(analyzed, 2), 1e-12);
        // 0 falls in the gap between the pieces; 7 and -7 lie past either end of the range.
        for (double point : new double[] {0, 7, -7}) {
            try {
                FunctionEvaluator.evaluate(analyzed, point);
                fail("evaluated at " + point);
            } catch (IllegalArgumentException expected) {
                // not defined there
            }
        }
    }
}
