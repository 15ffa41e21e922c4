/*
 * Checks formula objects over measured values and functions, built as the measuring tools and the
 * calculator build them. Each test starts from a fresh fixture construction in which the distance
 * from a to b is 5. The expression helper creates a formula object and adds it to the sheet in a
 * transaction. The tests check its value, its parents and its rendered text, and check that the
 * value follows moved points and edited functions. The calculator test evaluates formulas directly
 * and checks how parse errors and unknown names are reported.
 */
package rus.sketchpad.model.impl.decorative.components;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import app.colors.TexText;
import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.helpers.expressions.parser.ParseException;
import rus.sketchpad.helpers.scripting.ScriptException;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;

/** Job: formulas over measured values and functions, as the measuring tools and the calculator make them. */
public class ExpressionFormulaTest {
    private ProgramFixture program;
    private ProgramFixture.Construction c;
    private ISheet sheet;
    private String dist;

    @Before
    public void start() throws Exception {
        program = new ProgramFixture();
        c = program.build();
        sheet = program.sheet();
        // Formula text for the distance from a to b, built by splicing the point uids into the
        // source.
        dist = "dist( " + c.a.getUid() + " ; " + c.b.getUid() + " )";
    }

    /**
     * Creates an expression with the given formula and the calculation result format. It adds any
     * extra objects before the expression, all in one transaction that is committed before the
     * expression is returned.
     */
    private TextObject expression(String source, ICanvasObject... more) throws Exception {
        TextObject expression = SheetObjects.createExpression(sheet);
        ExpressionGlue glue = (ExpressionGlue) expression.getGlue();
        glue.setScriptAndFormula(ScriptSource.ofExpression(source));
        glue.setResultFormatPattern(sheet.getWorkbook().getConstructionDefaults().getExpressionTemplate().getCalculationFormat());
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        for (ICanvasObject object : more)
            tx.execute(new CreateObjectsAction(sheet.getRootFrame(), object));
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), expression));
        tx.commit();
        return expression;
    }

    @Test
    public void measuredFormulaFollowsThePoints() throws Exception {
        // The distance is 5, so the value is 5·2 + √16 = 14.
        TextObject e = expression(dist + " * 2 + sqrt(16)");
        assertEquals(14.0, e.value(), 1e-9);
        assertTrue(e.getParents().containsAll(Arrays.asList(c.a, c.b)));
        // Renders the expression's format pattern to text, which must show the formula and the
        // result.
        String shown = new TexText(((TexText) e.getFormatPattern()).getDocument()).getText();
        assertTrue("formula and result are shown: " + shown, shown.contains("\\sqrt{16}") && shown.contains("14.0"));
        // b moves to (7, 5); the distance becomes √(6² + 4²) = √52, and the value becomes 2√52 +
        // 4.
        c.b.move(new Vector2D(3, 0));
        assertEquals(2 * Math.sqrt(36 + 16) + 4, e.value(), 1e-9);
    }

    @Test
    public void formulaWithAFunctionAndItsDerivative() throws Exception {
        AbstractFunctionComponent f = SheetObjects.createScalarFunction(sheet, SheetObjects.SINGLE_VARIABLE);
        f.setSource(ScriptSource.ofExpression("x^3 - 2*x"));
        // f(2) = 8 − 4 = 4, and f'(5) = 3·25 − 2 = 73, with the distance of 5 used as the point of
        // differentiation.
        TextObject e = expression(f.getUid() + "(2) + diff(" + f.getUid() + "; " + dist + ")", f);
        assertEquals(4 + (3 * 25 - 2), e.value(), 1e-6);
        // Changing f's formula must change the expression's value: with x², f(2) = 4 and f'(5) =
        // 10.
        f.setSource(ScriptSource.ofExpression("x^2"));
        assertEquals(4 + 2 * 5, e.value(), 1e-6);
    }

    @Test
    public void calculatorEvaluatesAndReportsErrors() throws Exception {
        ScriptingContext calculator = sheet.getScriptingContext();
        // 5 + 2³ = 13.
        assertEquals(13.0, ((Number) calculator.evaluate(ScriptSource.ofExpression(dist + " + 2^3"))).doubleValue(), 1e-9);
        // π is written as the Greek letter itself.
        assertEquals(1.0, ((Number) calculator.evaluate(ScriptSource.ofExpression("sin(\u03c0/2)"))).doubleValue(), 1e-9);
        assertFalse(ScriptSource.ofExpression("2*(").isValid());
        assertFalse("an unclosed comment is a parse error", ScriptSource.ofExpression("1 /* 2").isValid());
        try {
            calculator.evaluate(ScriptSource.ofExpression("2*("));
            fail("a broken formula was evaluated");
        } catch (ScriptException e) {
            // The ParseException is found two levels down the cause chain of the ScriptException.
            assertTrue(e.getCause().getCause() instanceof ParseException);
        }
        try {
            calculator.evaluate(ScriptSource.ofExpression("dist(nosuch; " + c.a.getUid() + ")"));
            fail("an unknown name was evaluated");
        } catch (ScriptException e) {
            // The error message must name the unknown identifier.
            assertTrue(e.getMessage().contains("nosuch"));
        }
    }
}
