package expr.compiled;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import rus.sketchpad.helpers.expressions.Function1D;
import rus.sketchpad.helpers.runtime.RuntimeFunctionLibrary;
import rus.sketchpad.helpers.scripting.ScriptSource;

/**
 * Strict variables, as the generic root solver compiles: a declared parameter is a known name.
 */
public class FastExpressionCompilerTest {

    @Test
    public void strictCompileTakesDeclaredParameter() {
        // Strict mode must still accept x, since x is listed among the parameters; sqrt(4) = 2.
        Function1D f = (Function1D) new FastExpressionCompiler(true, true, true).compile(
                ScriptSource.ofExpression("sqrt(x)").getRootNode(), new String[] {"x"}, new RuntimeFunctionLibrary());
        assertEquals(2.0, f.eval(4.0), 1e-12);
    }
}
