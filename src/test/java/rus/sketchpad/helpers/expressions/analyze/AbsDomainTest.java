package rus.sketchpad.helpers.expressions.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import app.domain.Interval;
import functions.AnalyticFunction;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.helpers.expressions.analyze.algorithms.ElementCollector;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.decorative.components.functions.UnivariateScalarFunction;

/**
 * The analysis of a function on [-20, 20] (as its plot asks for it) keeps the pieces on both sides
 * of a break: abs(x) and sin(abs(x)) break at 0, sqrt(sin(x)) is defined on the negative side too.
 */
public class AbsDomainTest {

    @Test
    public void domainCoversBothSides() throws Exception {
        ISheet sheet = new ProgramFixture().sheet();
        UnivariateScalarFunction f = (UnivariateScalarFunction) SheetObjects.createScalarFunction(sheet, SheetObjects.SINGLE_VARIABLE);
        for (String source : new String[] {"abs(x)", "sin(abs(x))", "abs(x-1)", "sqrt(sin(x))"}) {
            f.setSource(ScriptSource.ofExpression(source));
            // The function is analysed on [-20, 20], the range its plot asks for.
            AnalyticFunction analyzed = f.analyzedFunction(-20, 20);
            List<Interval> domain = ElementCollector.collectAll(analyzed.getDomain());
            // -5 checks the negative side and 5 the positive. sqrt(sin(x)) is undefined at 5 (sin
            // 5 < 0), so 1 stands in for it, while sin(-5) > 0 keeps -5 defined.
            assertTrue(source + ": " + domain, domain.stream().anyMatch(i -> i.contains(-5.0)));
            assertTrue(source + ": " + domain, domain.stream().anyMatch(i -> i.contains(5.0) || i.contains(1.0)));
            // the elements (one per piece) match the domain
            assertEquals(source, domain.size(), ElementCollector.collectAll(analyzed.getElements()).size());
        }
    }

    /** sqrt(sin(x))+sqrt(cos(x)) is defined on [2k*pi, 2k*pi+pi/2] only; its domain is not lost. */
    @Test
    public void domainOfSumWithGaps() throws Exception {
        ISheet sheet = new ProgramFixture().sheet();
        UnivariateScalarFunction f = (UnivariateScalarFunction) SheetObjects.createScalarFunction(sheet, SheetObjects.SINGLE_VARIABLE);
        f.setSource(ScriptSource.ofExpression("sqrt(sin(x))+sqrt(cos(x))"));
        List<Interval> domain = ElementCollector.collectAll(f.analyzedFunction(-20, 20).getDomain());
        // sin and cos are both positive at 1.
        assertTrue(domain.toString(), domain.stream().anyMatch(i -> i.contains(1.0)));
        // At 2, cos is negative, so the sum is undefined there.
        assertTrue(domain.toString(), domain.stream().noneMatch(i -> i.contains(2.0)));
    }
}
