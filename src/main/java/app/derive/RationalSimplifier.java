/*
 * Rewrites a binary expression as a simplified polynomial fraction when that lowers its operation
 * count. apply converts the tree into a Rational through a shared OperationCountingEvaluator and
 * simplifies it. It then compares the evaluator's operation count with the fraction's complexity,
 * and rebuilds a tree from the numerator and denominator with toExpression. The evaluator is a
 * single instance field of the singleton and is cleared after every call, so concurrent calls
 * would share one count.
 */
package app.derive;

import java.util.Set;

import expr.BinaryNode;
import expr.ConstantNode;
import expr.VariableNode;

import org.jscience.mathematics.function.Polynomial;
import org.jscience.mathematics.function.Term;
import org.jscience.mathematics.number.Float64;

import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.OperationCountingEvaluator;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.Rational;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.NodeVariable;

public class RationalSimplifier implements SimplifyRule {
    public static final RationalSimplifier INSTANCE = new RationalSimplifier();

    /**
     * Holds the operation count of the latest evaluate call until clear runs in the finally block.
     */
    private final OperationCountingEvaluator converter;

    private RationalSimplifier() {
        this.converter = new OperationCountingEvaluator();
    }

    /**
     * Every binary node is tried; apply filters by whether conversion succeeds and whether the
     * result saves operations.
     */
    public boolean matches(ExpressionNode node) {
        if (node.getNodeType() != NodeType.BINARY_OP) return false;

        return true;
    }

    public ExpressionNode apply(ExpressionNode two) {
        try {
            Rational fraction = (Rational) converter.evaluate(two);

            // A null result from the evaluator means the tree could not be read as a rational
            // function.
            if (fraction == null) {
                return null;
            }

            fraction = fraction.simplify();

            // The original is kept unless the simplified form is strictly less complex, so a count
            // of 5 against a complexity of 5 returns null.
            if (converter.getOperationsCount() <= fraction.complexity()) {
                return null;
            }

            final Polynomial dividend = fraction.getDevidend();
            final Polynomial devisor = fraction.getDevisor();


            final expr.ExpressionNode nodeDividend = toExpression(dividend);
            final expr.ExpressionNode nodeDevisor = toExpression(devisor);

            // A denominator of exactly 1 is dropped, leaving only the numerator.
            if (nodeDevisor instanceof ConstantNode && ((Double) ((ConstantNode) nodeDevisor).getValue()).doubleValue() == 1) {
                // Returning an equal tree would report a change that did not happen, so null is
                // returned instead.
                if (nodeDividend.isEqualTo(two)) {
                    return null;
                }
                return nodeDividend;
            }

            BinaryNode result = new BinaryNode(Operator.DIV, nodeDividend, nodeDevisor);

            if (result.isEqualTo(two)) {
                // no simplification happened
                return null;
            }

            return result;
        } finally {
            // Runs on every exit, including null returns and exceptions, so the next call starts
            // with a cleared evaluator.
            converter.clear();
        }
    }


    /**
     * Turns a polynomial into a left-nested sum of its terms, in the order getTerms yields them.
     * Each term is its variable powers multiplied together, with the coefficient placed in front.
     */
    public static expr.ExpressionNode toExpression(Polynomial pol) {
        // Without variables the polynomial is a single constant, read as the coefficient of the
        // unit term.
        if (pol.getVariables().isEmpty()) {
            double value = ((Float64) pol.getCoefficient(Term.ONE)).doubleValue();
            return new ConstantNode(Double.valueOf(value));
        }

        expr.ExpressionNode result = null;

        final Set<Term> terms = pol.getTerms();

        for (Term term : terms) {
            expr.ExpressionNode curTerm = null;

            final Float64 multiplier = (Float64) pol.getCoefficient(term);

            int size = term.size();
            for (int i = 0; i < size; i++) {
                final org.jscience.mathematics.function.Variable variable = term.getVariable(i);
                int power = term.getPower(i);

                if (curTerm == null) {
                    curTerm = variablePower(variable, power);
                } else {
                    curTerm = new BinaryNode(Operator.MUL, curTerm, variablePower(variable, power));
                }
            }

            final ConstantNode node = new ConstantNode(multiplier);

            // A coefficient of 1.0 is omitted, so 1*x becomes x. A term with no variables becomes
            // its coefficient alone, so terms 3·x²·y and 1, listed in that order, give
            // (3*(x^2*y))+1.
            if (curTerm != null) {
                if (multiplier.doubleValue() != 1.0) {
                    curTerm = new BinaryNode(Operator.MUL, node, curTerm);
                }
            } else {
                curTerm = node;
            }

            if (result == null) {
                result = curTerm;
            } else {
                result = new BinaryNode(Operator.PLUS, result, curTerm);
            }
        }
        return result;
    }

    /**
     * A NodeVariable carries an expression subtree that is treated as one variable; its node is
     * put back into the tree and raised with POW when the power is not 1. Plain variables become a
     * VariableNode named by their symbol.
     */
    private static expr.ExpressionNode variablePower(org.jscience.mathematics.function.Variable variable, int power) {
        expr.ExpressionNode result;

        if (variable instanceof NodeVariable) {
            final NodeVariable var = ((NodeVariable) variable);

            if (power == 1) {
                result = ((expr.ExpressionNode) var.getNode());

            } else {
                result = new BinaryNode(Operator.POW, ((expr.ExpressionNode) var.getNode()), new ConstantNode(power));
            }
        } else {
            if (power == 1) {
                result = new VariableNode((variable).getSymbol());
            } else {
                result = new BinaryNode(Operator.POW, new VariableNode((variable).getSymbol()), new ConstantNode(power));
            }
        }

        return result;
    }

    public String toString() {
        return "simplify rational expressions";
    }
}
