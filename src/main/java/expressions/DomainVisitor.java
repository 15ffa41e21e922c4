/*
 * Builds an IntervalRelation for one free variable by passing a target domain down an expression
 * tree. Each operator node wraps the incoming domain in a transform (offset, scaling, power,
 * logarithm, polynomial or rational preimage) and passes it to the operand that holds the
 * variable, until the variable node returns the accumulated result. Constants and other variables
 * collapse to AllReals or EmptySet, depending on whether their value lies in the domain. Piecewise
 * calls are split by PiecewiseBuilder, and SubstitutedContext evaluates pieces at their boundaries
 * to find where neighbouring pieces fail to meet. Shapes it cannot handle end in
 * StopProcessingException.
 */
package expressions;

import java.text.ChoiceFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.math.interval.Interval;
import app.math.interval.IntervalRelation;
import interval.Intervals;
import expr.ArgumentListNode;
import expr.BinaryNode;
import expr.Blank;
import expr.BracketsNode;
import expr.ConstantNode;
import expr.FunctionCall;
import expr.Group;
import expr.Negation;
import expr.VariableNode;
import interval.transform.AllReals;
import interval.transform.ComposedPreimage;
import interval.transform.EmptySet;
import interval.transform.IdentityPreimage;
import interval.transform.Logarithm;
import interval.transform.OffsetPreimage;
import interval.transform.PolynomialPreimage;
import interval.transform.PowerTransform;
import interval.transform.RationalFunction;
import interval.transform.RestrictedPreimage;
import interval.transform.Scaling;
import interval.transform.Union;
import interval.transform.UnionPreimage;
import org.jscience.mathematics.function.Polynomial;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.helpers.expressions.CallableFunction;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.ExpressionVisitor;
import rus.sketchpad.helpers.expressions.FunctionMetadata;
import rus.sketchpad.helpers.expressions.Operator;
import rus.sketchpad.helpers.expressions.evaluation.BaseEvaluator;
import rus.sketchpad.helpers.expressions.evaluation.RuntimeEvaluator;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.PolynomialEvaluator;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.Polynomials;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.Rational;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.NodeVariable;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.RationalEvaluator;
import rus.sketchpad.helpers.runtime.Runtime;

final class DomainVisitor implements ExpressionVisitor
{
    /**
     * Name of the free variable; every other name is resolved through the runtime as a fixed
     * value.
     */
    private final String varName;
    private final Runtime context;

    private final PolynomialEvaluator polynomialAnalyzer;
    private final RationalEvaluator rationalAnalyzer;
    private final PiecewiseBuilder piecewiseBuilder;
    /**
     * Used only for piecewise continuity checks: it evaluates a piece's expression with the
     * variable set to a boundary value.
     */
    private final SubstitutedContext substitutedContext;

    DomainVisitor(final String varName, final Runtime context)
    {
        this.varName = varName;
        this.context = context;
        this.polynomialAnalyzer = new PolynomialEvaluator(varName, context);
        this.rationalAnalyzer = new RationalEvaluator(varName, context);
        this.piecewiseBuilder = new PiecewiseBuilder(context, varName);
        this.substitutedContext = new DomainVisitor.SubstitutedContext(context, varName);
    }

    /**
     * The domain first passes through the function's own definition transform, and the single
     * argument is then visited with the result, so the chain continues inside the argument.
     * "piecewise" is dispatched before the runtime lookup because it needs the special handling
     * below.
     */
    public IntervalRelation applyFunction(FunctionCall fc, IntervalRelation domain)
    {
        String name = fc.getName();
        if("piecewise".equals(name)) {
            return evaluatePiecewise(fc, domain);
        }
        CallableFunction function = this.context.getFunction(name);
        // Unlike the other rejections here, this is an IllegalStateException, so callers that
        // catch StopProcessingException do not catch it.
        if(function == null) {
            throw new IllegalStateException("\'" + name + "\' is unknown");
        }
        FunctionMetadata metaData = function.getMetadata();
        if(metaData == null) {
            throw new StopProcessingException("MetaData for \'" + name + "\' is empty");
        }
        if(!metaData.isDefinitionalDomainSupported()) {
            throw new StopProcessingException("MetaData for \'" + name + "\' does not support definitional domain info");
        }
        // Zero arguments are rejected here as well as two or more.
        if(fc.getArguments().getChildCount() != 1) {
            throw new StopProcessingException("\'" + name + "\' has more then 1 argument");
        }
        IntervalRelation d = metaData.getDefinition().apply(domain);
        return (IntervalRelation) fc.getArguments().getChild(0).accept(this, d);
    }

