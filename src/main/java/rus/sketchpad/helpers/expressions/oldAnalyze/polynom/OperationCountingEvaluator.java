/*
 * Walks an arithmetic expression tree and builds a Rational for it, while tallying how many
 * arithmetic operations evaluating it would take. Variable names become jscience variables cached
 * by name. Function calls, and powers whose exponent is not a constant whole number, become opaque
 * variables cached by source text, so repeated occurrences share one variable. Each +, -, *, / and
 * each negation flagged negative adds one to the count, and powers add their own cost in pow. The
 * caches and the counter persist across evaluations until clear() is called.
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

import expr.BinaryNode;
import expr.FunctionCall;
import expr.Negation;
import expr.VariableNode;

import rus.sketchpad.helpers.expressions.ExpressionNode;

/**
 * Converts an expression tree to rational form and counts the arithmetic operations in it.
 */
public class OperationCountingEvaluator extends RingVisitor {
    /**
     * Cache from a variable name to its Variable.Local, so every occurrence of a name reuses one
     * instance.
     */
    private final Map variables = new THashMap();
    /**
     * Cache from a subtree's source text to its NodeVariable, so identical text such as two sin(x)
     * calls maps to the same variable.
     */
    private final Map nodeVariables = new THashMap();
    private int operationsCount = 0;

    @Override
    public Rational onVariable(VariableNode node, Object arg) {
        return onVariable(node);
    }

    @Override
    protected Rational onVariable(VariableNode node) {
        final Float64 value = Float64.ONE;
        final String name = node.getName();
        if (!variables.containsKey(name)) {
            variables.put(name, new Variable.Local(name));
        }
        return Rational.of(Polynomial.valueOf(value, (Variable) variables.get(name)));
    }
    
    @Override
    protected Rational constant(Object constantValue) {
        // Only numeric constants are supported; their value is widened to double, and any other
        // constant type is rejected.
        if (constantValue instanceof Number) {
            final double value = ((Number) constantValue).doubleValue();
            return Rational.ofConstant(value);
        } else {
            throw new UnsupportedOperationException("Processing constant like '" + constantValue + "' not implemented yet");
        }
    }

    @Override
    public Rational onFunctionCall(FunctionCall node, Object arg) {
        return fromNode(node);

    }

    protected Rational pow(BinaryNode node, Rational left, Rational right) {
        if (right.isConstant()) {
            final Field e = right.getValue();
            if (e instanceof Number) {
                final Number exp = (Number) e;
                // A whole-number constant exponent counts as repeated multiplication costing |n|-1
                // operations: x^3 adds 2, and x^-2 adds 1.
                if (exp.doubleValue() == exp.longValue()) {
                    operationsCount += Math.abs(exp.intValue()) - 1;
                    return left.pow(exp.intValue());
                }
            }
        }
        // Any other exponent costs one operation, and the whole power node becomes an opaque
        // variable keyed by its source text.
        operationsCount++;
        return fromNode(node);
    }

    protected Rational divide(Rational left, Rational right) {
        // Division multiplies by the swapped rational, so x divided by (x+1)/1 becomes x/1 times
        // 1/(x+1).
        return left.multiply(right.inverse());
    }

    private Rational fromNode(ExpressionNode node) {
        final String nodeSource = node.toSourceString();
        if (!nodeVariables.containsKey(nodeSource)) {
            nodeVariables.put(nodeSource, new NodeVariable(nodeSource, node));
        }
        return Rational.of(Polynomial.valueOf(Float64.ONE, (Variable) nodeVariables.get(nodeSource)));
    }

    /**
     * Resets both caches and the counter; without this call between expressions the count keeps
     * accumulating.
     */
    public void clear() {
        variables.clear();
        nodeVariables.clear();
        operationsCount = 0;
    }

    public int getOperationsCount() {
        return operationsCount;
    }

    @Override
    public Rational onNegation(Negation node, Object arg) {
        // Only a negation flagged as negative costs an operation.
        if (node.isNegative()) {
            operationsCount++;
        }
        return (Rational) super.onNegation(node, arg);
    }


    @Override
    public Rational onBinary(BinaryNode node, Object arg) {
        switch (node.getOperator()) {
            case PLUS:
            case MINUS:
            case MUL:
            case DIV:
                operationsCount++;
                break;
            // POW adds nothing here because pow() adds its own cost once the exponent is known.
            case POW:
                break;
            default:
                // Any non-arithmetic operator aborts the whole analysis.
                throw new StopProcessingException("only arithmetic supported:" + node.getOperator());
        }
        return (Rational) super.onBinary(node, arg);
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
