/*
 * Builds a jscience Polynomial with Float64 coefficients from an expression tree. Variable names
 * map to cached Variable.Local instances, with the constructor's variable registered first. Each
 * distinct function-call source text maps to one cached NodeVariable, so a call is treated as an
 * opaque unknown. Constants, sums and products stay polynomial. Division is accepted only by a
 * constant, and a power only with a constant whole-number exponent; otherwise
 * StopProcessingException aborts the evaluation.
 */
package rus.sketchpad.helpers.expressions.oldAnalyze.polynom;

import gnu.trove.THashMap;

import java.util.Map;

import org.jscience.mathematics.function.Constant;
import org.jscience.mathematics.function.Polynomial;
import org.jscience.mathematics.function.Term;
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
 * Converts a source of expression tree to polynom form.
 */
public class PolynomialEvaluator extends VariableRingVisitor {
    private final Variable baseVariable;
    /**
     * Name-to-variable cache kept for the evaluator's lifetime, so a name used in two expressions
     * resolves to the same instance.
     */
    private final Map variables = new THashMap();
    private final Map nodeVariables = new THashMap();

    public PolynomialEvaluator(String variable, Runtime runtime) {
    	super(variable, runtime);
    	baseVariable = new Variable.Local(variable);
        // Registering the base variable up front makes nodes with that name resolve to
        // baseVariable instead of a fresh variable.
        variables.put(variable, baseVariable);
    }

    /**
     * @return the expression as a polynomial in the variable, null when it is not one
     */
    public Polynomial toPolynomial(rus.sketchpad.helpers.expressions.ExpressionNode node) {
        return (Polynomial) evaluate(node);
    }

    @Override
    protected Polynomial onVariable(VariableNode node) {
        final Float64 value = Float64.ONE;
        final String name = node.getName();
        if (!variables.containsKey(name)) {
            variables.put(name, new Variable.Local(name));
        }
        return Polynomial.valueOf(value, (Variable)variables.get(name));
    }

    @Override
    public Polynomial onFunctionCall(FunctionCall node, Object arg) {
        node.getName();
        final String nodeSource = node.toSourceString();
        // Keyed by source text, so the same call written twice becomes one variable.
        if (!nodeVariables.containsKey(nodeSource)) {
            nodeVariables.put(nodeSource, new NodeVariable(nodeSource, node));
        }
        return Polynomial.valueOf(Float64.ONE, (Variable) nodeVariables.get(nodeSource));
    }

    @Override
    protected Polynomial constant(Object constantValue) {
        if (constantValue instanceof Number) {
            final double value = ((Number)constantValue).doubleValue();
            // A constant is a degree-zero polynomial, so the later checks in pow and divide find
            // no variables in it.
            return Constant.valueOf(Float64.valueOf(value));
        } else {
            throw new UnsupportedOperationException("Processing constant like '" + constantValue + "' not implemented yet");
        }
    }

    protected Polynomial pow(BinaryNode node, Polynomial left, Polynomial right) {
        // A variable-free polynomial holds its value as the coefficient of Term.ONE.
        if (right.getVariables().isEmpty()) {
            final Ring exponent = right.getCoefficient(Term.ONE);
            if (exponent instanceof Number) {
                final Number e = (Number) exponent;
                // The exponent must be a whole number: 2.0 gives left.pow(2), while 2.5 is
                // rejected.
                if (e.doubleValue() == e.longValue()) {
                    return left.pow(e.intValue());
                }else {
                    throw new StopProcessingException("value " + exponent + " in power is not an integer");
                }
            } else {
                throw new StopProcessingException("value " + exponent + " in power is not a Number");
            }
        } else {
            throw new StopProcessingException("polynom " + right + " in power is not a constant");
        }
    }

    protected Polynomial divide(Polynomial left, Polynomial right) {
        if (right.getVariables().isEmpty()) {
            final Ring divider = right.getCoefficient(Term.ONE);
            // Division by a constant becomes multiplication by its inverse, so x/4 gives 0.25·x;
            // Float64 coefficients are Fields and take this branch.
            if (divider instanceof Field) {
                return left.times((Field) ((Field) divider).inverse());
            } else {
                throw new StopProcessingException("value " + divider + " is not a Field");
            }
        } else {
            throw new StopProcessingException("polynom " + right + " in divident is not a constant");
        }
    }

    @Override
    protected Ring divide(Ring left, Ring right) {
        // Bridges the untyped hook to the Polynomial overload; the cast relies on every node
        // handled by this visitor yielding a Polynomial.
        return divide((Polynomial) left, (Polynomial) right);
    }

    @Override
    protected Ring pow(BinaryNode node, Ring left, Ring right) {
        // Same bridge for powers, passing the node through for error context.
        return pow(node, (Polynomial) left, (Polynomial) right);
    }
}