    /**
     * The result joins two parts: each piece's relation restricted to its condition interval, and
     * the gaps or jump points where neighbouring pieces do not meet with equal values. The reset
     * is needed because the builder's lists otherwise keep earlier calls' pieces. Any failure,
     * including an empty piece list, is rethrown as StopProcessingException with the original
     * message.
     */
    private IntervalRelation evaluatePiecewise(FunctionCall fc, IntervalRelation domain) {
        this.piecewiseBuilder.reset();
        try
        {
            this.piecewiseBuilder.parse(fc);

            List exprs = this.piecewiseBuilder.getExpressions();
            List ranges = this.piecewiseBuilder.getIntervals();
            final int sz = exprs.size();

            IntervalRelation[] relations = new IntervalRelation[sz];
            for(int i = 0; i < sz; ++i)
            {
                ExpressionNode expr = (ExpressionNode)exprs.get(i);
                Interval range = (Interval)ranges.get(i);
                IntervalRelation d = (IntervalRelation) expr.accept(this, domain);
                // A null range is the trailing otherwise branch, so its relation is used
                // unrestricted.
                if(range == null)
                    relations[i] = d;
                else {
                    relations[i] = new RestrictedPreimage(d, range);
                }
            }
            // Each piece keeps its argument position so that, after sorting by interval,
            // overlapping pieces can tell which was written first.
            List orderList = new ArrayList(ranges.size());
            for(int i = 0; i < sz; ++i)
            {


                Interval interval = (Interval)ranges.get(i);
                int order = i;
                ExpressionNode expr = (ExpressionNode)exprs.get(i);
                orderList.add(new IntervalOrder(order, interval, expr));
            }

            // walk the sorted pieces and collect the gaps and jumps between neighbouring pieces
            Collections.sort(orderList);
            List freeDomains = new ArrayList();
            // histOrder is the reference piece that the next sorted piece is compared against. It
            // advances only when a piece is adopted, so skipped overlaps keep the earlier
            // reference. With no pieces, get(0) throws and the catch below reports it.
            IntervalOrder histOrder = (IntervalOrder)orderList.get(0);
            int prevOrder = histOrder.order;
            Interval histRange = histOrder.interval;
            for(int i = 1; i < sz; ++i)
            {
                IntervalOrder curOrder = (IntervalOrder)orderList.get(i);
                Interval curRange = curOrder.interval;
                if(!curRange.intersects(histRange))
                {
                    // Pieces with no space between them: if the left piece's value at its right
                    // end equals the right piece's value at its left end (checked with
                    // isNearZero), the join is continuous and nothing is recorded. Example: x on x
                    // < 1 and 2 - x on x >= 1 both evaluate to 1 at the boundary 1.
                    if(curRange.distanceTo(histRange) == 0.0D)
                    {
                        if((curRange.touches(histRange)) &&
                                (GeometryHelper.isNearZero(this.substitutedContext.evaluateAt(histOrder.expression, histRange.getRight()) - this.substitutedContext.evaluateAt(curOrder.expression, curOrder.interval.getLeft()))))
                        {
                            histOrder = curOrder;
                            histRange = histOrder.interval;
                            prevOrder = histOrder.order;
                            continue;
                        }



                        // Otherwise the recorded range runs from just inside the left piece's
                        // right end to just inside the right piece's left end, using upperLimit
                        // and lowerLimit. Its endpoint flags are the negated open flags of those
                        // neighbouring ends.
                        Interval histFreeRange = new Interval(upperLimit(histRange), lowerLimit(curRange), !histRange.isRightOpen(), !curRange.isLeftOpen());
                        freeDomains.add(histFreeRange);
                    }
                    else {
                        // For separated pieces, the gap from the left piece's right end to the
                        // right piece's left end is recorded with the neighbours' open flags
                        // negated. For [0, 1) and (2, 3], both flags passed are false.
                        Interval histFreeRange = new Interval(histRange.getRight(), curRange.getLeft(), !histRange.isRightOpen(), !curRange.isLeftOpen());
                        freeDomains.add(histFreeRange);
                    }
                }
                else
                {
                    // The current piece overlaps and comes later in the argument list, so nothing
                    // is recorded and the reference stays unchanged.
                    if(prevOrder <= curOrder.order) {
                        continue;
                    }
                    // The current piece overlaps and appears earlier in the argument list.
                    // Matching values at the junction adopt it without a record. Otherwise a
                    // one-step interval from the double just below its left end up to that end
                    // marks the jump, with flags taken from its left open flag.
                    if(GeometryHelper.isNearZero(this.substitutedContext.evaluateAt(histOrder.expression, histRange.getRight()) - this.substitutedContext.evaluateAt(curOrder.expression, curOrder.interval.getLeft())))
                    {
                        histOrder = curOrder;
                        histRange = histOrder.interval;
                        prevOrder = histOrder.order;
                        continue;
                    }
                    Interval histFreeRange = new Interval(ChoiceFormat.previousDouble(curRange.getLeft()), curRange.getLeft(), !curRange.isLeftOpen(), curRange.isLeftOpen());
                    freeDomains.add(histFreeRange);
                }

                histOrder = curOrder;
                histRange = histOrder.interval;
                prevOrder = histOrder.order;
            }

            // The recorded gaps and jumps go through UnionPreimage.unionOfList, the per-piece
            // relations through Union.union, and both parts feed the single returned Union.
            return new Union(UnionPreimage.unionOfList(freeDomains), Union.union(relations));
        }
        catch(Exception e) {
            throw new StopProcessingException(e.getMessage());
        }
    }

