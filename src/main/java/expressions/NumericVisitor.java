/*
 * Folds an expression tree into a single Mapper. Constants, the variable and other names are
 * turned into Mappers by subclass hooks, and operators combine the operands' Mappers: PLUS calls
 * convert, MUL calls transform, and MINUS and a negative sign go through the operand's
 * getFallback. DIV and POW go to the abstract divide and applyPower. Function calls and empty
 * nodes raise StopProcessingException, which evaluate turns into null.
 */
package expressions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.contracts.Mapper;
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
import rus.sketchpad.helpers.expressions.Operator;

public abstract class NumericVisitor implements ExpressionVisitor {
    private static final Log log = LogFactory.getLog(NumericVisitor.class);
    
    /**
     * The tree is visited with a null input, which the methods here only pass along. Exceptions
     * other than StopProcessingException propagate to the caller.
     */
    public Mapper evaluate(ExpressionNode exprNode) {
        try {
           return (Mapper) exprNode.accept(this, null);
        }
        catch (StopProcessingException spe) {
            return null;
        }
    }

    @Override
    public Mapper visit(FunctionCall fc, Object input) {
        // Function calls are never folded, so evaluate returns null for any tree that contains
        // one.
        throw new StopProcessingException("'" + fc.getName() + "' function called");
    }

    @Override
    public Mapper visit(ArgumentListNode aln, Object input) {
        throw new UnsupportedOperationException("Should not be called (" + aln.toSourceString() + ")");
    }

    @Override
    public Mapper visit(BracketsNode bn, Object input) {
        return (Mapper) bn.getChild(0).accept(this, input);
    }

    @Override
    public abstract Mapper visit(VariableNode vn, Object input);

    @Override
    public Mapper visit(ConstantNode cn, Object input) {
        return constant(cn.getValue());
    }

    @Override
    public Mapper visit(Negation n, Object input) {
        ExpressionNode child = n.getChild(0);
        Mapper afterChild = (Mapper) child.accept(this, input);
        if (n.isNegative()) {
            return (Mapper) afterChild.getFallback();
        } else {
            return afterChild;
        }
    }

    @Override
    public Mapper visit(BinaryNode bn, Object input) {
        Operator operator = bn.getOperator();
        ExpressionNode child1 = bn.getChild(0);
        ExpressionNode child2 = bn.getChild(1);

        // Both operands are folded before the operator is checked, so a failure in either one
        // aborts the whole fold.
        Mapper mapper1 = (Mapper) child1.accept(this, input);
        Mapper mapper2 = (Mapper) child2.accept(this, input);

        switch(operator) {
            case PLUS:
                return (Mapper) mapper1.convert(mapper2);
            case MINUS:
                return (Mapper) mapper1.convert(mapper2.getFallback());
            case MUL:
                return (Mapper) mapper1.transform(mapper2);
            case DIV:
                return divide(mapper1, mapper2);
            case POW:
                return applyPower(bn, mapper1, mapper2);
        }

        // Operators outside the five arithmetic ones, such as comparisons or AND, throw an
        // exception that evaluate does not catch.
        throw new UnsupportedOperationException("Not implemented yet:" + operator);
    }

    @Override
    public Mapper visit(Group g, Object input) {
        return (Mapper) g.getChild(0).accept(this, input);
    }

    @Override
    public Mapper visit(Blank n, Object input) {
        throw new StopProcessingException("NoOp is not a ring");
    }
    
    protected abstract Mapper onVariable(VariableNode vn);
    protected abstract Mapper constant(Object value);
    protected abstract Mapper divide(Mapper mapper1, Mapper mapper2);
    protected abstract Mapper applyPower(BinaryNode bn, Mapper mapper1, Mapper mapper2);
}
