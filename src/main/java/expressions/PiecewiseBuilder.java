/*
 * Splits a piecewise(...) call into parallel lists of branch expressions and condition intervals
 * for one named variable. parse reads the arguments as (expression, condition) pairs and turns
 * each condition into an Interval through parseInterval and parseComparison. A trailing
 * unconditioned expression is stored with a null interval. The lists grow across parse calls, so
 * reset must run first when an instance is reused, and the getters return these same lists.
 */
package expressions;

import java.util.ArrayList;
import java.util.List;

import app.math.interval.Interval;
import expr.BinaryNode;
import expr.FunctionCall;
import expr.VariableNode;
import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.Operator;
import rus.sketchpad.helpers.runtime.Runtime;

public final class PiecewiseBuilder
{
    private final String variableName;
    private final Runtime context;

    private final List expressions;
    private final List intervals;

    /**
     * Evaluates the constant side of a comparison; any name other than the variable counts as a
     * fixed value.
     */
    private final StaticExpressionEvaluator intervalContext;

    public PiecewiseBuilder(final Runtime context, final String variableName)
    {
        this.expressions = new ArrayList();
        this.intervals = new ArrayList();

        this.context = context;
        this.variableName = variableName;

        // everything except the function variable counts as a constant inside a condition
        this.intervalContext = new StaticExpressionEvaluator(context)
        {
            @Override
            protected boolean isStatic(String name)
            {
                return !name.equals(PiecewiseBuilder.this.variableName);
            }
        };
    }

    public void parse(FunctionCall fc)
            throws Exception
    {
        if(!fc.getName().equals("piecewise")) {
            throw new Exception("Not a piecewise function:" + fc.toSourceString());
        }

        expr.ExpressionNode[] exprs = (expr.ExpressionNode[]) fc.getArguments().getChildren().toArray(new expr.ExpressionNode[0]);

        // arguments come in (expression, condition) pairs
        int i = 0;
        // Even bound for the pair loop: 5 arguments give j = 4, so pairs (0,1) and (2,3) are read
        // and argument 4 becomes the otherwise branch.
        int j = exprs.length / 2 * 2;
        for(; i < j; i += 2)
        {
            expr.ExpressionNode expr = exprs[i];
            expr.ExpressionNode condition = exprs[i + 1];
            try
            {
                Interval iv = parseInterval(condition, this.intervalContext);
                // A condition that is not a comparison on the variable is rejected, since a null
                // interval would mean no restriction, the same as an otherwise branch.
                if(iv != null) {
                    this.intervals.add(iv);
                    this.expressions.add(expr);
                } else {
                    throw new StopProcessingException("Interval not parsed: " + condition);
                }
            }
            catch(StopProcessingException e)
            {
                // Pairs stored before the failing one stay in the lists, and the new exception
                // keeps the StopProcessingException as its cause.
                throw new Exception("Unparsable interval:" + condition.toSourceString(), e);
            }
        }

        // a trailing expression without a condition is the "otherwise" branch
        if (exprs.length % 2 == 1)
        {
            expr.ExpressionNode expr = exprs[exprs.length - 1];
            this.expressions.add(expr);
            this.intervals.add(null);
        }
    }

    public List getExpressions() {
        return this.expressions;
    }

    public List getIntervals() {
        return this.intervals;
    }

    /**
     * A condition is either one comparison or an AND of two comparisons, whose intervals are
     * intersected; x > 0 and x <= 5 gives greaterThan(0) intersected with atMost(5). A non-binary
     * node is rejected. Nested ANDs fail because each side must itself be a comparison.
     */
    private Interval parseInterval(expr.ExpressionNode exprNode, StaticExpressionEvaluator checker)
    {
        BinaryNode bin;
        if((exprNode instanceof BinaryNode))
            bin = (BinaryNode)exprNode;
        else
            throw new StopProcessingException("Not an arithmetic node: " + exprNode);
        ExpressionNode leftExpr = bin.getChild(0);
        ExpressionNode rightExpr = bin.getChild(1);
        Operator operator = bin.getOperator();
        switch(operator)
        {
            case AND:
                Interval left = parseComparison(leftExpr, checker);
                Interval right = parseComparison(rightExpr, checker);
                if((left != null) && (right != null))
                    return left.intersect(right);
                if(left == null)
                    throw new StopProcessingException("Interval not parsed: " + leftExpr);
                if(right == null)
                    throw new StopProcessingException("Interval not parsed: " + rightExpr);
        }
        // Any other binary operator is parsed as a single comparison, which may yield null.
        return parseComparison((ExpressionNode) exprNode, checker);
    }

    /**
     * Accepts only the variable compared with an expression the checker can evaluate, on either
     * side. Other operators and other shapes fall through to null.
     */
    private Interval parseComparison(ExpressionNode expr, StaticExpressionEvaluator checker)
    {
        if((expr instanceof BinaryNode))
        {
            BinaryNode bin = (BinaryNode)expr;
            Operator operator = bin.getOperator();
            ExpressionNode child0 = bin.getChild(0);
            ExpressionNode child1 = bin.getChild(1);
            if((checker.canEvaluate(child0)) && ((child1 instanceof VariableNode)) && (this.variableName.equals(child1.getName())))
            {
                // constant on the left: the comparison is mirrored
                double d = checker.evaluateToDouble(child0);
                // Mirrored operators: 3 < x becomes greaterThan(3) and 3 >= x becomes atMost(3).
                switch(operator)
                {
                    case LESS:
                        return Interval.greaterThan(d);
                    case LESS_OR_EQUALS:
                        return Interval.atLeast(d);
                    case EQUALS:
                        return Interval.point(d);
                    case GREATER_OR_EQUALS:
                        return Interval.atMost(d);
                    case GREATER:
                        return Interval.lessThan(d);
                }
            }
            else if((checker.canEvaluate(child1)) && ((child0 instanceof VariableNode)) && (this.variableName.equals(child0.getName())))
            {
                double d = checker.evaluateToDouble(child1);
                switch(operator)
                {
                    case LESS:
                        return Interval.lessThan(d);
                    case LESS_OR_EQUALS:
                        return Interval.atMost(d);
                    case EQUALS:
                        return Interval.point(d);
                    case GREATER_OR_EQUALS:
                        return Interval.atLeast(d);
                    case GREATER:
                        return Interval.greaterThan(d);
                }
            }
        }
        return null;
    }

        public void reset()
    {
        // Must run before parsing a new call, because parse only appends.
        this.intervals.clear();
        this.expressions.clear();
    }
}