    /**
     * Returns the double just above the left end when the interval contains it, otherwise the left
     * end itself; a zero-length interval returns its left end. For (1, 2] the result is the double
     * just above 1. For an open interval whose right end is that very double, containsValue fails
     * and 1 is returned.
     */
    private static double lowerLimit(Interval interval) {
        if(interval.length() == 0.0D) {
            return interval.getLeft();
        }
        double r = ChoiceFormat.nextDouble(interval.getLeft());
        if(interval.containsValue(r)) {
            return r;
        }
        return interval.getLeft();
    }

    /**
     * Mirror of lowerLimit: returns the double just below the right end when the interval contains
     * it, otherwise the right end.
     */
    private static double upperLimit(Interval interval) {
        if(interval.length() == 0.0D) {
            return interval.getRight();
        }
        double r = ChoiceFormat.previousDouble(interval.getRight());
        if(interval.containsValue(r)) {
            return r;
        }
        return interval.getRight();
    }

    /**
     * The free variable is where the chain of wrappers ends, so the accumulated domain is returned
     * unchanged. Any other variable is a fixed value: it gives AllReals when its value lies in the
     * domain and EmptySet otherwise. A NaN value always gives EmptySet.
     */
    public IntervalRelation applyVariable(VariableNode vn, IntervalRelation domain)
    {
        String name = vn.getName();
        if(name.equals(this.varName)) {
            return domain;
        }
        Object val = this.context.getVariable(name);
        double d = this.context.toDouble(val);
        if((!Double.isNaN(d)) && (domain.contains(Interval.point(d))))
            return AllReals.INSTANCE;

        return EmptySet.EMPTY;
    }

    /**
     * Same membership test as for fixed variables, without the NaN check.
     */
    public IntervalRelation applyConstant(ConstantNode cn, IntervalRelation domain)
    {
        double d = this.context.toDouble(cn.getValue());
        if (domain.contains(Interval.point(d)))
            return AllReals.INSTANCE;

        return EmptySet.EMPTY;
    }

