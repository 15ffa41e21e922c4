package app.derive;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import expr.compiled.FastExpressionCompiler;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.helpers.expressions.EvaluableFunction;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.Function1D;
import rus.sketchpad.helpers.expressions.analyze.util.ExpressionUtils;
import rus.sketchpad.helpers.runtime.Runtime;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.IFunction1DObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;

/**
 * Derivatives of expressions that call another function of the sheet: f(x) = x^2, g(x) = f(x) + 1,
 * differentiated by the rules (chain rule through f's derivative), checked by value.
 */
public class FunctionDerivativesTest {

    @Test
    public void derivativesThroughACalledFunction() throws Exception {
        ISheet sheet = new ProgramFixture().sheet();
        AbstractFunctionComponent f = SheetObjects.createScalarFunction(sheet, SheetObjects.SINGLE_VARIABLE);
        f.setSource(ScriptSource.ofExpression("x^2"));
        AbstractFunctionComponent g = SheetObjects.createScalarFunction(sheet, SheetObjects.SINGLE_VARIABLE);
        // g calls f by its uid, so g's source names f and not a fixed function.
        g.setSource(ScriptSource.ofExpression(f.getUid() + "(x) + 1"));
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        // f and g are added to the sheet together, as one undo step.
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), Arrays.asList(f, g)));
        tx.commit();
        // evaluated once, as a plot does, so that g knows the functions it calls
        assertEquals(10.0, ((IFunction1DObject) g).eval(3.0), 1e-9);
        // The derivative is compiled against g's runtime, where f's uid can be called.
        Runtime runtime = ModelHelpers.getScripting(g).getRuntime();

        // g'(x) = 2x, as the root finder of the plot analysis takes it
        ExpressionNode dg = ExpressionUtils.derivative(g.getSource().getRootNode(), "x");
        Function1D dgAt = (Function1D) new FastExpressionCompiler().compile(dg, new String[] {"x"}, runtime);
        // g(x) = x^2 + 1, so g'(3) = 2·3 = 6.
        assertEquals(6.0, dgAt.eval(3.0), 1e-9);

        // F(x, y) = f(x) * y in g's runtime: dF/dx = 2x*y, dF/dy = x^2
        FunctionDerivatives derivatives = new FunctionDerivatives(runtime, Arrays.asList("x", "y"));
        // F = f(x)·y is parsed on its own, but f still resolves through the same runtime.
        EvaluableFunction[] gradient = derivatives.gradient(
                ScriptSource.ofExpression(f.getUid() + "(x) * y").getRootNode(), 0.01);
        // At (3, 2): dF/dx = 2·3·2 = 12 and dF/dy = 3^2 = 9; g(3) above was 3^2 + 1 = 10.
        assertEquals(12.0, gradient[0].eval(3.0, 2.0), 1e-9);
        assertEquals(9.0, gradient[1].eval(3.0, 2.0), 1e-9);
    }
}
