/*
 * Checks that a function of two variables can be called from other formulas by its uid, with its
 * arguments separated by a semicolon. F(x; y) = x^2 + y and h(x) = F(x; 1) are both added to the
 * sheet in one committed transaction. The test then evaluates F(2; 1) through the sheet's root
 * scripting context and h(3) through the function object itself.
 */
package rus.sketchpad.helpers.scripting.rhino;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.model.IFunction1DObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;

/** Job: a function of two variables called inside formulas, F(x; y) = x^2 + y: F(2; 1) and h(x) = F(x; 1). */
public class TwoVariableFunctionCallTest {
    @Test
    public void twoVariableFunctionCalledInFormulas() throws Exception {
        ISheet sheet = new ProgramFixture().sheet();
        // The two-variable function F; its source x^2 + y uses the variables x and y.
        AbstractFunctionComponent f = SheetObjects.createScalarFunction(sheet, SheetObjects.TWO_VARIABLE);
        f.setSource(ScriptSource.ofExpression("x^2 + y"));
        AbstractFunctionComponent h = SheetObjects.createScalarFunction(sheet, SheetObjects.SINGLE_VARIABLE);
        // h calls F by F's uid, passing x and the constant 1.
        h.setSource(ScriptSource.ofExpression(f.getUid() + "(x; 1)"));
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), Arrays.asList(f, h)));
        tx.commit();
        // as an expression object runs its formula (ExpressionGlue)
        ScriptingContext expression = sheet.getScriptingContext().getRootContext();
        expression.setScriptSource(ScriptSource.ofExpression(f.getUid() + "(2; 1)"));
        // F(2; 1) = 2² + 1 = 5.
        assertEquals(5.0, expression.toDouble(expression.execute()), 1e-9);
        // h(3) = F(3; 1) = 9 + 1 = 10.
        assertEquals(10.0, ((IFunction1DObject) h).eval(3.0), 1e-9);
    }
}
