/*
 * Turns an expression tree into one Ring value by recursive visiting: children are evaluated first
 * and then combined by the ring's plus, opposite and times, while DIV and POW go to subclass
 * hooks. Brackets and groups pass their first child through unchanged. Function calls and blanks
 * raise StopProcessingException, which evaluate turns into null, so callers must check for null;
 * argument lists and unknown operators raise UnsupportedOperationException, which evaluate does
 * not catch.
 */
package rus.sketchpad.helpers.expressions.oldAnalyze.polynom;

import org.jscience.mathematics.structure.Ring;

import expr.ArgumentListNode;
import expr.BinaryNode;
import expr.Blank;
import expr.BracketsNode;
import expr.ConstantNode;
import expr.FunctionCall;
import expr.Group;
import expr.Negation;
import expr.VariableNode;
import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.ExpressionVisitor;

/**
 * Evaluates an expression tree in a ring (JScience polynomials, rationals): constants and
 * variables become ring elements, and +, -, * are done by the ring. Each kind of node goes
 * through an on... hook that a subclass may override; division and powers are left to the
 * subclass. A function call or a blank stops the evaluation (evaluate gives null).
 */
public abstract class RingVisitor implements ExpressionVisitor {

    /**
     * The walk starts with null input; the on... hooks pass it down unchanged for subclasses that
     * want it.
     */
    public Ring evaluate(ExpressionNode exprNode) {
        try {
            return (Ring) exprNode.accept(this, null);
        } catch (StopProcessingException spe) {
            return null;
        }
    }

    public Object visit(FunctionCall fc, Object input) {
        return onFunctionCall(fc, input);
    }

    public Ring onFunctionCall(FunctionCall fc, Object input) {
        throw new StopProcessingException("'" + fc.getName() + "' function called");
    }

    public Object visit(ArgumentListNode aln, Object input) {
        throw new UnsupportedOperationException("Should not be called (" + aln.toSourceString() + ")");
    }

    public Object visit(BracketsNode bn, Object input) {
        return bn.getChild(0).accept(this, input);
    }

    public Object visit(VariableNode vn, Object input) {
        return onVariable(vn, input);
    }

    /**
     * By default every variable goes to the abstract one-argument onVariable; a subclass can
     * override this to treat some names as constants.
     */
    public Ring onVariable(VariableNode vn, Object input) {
        return onVariable(vn);
    }

    public Object visit(ConstantNode cn, Object input) {
        return constant(cn.getValue());
    }

    public Object visit(Negation n, Object input) {
        return onNegation(n, input);
    }

    public Ring onNegation(Negation n, Object input) {
        final Ring child = (Ring) n.getChild(0).accept(this, input);
        // When isNegative is false the child is returned unchanged.
        return n.isNegative() ? (Ring) child.opposite() : child;
    }

    public Object visit(BinaryNode bn, Object input) {
        return onBinary(bn, input);
    }

    /**
     * Both operands are evaluated before the operator is checked, so a function call on either
     * side stops the evaluation even for DIV or POW.
     */
    public Ring onBinary(BinaryNode bn, Object input) {
        final Ring left = (Ring) bn.getChild(0).accept(this, input);
        final Ring right = (Ring) bn.getChild(1).accept(this, input);
        switch (bn.getOperator()) {
            case PLUS:
                return (Ring) left.plus(right);
            case MINUS:
                // Subtraction is built from plus and opposite: x - 3 becomes x + (-3).
                return (Ring) left.plus(right.opposite());
            case MUL:
                return (Ring) left.times(right);
            case DIV:
                return divide(left, right);
            case POW:
                // pow also receives the node, so a subclass can inspect the exponent's tree as
                // well as its ring value.
                return pow(bn, left, right);
            default:
                throw new UnsupportedOperationException("Not implemented yet:" + bn.getOperator());
        }
    }

    public Object visit(Group g, Object input) {
        return g.getChild(0).accept(this, input);
    }

    public Object visit(Blank n, Object input) {
        throw new StopProcessingException("NoOp is not a ring");
    }

    protected abstract Ring onVariable(VariableNode vn);

    protected abstract Ring constant(Object value);

    protected abstract Ring divide(Ring left, Ring right);

    protected abstract Ring pow(BinaryNode node, Ring left, Ring right);
}
