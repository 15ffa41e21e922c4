/*
 * Evaluates an expression tree into a Rational, a quotient of jscience polynomials with Float64
 * coefficients. Each variable name is cached as one Variable.Local, with the constructor's
 * variable registered first. Each distinct function-call source text is cached as one
 * NodeVariable. Unlike the polynomial form, any rational may be a divisor. A power still needs a
 * variable-free whole-number exponent, or StopProcessingException aborts.
 */
package rus.sketchpad.helpers.expressions.oldAnalyze.polynom;

import gnu.trove.THashMap;

import java.util.Map;

import org.jscience.mathematics.function.Polynomial;
import org.jscience.mathematics.function.Variable;
import org.jscience.mathematics.structure.Field;
import org.jscience.mathematics.structure.Ring;
import org.jscience.mathematics.number.Float64;

import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.helpers.runtime.Runtime;

import expr.BinaryNode;
import expr.FunctionCall;
import expr.VariableNode;


/**
 * Converts a source of expression tree to rational form.
 */
public class RationalEvaluator extends VariableRingVisitor {
    private final Variable baseVariable;
    /**
     * Name-to-variable cache kept for the evaluator's lifetime, so repeated names share one
     * instance.
     */
    private final Map variables = new THashMap();
    private final Map nodeVariables = new THashMap();

    public RationalEvaluator(String variable, Runtime runtime) {
    	super(variable, runtime);
    	baseVariable = new Variable.Local(variable);
        variables.put(variable, baseVariable);
    }

    @Override
    protected Rational onVariable(VariableNode node) {
        final Float64 value = Float64.ONE;
        final String name = node.getName();
        if (!variables.containsKey(name)) {
            variables.put(name, new Variable.Local(name));
        }
        return Rational.of(Polynomial.valueOf(value, (Variable)variables.get(name)));
    }

    @Override
    protected Rational constant(Object constantValue) {
        if (constantValue instanceof Number) {
            final double value = ((Number)constantValue).doubleValue();
            return Rational.ofConstant(value);
        } else {
            throw new UnsupportedOperationException("Processing constant like '" + constantValue + "' not implemented yet");
        }
    }

    @Override
    public Rational onFunctionCall(FunctionCall node, Object arg) {
        node.getName();
        final String nodeSource = node.toSourceString();
        // Function calls are treated as unknowns; the same source text reuses the cached variable.
        if (!nodeVariables.containsKey(nodeSource)) {
            nodeVariables.put(nodeSource, new NodeVariable(nodeSource, node));
        }
        return Rational.of(Polynomial.valueOf(Float64.ONE, (Variable) nodeVariables.get(nodeSource)));
    }

    protected Rational pow(BinaryNode node, Rational left, Rational right) {
        if (right.isConstant()) {
            final Field exponent = right.getValue();
            if (exponent instanceof Number) {
                final Number exp = (Number) exponent;
                // Whole exponents are accepted, including negative ones, which Rational.pow
                // handles by swapping parts: x^-2 gives 1/x^2. An exponent of 1.5 is rejected.
                if (exp.doubleValue() == exp.longValue()) {
                    return left.pow(exp.intValue());
                } else {
                    throw new StopProcessingException("value " + exponent + " in power is not an integer");
                }
            } else {
                throw new StopProcessingException("value " + exponent + " in power is not a Number");
            }
        } else {
            throw new StopProcessingException("rational " + right + " in power is not a constant");
        }
    }

    protected Rational divide(Rational left, Rational right) {
        // The divisor's parts are swapped and multiplied in: x/1 divided by (x+1)/1 gives
        // (x·1)/(1·(x+1)).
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
