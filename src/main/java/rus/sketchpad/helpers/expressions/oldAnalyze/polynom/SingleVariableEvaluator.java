/*
 * Evaluates an expression tree into a Rational in the single variable named at construction, with
 * Float64 coefficients. Constants become constant rationals, and division multiplies by the
 * divisor's reciprocal. A power accepts only a variable-free whole-number exponent; otherwise
 * StopProcessingException stops the evaluation.
 */
package rus.sketchpad.helpers.expressions.oldAnalyze.polynom;

import org.jscience.mathematics.function.Polynomial;
import org.jscience.mathematics.function.Variable;
import org.jscience.mathematics.structure.Field;
import org.jscience.mathematics.structure.Ring;
import org.jscience.mathematics.number.Float64;

import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.helpers.runtime.Runtime;

import expr.BinaryNode;
import expr.VariableNode;


/**
 * Converts an expression tree to rational form.
 * Every variable node is mapped to the one variable given in the constructor.
 */
public class SingleVariableEvaluator extends VariableRingVisitor {
    private final Variable variable;

    public SingleVariableEvaluator(String xName, Runtime runtime) {
    	super(xName, runtime);
    	variable = new Variable.Local(xName);
    }

    @Override
    protected Rational onVariable(VariableNode node) {
        // The node's own name is ignored, so x + y yields 2·x in the constructor's variable.
        return Rational.of(Polynomial.valueOf(Float64.ONE, variable));
    }

    @Override
    protected Rational constant(Object constantValue) {
        // Only Number constants are converted; any other kind throws
        // UnsupportedOperationException.
        if (constantValue instanceof Number) {
            final double value = ((Number) constantValue).doubleValue();
            return Rational.ofConstant(value);
        } else {
            throw new UnsupportedOperationException("Processing constant like '" + constantValue + "' not implemented yet");
        }
    }

    protected Rational pow(BinaryNode node, Rational left, Rational right) {
        if (right.isConstant()) {
            final Field index = right.getValue();
            if (index instanceof Number) {
                final Number indexNum = (Number) index;
                // A whole exponent such as 3.0 raises left to 3, and a negative one flips the
                // fraction; 0.5 is rejected.
                if (indexNum.doubleValue() == indexNum.longValue()) {
                    return left.pow(indexNum.intValue());
                } else {
                    throw new StopProcessingException("value " + index + " in power is not an integer");
                }
            } else {
                throw new StopProcessingException("value " + index + " in power is not a Number");
            }
        } else {
            throw new StopProcessingException("rational " + right + " in power is not a constant");
        }
    }

    protected Rational divide(Rational left, Rational right) {
        // Reciprocal multiplication without cancelling: (x+1)/x divided by x/1 gives (x+1)/(x·x).
        return left.multiply(right.inverse());
    }

    @Override
    protected Ring divide(Ring left, Ring right) {
        return divide((Rational) left, (Rational) right);
    }

    @Override
    protected Ring pow(BinaryNode node, Ring left, Ring right) {
        return pow(node, (Rational) left, (Rational) right);
    }
}