    /**
     * A negative sign visits the child through IdentityPreimage; a non-negative Negation passes
     * the domain through untouched.
     */
    public IntervalRelation applyNegation(Negation n, IntervalRelation domain)
    {
        ExpressionNode child = n.getChild(0);
        if (n.isNegative()) {
            return (IntervalRelation) child.accept(this, new IdentityPreimage(domain));
        }
        return (IntervalRelation) child.accept(this, domain);
    }

    /**
     * Cases are tried in order: empty target domain, fully constant subtree, constant left
     * operand, constant right operand, polynomial in at most one variable, rational function in at
     * most one variable. The first case that applies decides the result, and anything left over
     * throws StopProcessingException with the node's source text.
     */
    public IntervalRelation applyOperation(BinaryNode bn, IntervalRelation domain)
    {
        Operator operator = bn.getOperator();
        ExpressionNode child1 = bn.getChild(0);
        ExpressionNode child2 = bn.getChild(1);
        // A domain that does not intersect the whole real line is empty. The operands are then
        // visited with EmptySet (a divisor with the point 0) and their results are united. POW
        // falls out of the switch into the checks below.
        if(!domain.intersects(Interval.unbounded()))
        {
            IntervalRelation union1 = (IntervalRelation) child1.accept(this, EmptySet.EMPTY);
            switch(operator)
            {
                case MUL:
                case PLUS:
                case MINUS:
                    IntervalRelation union2 = (IntervalRelation) child2.accept(this, EmptySet.EMPTY);
                    return new Union(union1, union2);
                case DIV:
                    union2 = (IntervalRelation) child2.accept(this, Interval.point(0));
                    return new Union(union1, union2);
            }
        }
        // A subtree without the free variable is a single number and is judged like a constant.
        Number number = evaluateNumber(bn);
        if(number != null)
        {
            if (domain.contains(Interval.point(number.doubleValue()))) {
                return AllReals.INSTANCE;
            }
            return EmptySet.EMPTY;
        }
        // Constant left operand c: the right operand is visited with the domain adjusted for c op
        // x.
        number = evaluateNumber(child1);
        if(number != null)
            switch(operator)
            {
                // c - x shifts by -c and then applies IdentityPreimage, the same wrapper a
                // negative sign uses.
                case MINUS:
                    return (IntervalRelation) child2.accept(this, new IdentityPreimage(new OffsetPreimage(domain, -number.doubleValue())));
                case DIV:
                    // c / x wraps the domain in ComposedPreimage and then in Scaling by c.
                    return (IntervalRelation) child2.accept(this, new Scaling(new ComposedPreimage(domain), number.doubleValue()));
                case MUL:
                    // Multiplying by c is undone by scaling by 1/c; c = 4 maps target [8, 12] to
                    // [2, 3]. A zero constant yields zero wherever the other operand is defined.
                    if(number.doubleValue() == 0.0D) {
                        if(domain.contains(Interval.point(0)))
                            return (IntervalRelation) child2.accept(this, AllReals.INSTANCE);
                        return EmptySet.EMPTY;
                    }
                    return (IntervalRelation) child2.accept(this, new Scaling(domain, 1.0D / number.doubleValue()));
                case PLUS:
                    // c + x passes the offset -c, for c = 3 an offset of -3, the same as the
                    // right-constant PLUS case.
                    return (IntervalRelation) child2.accept(this, new OffsetPreimage(domain, -number.doubleValue()));
                case POW:
                    return (IntervalRelation) child2.accept(this, Logarithm.create(domain, number.doubleValue()));
            }
        // Constant right operand c: the left operand is visited with the domain adjusted for x op
        // c.
        number = evaluateNumber(child2);
        if(number != null)
            switch(operator)
            {
                case DIV:
                    // x / c scales by c itself, while x * c below scales by 1/c; for c = 4 the
                    // factors passed are 4 and 0.25.
                    return (IntervalRelation) child1.accept(this, new Scaling(domain, number.doubleValue()));
                case MUL:
                    if(number.doubleValue() == 0.0D) {
                        if(domain.contains(Interval.point(0)))
                            return (IntervalRelation) child1.accept(this, AllReals.INSTANCE);
                        return EmptySet.EMPTY;
                    }
                    return (IntervalRelation) child1.accept(this, new Scaling(domain, 1.0D / number.doubleValue()));
                case MINUS:
                    // x - c passes offset +c and x + c passes -c; for c = 2 these are 2 and -2.
                    return (IntervalRelation) child1.accept(this, new OffsetPreimage(domain, number.doubleValue()));
                case PLUS:
                    return (IntervalRelation) child1.accept(this, new OffsetPreimage(domain, -number.doubleValue()));
                case POW:
                    // A positive exponent uses PowerTransform directly. Otherwise the power
                    // transform for -e is wrapped in ComposedPreimage, the wrapper that c / x also
                    // uses. For x^-2 that is PowerTransform.create(domain, 2) inside
                    // ComposedPreimage.
                    double exp = number.doubleValue();
                    if(exp > 0.0D)
                        return (IntervalRelation) child1.accept(this, PowerTransform.create(domain, exp));


                    return (IntervalRelation) child1.accept(this, new ComposedPreimage(PowerTransform.create(domain, -exp)));
            }
        // When the variable is a NodeVariable, its node is visited with the polynomial preimage so
        // the chain continues inside that node. A polynomial with no variable, or with another
        // kind of variable, returns the preimage directly.
        Polynomial polynom = toPolynomial(bn);
        if(polynom != null)
        {
            List vars = polynom.getVariables();
            if(vars.size() <= 1)
            {
                double[] coefficients = Polynomials.toCoefficients(polynom);
                if(!vars.isEmpty())
                {
                    org.jscience.mathematics.function.Variable rawVar = (org.jscience.mathematics.function.Variable)vars.get(0);
                    if((rawVar instanceof NodeVariable))
                    {
                        ExpressionNode varNode = ((NodeVariable)rawVar).getNode();
                        return (IntervalRelation) varNode.accept(this, new PolynomialPreimage(domain, coefficients));
                    }

                }
                return new PolynomialPreimage(domain, coefficients);
            }
        }
        // Same handling for a rational function, reached only when no single-variable polynomial
        // fits.
        Rational rational = (Rational) this.rationalAnalyzer.evaluate(bn);
        if(rational != null) {
            List vars = rational.getVariables();
            if(vars.size() <= 1) {
                if(!vars.isEmpty()) {
                    org.jscience.mathematics.function.Variable rawVar = (org.jscience.mathematics.function.Variable)vars.get(0);
                    if((rawVar instanceof NodeVariable)) {
                        ExpressionNode varNode = ((NodeVariable)rawVar).getNode();
                        return (IntervalRelation) varNode.accept(this, new RationalFunction(domain, rational));
                    }
                }
                return new RationalFunction(domain, rational);
            }
        }
        // Polynomials or rational functions in two or more variables, and other shapes, end here.
        throw new StopProcessingException(bn.toSourceString());
    }

