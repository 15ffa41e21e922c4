package rus.sketchpad.helpers.expressions.oldAnalyze.polynom;

import org.jscience.mathematics.structure.Ring;

import expr.VariableNode;
import rus.sketchpad.helpers.runtime.Runtime;

/**
 * Ring evaluation in one variable: that variable goes to onVariable, any other name is taken as a
 * constant with its value in the runtime.
 */
public abstract class VariableRingVisitor extends RingVisitor {

    private final String varName;
    private final Runtime context;

    /**
     * varName must not be null, because onVariable calls equals on it.
     */
    public VariableRingVisitor(final String varName, final Runtime context) {
        this.varName = varName;
        this.context = context;
    }

    public Ring onVariable(VariableNode vn, Object input) {
        final String name = vn.getName();
        // Only an exactly equal name (case-sensitive) is the variable.
        if (varName.equals(name)) {
            return onVariable(vn);
        }
        // Any other name is read from the runtime during this evaluation and fixed into the result
        // as a constant.
        return constant(Double.valueOf(context.toDouble(context.getVariable(name))));
    }
}