    public IntervalRelation applyGroup(Group g, IntervalRelation domain)
    {
        ExpressionNode child = g.getChild(0);
        return (IntervalRelation) child.accept(this, domain);
    }

    /**
     * An empty node imposes no restriction, whatever the domain.
     */
    public IntervalRelation applyNoOp(Blank n, IntervalRelation domain) {
        return AllReals.INSTANCE;
    }

    public IntervalRelation applyParen(BracketsNode bn, IntervalRelation domain)
    {
        ExpressionNode child = bn.getChild(0);
        return (IntervalRelation) child.accept(this, domain);
    }

    /**
     * Argument lists are reached only through applyFunction, which visits a specific child instead
     * of the list.
     */
    public IntervalRelation applyUnsupported(ArgumentListNode aln, IntervalRelation domain) {
        throw new UnsupportedOperationException("Should not be called");
    }

    /**
     * Evaluates a subtree to a number, treating every name except the free variable as fixed. It
     * returns null when the evaluator raises StopProcessingException, which applyOperation reads
     * as "not constant"; other exceptions propagate.
     */
    private Number evaluateNumber(ExpressionNode exprNode)
    {
        StaticExpressionEvaluator evaluator = new StaticExpressionEvaluator(this.context)
        {
            @Override
            protected boolean isStatic(String name) {
                return !DomainVisitor.this.varName.equals(name);
            }
        };
        try {
            return Double.valueOf(evaluator.evaluateToDouble(exprNode));
        } catch(StopProcessingException e) {
        }
        return null;
    }

    private Polynomial toPolynomial(ExpressionNode exprNode)
    {
        return (Polynomial) this.polynomialAnalyzer.evaluate(exprNode);
    }

    /**
     * Each visit casts its input to IntervalRelation and forwards to the matching apply method, so
     * any other input type throws ClassCastException.
     */
    public Object visit(Blank n, Object input) {
        return applyNoOp(n, (IntervalRelation)input);
    }

    public Object visit(Group g, Object input) {
        return applyGroup(g, (IntervalRelation)input);
    }

    public Object visit(BinaryNode bn, Object input) {
        return applyOperation(bn, (IntervalRelation)input);
    }

    public Object visit(Negation n, Object input) {
        return applyNegation(n, (IntervalRelation)input);
    }

    public Object visit(ConstantNode cn, Object input) {
        return applyConstant(cn, (IntervalRelation)input);
    }

    public Object visit(BracketsNode bn, Object input) {
        return applyParen(bn, (IntervalRelation)input);
    }

    public Object visit(VariableNode vn, Object input) {
        return applyVariable(vn, (IntervalRelation)input);
    }

    public Object visit(ArgumentListNode aln, Object input) {
        return applyUnsupported(aln, (IntervalRelation)input);
    }

    public Object visit(FunctionCall fc, Object input) {
        return applyFunction(fc, (IntervalRelation)input);
    }

    // a piece of a piecewise function together with its position in the argument list
    private static final class IntervalOrder implements Comparable<IntervalOrder>
    {
        /**
         * Position of the piece in the piecewise call; it decides which of two overlapping pieces
         * was written first.
         */
        private final int order;
        private final Interval interval;
        private final ExpressionNode expression;

        IntervalOrder(int order, Interval interval, ExpressionNode expression)
        {
            this.order = order;
            this.interval = interval;
            this.expression = expression;
        }

        /**
         * Orders by interval only. Collections.sort is stable, so pieces with equal intervals stay
         * in argument order.
         */
        public int compareTo(IntervalOrder other) {
            return Intervals.COMPARATOR.compare(this.interval, other.interval);
        }
    }

    // runtime that resolves the function variable to a value set before each evaluation
    private static class SubstitutedContext implements Runtime
    {
        /**
         * Created with this object as its runtime, so the evaluator's variable lookups come back
         * through getVariable below.
         */
        private final BaseEvaluator evaluator;
        private final Runtime context;
        private String varName;
        /**
         * Set by each evaluateAt call and read by getVariable; a nested evaluateAt would overwrite
         * it.
         */
        private transient double value;

        public SubstitutedContext(Runtime context, String varName)
        {
            this.context = context;
            this.varName = varName;
            this.evaluator = new RuntimeEvaluator(this);
        }

        public double evaluateAt(ExpressionNode node, double value) {
            this.value = value;
            return this.evaluator.evaluateToDouble(node);
        }

        public Object invoke(String name, Object... args) {
            return this.context.invoke(name, args);
        }

        public CallableFunction getFunction(String name) {
            return this.context.getFunction(name);
        }

        public boolean hasFunction(String name) {
            return this.context.hasFunction(name);
        }

        public Object getVariable(String name) {
            // The free variable reads the current substitution value; every other name goes to the
            // wrapped runtime.
            if(name.equals(this.varName)) {
                return Double.valueOf(this.value);
            }
            return this.context.getVariable(name);
        }

        public boolean hasVariable(String name) {
            // Reports the free variable as present even when the wrapped runtime has no such name.
            return this.context.hasVariable(name) || name.equals(this.varName);
        }

        public double toDouble(Object obj) {
            return this.context.toDouble(obj);
        }

        public Object convert(Object obj, Class targetType) {
            return this.context.convert(obj, targetType);
        }
    }
}
