/*
 * Turns a parsed expression in one variable into an AnalyticFunction made of pieces, each an
 * expression or a constant over an interval, limited to an outer interval and to where the
 * expression can be evaluated. compile parses and simplifies text with a parser and simplifier
 * shared by all calls, then walks the tree with a visitor instance made for that one compilation,
 * holding the variable name, runtime, outer interval and tolerance. Each node kind returns a
 * function for its subtree: operands are compiled first, their domains intersected, and the result
 * rebuilt per interval, with constant pieces folded to numbers. piecewise calls and non-integral
 * powers are split into pieces by their own rules, and unsupported nodes raise
 * IllegalArgumentException.
 */
package expr.compile;

import app.derive.RuleSimplifier;
import app.domain.Domain;
import app.domain.Interval;
import app.domain.IntervalDomain;

import expr.ArgumentListNode;
import expr.BinaryNode;
import expr.BracketsNode;
import expr.Blank;
import expr.ConstantNode;
import expr.FunctionCall;
import expr.Group;
import expr.Negation;
import expr.VariableNode;

import functions.AnalyticFunction;
import functions.DomainFunction;
import functions.ElementSetFunction;
import functions.EmptyFunction;
import functions.ExpressionFunction;
import functions.ScalarFunction;
import functions.UnionFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.ExpressionVisitor;
import rus.sketchpad.helpers.expressions.FunctionMetadata;
import rus.sketchpad.helpers.expressions.Operator;
import rus.sketchpad.helpers.expressions.analyze.algorithms.BoundedRestriction;
import rus.sketchpad.helpers.expressions.analyze.algorithms.ElementCollector;
import rus.sketchpad.helpers.expressions.analyze.algorithms.ElementFinder;
import rus.sketchpad.helpers.expressions.analyze.algorithms.FunctionEvaluator;
import rus.sketchpad.helpers.expressions.analyze.algorithms.FunctionRestriction;
import rus.sketchpad.helpers.expressions.analyze.algorithms.IntervalIntersection;
import rus.sketchpad.helpers.expressions.analyze.util.ConstantUtils;
import rus.sketchpad.helpers.expressions.analyze.util.Mappers;
import rus.sketchpad.helpers.expressions.analyze.util.Restriction;
import rus.sketchpad.helpers.expressions.parser.ExpressionParser;
import rus.sketchpad.helpers.expressions.parser.ParseException;
import rus.sketchpad.helpers.runtime.Runtime;

public class ExpressionCompiler implements ExpressionVisitor {

    /**
     * The only name treated as the free variable; any other variable is read from the runtime.
     */
    private final String varName;
    private final Runtime context;
    /**
     * Outer interval results are clipped to; combineOperands takes a parameter of the same name
     * that hides this field there.
     */
    private final Interval domain;
    /**
     * Passed as tolerance to the intervals built and the restrictions made here.
     */
    private final double tolerance;

    private final static ExpressionParser parser = new ExpressionParser();
    private final static RuleSimplifier simplifier = RuleSimplifier.buildDefault(true);

    private ExpressionCompiler(String varName, Runtime runtime, Interval domain, double tolerance) {
        this.varName = varName;
        this.context = runtime;
        this.domain = domain;
        this.tolerance = tolerance;
    }

    /**
     * The tree compiled is the same object handed to simplify, whose return value, if any, is not
     * used.
     */
    public static AnalyticFunction compile(String expression, String varName, Runtime runtime, Interval domain, double tolerance) throws ParseException {
        Group parseTree = parser.parseCached(expression);
        simplifier.simplify(parseTree);
        return compileTree(parseTree, varName, runtime, domain, tolerance);
    }

    /**
     * A fresh compiler per call keeps the settings in fields; compilePiecewise calls this again
     * with a narrower interval for each piece.
     */
    public static AnalyticFunction compileTree(ExpressionNode parseTree, String varName, Runtime runtime, Interval domain, double tolerance) {
        ExpressionCompiler compiler = new ExpressionCompiler(varName, runtime, domain, tolerance);
        return (AnalyticFunction)parseTree.accept(compiler, null);
    }

    public AnalyticFunction visit(FunctionCall functionCall, Object data) {
        if ("piecewise".equals(functionCall.getName())) {
            return compilePiecewise(functionCall);
        }

        // Any other call needs a one-argument function known to the runtime; the call's child 0 is
        // its argument list, which must hold exactly one expression.
        FunctionMetadata meta = context.getFunction(functionCall.getName()).getMetadata();
        if (1 != meta.getArity()) {
            throw new IllegalArgumentException("Only functions in single argument are supported.");
        }

        if (1 != functionCall.getChild(0).getChildCount()) {
            throw new IllegalArgumentException("Functions must take only a single argument, but " + functionCall.getName() + " does not.");
        }
        
        AnalyticFunction arg = (AnalyticFunction)functionCall.getChild(0).getChild(0).accept(this, data);

        List<AnalyticFunction> restrictions = new ArrayList<AnalyticFunction>();
        // One piece per interval of the function's own domain: the argument is restricted to the x
        // values where its value lands in that interval, and the whole call is compiled over those
        // x. With a function domain of [0, +inf) and argument x-1 over [-5, 5], the single piece
        // covers [1, 5].
        for (Interval interval : (List<Interval>)ElementCollector.collectAll(meta.getDomain())) {
            AnalyticFunction restricted = BoundedRestriction.restrictToBounds(arg, domain, interval, tolerance);

            AnalyticFunction compiledFn = ExpressionFunction.create(restricted.getDomain(), functionCall, varName, context);

            // If the function is constant on this interval, the piece becomes the constant k
            // instead of the call, over the same x values.
            Restriction restriction = meta.getRestriction(interval);
            if (ConstantUtils.isConstant(restriction)) {
                double k = ConstantUtils.constantValue(restriction);
                compiledFn = ExpressionFunction.create(restricted.getDomain(), new ConstantNode(k), varName, context);
            }

            restrictions.add(compiledFn);
        }
        return UnionFunction.create(restrictions);
    }

    /**
     * Arguments alternate piece and condition: child i is an expression and child i+1 its
     * inequality, so piecewise(f, c1, g, c2) has four children and two pieces; an odd count is
     * rejected before anything is compiled.
     */
    private AnalyticFunction compilePiecewise(FunctionCall functionCall) {
        ExpressionNode arguments = functionCall.getChild(0);
        int n = arguments.getChildCount();
        if (1 == n%2) {
            throw new IllegalArgumentException("Function piecewise() takes even number of arguments.");
        }
        List<AnalyticFunction> functions = new ArrayList<AnalyticFunction>(n/2);
        List<Interval> intervals = new ArrayList<Interval>(n/2);
        for (int i = 0; i < n; i+=2) {
            Interval interval = parseInterval(arguments.getChild(i+1));
            // Each piece is compiled over its own interval, clipped to the outer domain; a piece
            // wholly outside the domain adds nothing.
            if (interval.intersects(domain))
                functions.add(compileTree(arguments.getChild(i), varName, context, interval.intersect(domain), tolerance));
            // Every interval is kept for the overlap check, including one that produced no piece.
            intervals.add(interval);
        }
        // Look if any of the intervals intersect

        for (Interval first : intervals) {
            // Pairs are compared by identity, so each unordered pair is checked twice; the check
            // runs after all pieces are compiled, so errors from compiling a piece surface first.
            for (Interval second : intervals) {
                if (first == second) continue;
                if (first.intersects(second)) {
                    throw new IllegalArgumentException(String.format("Intervals %s and %s in definition of piecewise function intersect.",
                            first, second));
                }
            }
        }

        return UnionFunction.create(functions);
    }

    /**
     * Reads only the constant side of each comparison; the other side is not checked to be the
     * variable. AND intersects both halves: 0 < x AND x <= 2 gives (0, +inf) and (-inf, 2], whose
     * intersection is (0, 2].
     */
    private Interval parseInterval(ExpressionNode condition) {
        if (!(condition instanceof BinaryNode)) {
            throw new IllegalArgumentException("Inequalities must be specified by binop nodes.");
        }

        BinaryNode binOp = (BinaryNode)condition;
        Operator operator = binOp.getOperator();

        if (Operator.AND == operator) {
            Interval a = parseInterval(binOp.getChild(0));
            Interval b = parseInterval(binOp.getChild(1));
            return a.intersect(b);
        } else if (Operator.LESS == operator || Operator.LESS_OR_EQUALS == operator) {
            // c < x bounds x from below; <= makes that bound closed.
            if (binOp.getChild(0) instanceof ConstantNode) {
                double value = ((Number)binOp.getChild(0).getValue()).doubleValue();
                boolean leftClosed = Operator.LESS_OR_EQUALS == operator;
                return new Interval(value, Double.POSITIVE_INFINITY, tolerance, leftClosed, false);
            } else if (binOp.getChild(1) instanceof ConstantNode) {
                double value = ((Number)binOp.getChild(1).getValue()).doubleValue();
                boolean rightClosed = Operator.LESS_OR_EQUALS == operator;
                return new Interval(Double.NEGATIVE_INFINITY, value, tolerance, false, rightClosed);
            }
            throw new IllegalArgumentException("Boundaries must be specified in form 'x in {a,b}'.");
        } else if (Operator.GREATER == operator || Operator.GREATER_OR_EQUALS == operator) {
            // c > x bounds x from above, closed for >=.
            if (binOp.getChild(0) instanceof ConstantNode) {
                double value = ((Number)binOp.getChild(0).getValue()).doubleValue();
                boolean rightClosed = Operator.GREATER_OR_EQUALS == operator;
                return new Interval(Double.NEGATIVE_INFINITY, value, tolerance, false, rightClosed);
            } else if (binOp.getChild(1) instanceof ConstantNode) {
                double value = ((Number)binOp.getChild(1).getValue()).doubleValue();
                boolean leftClosed = Operator.GREATER_OR_EQUALS == operator;
                return new Interval(value, Double.POSITIVE_INFINITY, tolerance, leftClosed, false);
            }
            throw new IllegalArgumentException("Boundaries must be specified in form 'x in {a,b}'.");
        } else {
            throw new IllegalArgumentException("Invalid binary operator " + operator + " in specification of inequality.");
        }
    }

    /**
     * The function-call and piecewise code pass on only the children of an argument list, never
     * the list itself.
     */
    public AnalyticFunction visit(ArgumentListNode node, Object data) {
        throw new RuntimeException("Can't get here!");
    }

    public AnalyticFunction visit(VariableNode variableNode, Object data) {
        String name = variableNode.getName();
        // The free variable is defined over the whole outer interval.
        if (varName.equals(name)) {
            return ExpressionFunction.create(IntervalDomain.of(domain), variableNode, varName, context);
        }
        // Any other name is read from the runtime at compile time; a NaN or infinite value makes
        // the term defined nowhere.
        double value = context.toDouble(context.getVariable(name));
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return EmptyFunction.empty;
        }
        // A finite value keeps the variable node, not the number just read, over the whole real
        // line; a binary operation using it then intersects with the outer interval.
        return ExpressionFunction.create(IntervalDomain.REAL_LINE, variableNode, varName, context);
    }

    /**
     * Brackets only group; the compiled child is returned as is.
     */
    public AnalyticFunction visit(BracketsNode bracketsNode, Object data) {
        return (AnalyticFunction)bracketsNode.getChild(0).accept(this, data);
    }

    /**
     * A constant spans the outer interval, unlike a runtime variable, which spans the real line.
     */
    public AnalyticFunction visit(ConstantNode constantNode, Object data) {
        return ExpressionFunction.create(IntervalDomain.of(domain), constantNode, varName, context);
    }

    public AnalyticFunction visit(Negation negation, Object data) {
        final AnalyticFunction nested = (AnalyticFunction)negation.getChild(0).accept(this, data);
        // A Negation that is not negative passes its operand through untouched.
        if (!negation.isNegative()) return nested;
        // The result has one negated element for each element of the operand.
        return ElementSetFunction.create(
                Mappers.map(nested.getElements(), new Mappers.Mapper() {
                    public ScalarFunction apply(ScalarFunction original) {
                        return original.negate();
                    }

                    // Untyped form required by Mapper; it casts and forwards to the typed apply.
                    public Object apply(Object original) {
                        return apply((ScalarFunction)original);
                    }
                })
        );
        
    }

    public AnalyticFunction visit(BinaryNode binaryNode, Object data) {
        Operator operator = binaryNode.getOperator();
        // Anything but + - * / ^ is rejected before the operands are compiled; comparisons and AND
        // are read only as piecewise conditions.
        if (Operator.PLUS != operator &&
            Operator.MINUS != operator &&
            Operator.MUL != operator &&
            Operator.DIV != operator &&
            Operator.POW != operator)
        {
            throw new IllegalArgumentException("Found binary operator " + operator + ", which is not one of +-*/^.");
        }

        AnalyticFunction a = (AnalyticFunction)binaryNode.getChild(0).accept(this, data);
        AnalyticFunction b = (AnalyticFunction)binaryNode.getChild(1).accept(this, data);

        if (Operator.DIV == operator) {
            // The divisor is narrowed by FunctionRestriction before the domains are intersected,
            // so whatever it removes from b is also missing from the quotient.
            b = FunctionRestriction.restrict(b, domain, tolerance, false);
        }

        if (Operator.POW == operator) {
            // Only a literal integral exponent takes the ordinary path; && keeps isIntegral from
            // running when the exponent is not a ConstantNode. 2.0 counts as integral, while 2.5
            // and any computed exponent do not.
            boolean isConstantIntegral = binaryNode.getChild(1) instanceof ConstantNode && isIntegral(binaryNode.getChild(1).getValue());

            if (!isConstantIntegral) {
                // A non-integral power: where the base is 0 the result is 0, elsewhere the base is restricted to positive values
                AnalyticFunction zeroFn = BoundedRestriction.restrictToBounds(a, domain, Interval.closed(0, 0, tolerance), tolerance);
                AnalyticFunction otherFn = BoundedRestriction.restrictToBounds(a, domain, Interval.POSITIVE_RAY, tolerance);

                // Where the base is positive the node is kept whole, over that set intersected
                // with the exponent's domain and the outer interval; no piece is built where the
                // base is negative. For x^0.5 over [-1, 4] the result is the constant 0 at x = 0,
                // x^0.5 where x is positive, and nothing on [-1, 0).
                AnalyticFunction nested = ExpressionFunction.create(
                        IntervalIntersection.intersect(otherFn.getDomain(), b.getDomain(), domain),
                        binaryNode, varName, context
                );
                AnalyticFunction softened = ExpressionFunction.create(zeroFn.getDomain(), new ConstantNode(0), varName, context);
                return UnionFunction.create(Arrays.asList(softened, nested));
            }
        }

        // Integral powers and the other four operators are combined piece by piece over the
        // intersection of both operand domains and the outer interval.
        return combineOperands(
                binaryNode, a, b,
                IntervalIntersection.intersect(
                        a.getDomain(),
                        b.getDomain(),
                        domain
                ),
                operator
        );
    }

    /**
     * Here domain is the combined domain, not the field. For each of its intervals, lhs and rhs
     * start as the original operand subtrees, and a side that is constant on the interval is
     * replaced by its value.
     */
    private AnalyticFunction combineOperands(ExpressionNode node, AnalyticFunction a, AnalyticFunction b, Domain domain, Operator operator) {
        List<Interval> intervals = ElementCollector.collectAll(domain);

        List<AnalyticFunction> newElements = new ArrayList<AnalyticFunction>(intervals.size());

        final AnalyticFunction dA = DomainFunction.create(a, domain);
        final AnalyticFunction dB = DomainFunction.create(b, domain);

        for (Interval interval : intervals) {
            ExpressionNode lhs = node.getChild(0), rhs = node.getChild(1);

            // A point interval has a single value, computed numerically and stored as a constant.
            if (interval.isPoint()) {
                double value = evaluateAt(dA, dB, interval, operator);
                AnalyticFunction element = ExpressionFunction.create(
                        IntervalDomain.of(interval),
                        new ConstantNode(value),
                        varName, context
                );
                newElements.add(element);
                continue;
            }

            // The element of each operand covering this interval decides whether that side is
            // constant there.
            ScalarFunction lhsVal = ElementFinder.findElement(dA, interval);
            ScalarFunction rhsVal = ElementFinder.findElement(dB, interval);

            // Both sides constant: the operation folds to one number, so 3 * 4 becomes the
            // constant 12 on this interval.
            if (ConstantUtils.isConstant(lhsVal) && ConstantUtils.isConstant(rhsVal)) {
                double value = evaluateAt(dA, dB, interval, operator);
                AnalyticFunction element = ExpressionFunction.create(
                        IntervalDomain.of(interval),
                        new ConstantNode(value),
                        varName, context
                );
                newElements.add(element);
                continue;
            }
            
            if (ConstantUtils.isConstant(lhsVal)) {
                lhs = new ConstantNode(ConstantUtils.constantValue(lhsVal));
            }
            if (ConstantUtils.isConstant(rhsVal)) {
                rhs = new ConstantNode(ConstantUtils.constantValue(rhsVal));
            }

            // The non-constant operand subtree is reused whole and the interval limits where it
            // applies; the casts give BinaryNode's constructor the node type it takes.
            BinaryNode compositeNode = new BinaryNode(operator, (expr.ExpressionNode)lhs, (expr.ExpressionNode)rhs);

            AnalyticFunction element = ExpressionFunction.create(
                    IntervalDomain.of(interval),
                    compositeNode,
                    varName, context
            );
            newElements.add(element);
        }

        return UnionFunction.create(newElements);
    }

    /**
     * Each operand is sampled at its own random point, which gives one answer because callers use
     * this only on a point interval or where both operands are constant. Division and pow follow
     * IEEE double rules, so a zero divisor gives an infinity or NaN, not an exception.
     */
    private static double evaluateAt(AnalyticFunction domainA, AnalyticFunction domainB, Interval interval, Operator operator) {
        double valueA = FunctionEvaluator.evaluate(domainA, interval.randomPoint());
        double valueB = FunctionEvaluator.evaluate(domainB, interval.randomPoint());
        switch (operator) {
            case PLUS: return valueA + valueB;
            case MINUS: return valueA - valueB;
            case MUL: return valueA * valueB;
            case DIV: return valueA / valueB;
            case POW: return Math.pow(valueA, valueB);
            // visit(BinaryNode) admits only the five operators above, and it is the only caller
            // path here, so this branch is not reached from this class.
            default: throw new IllegalStateException("Can't get here!");
        }
    }

    private boolean isIntegral(Object number) {
        // Only boxed int, long, float or double are accepted. A value is integral when truncation
        // to long leaves it unchanged: 3.0 gives 3 == 3.0, true; 2.5 gives 2 != 2.5, false.
        if (!(number instanceof Double || number instanceof Float || number instanceof Long || number instanceof Integer)) {
            throw new IllegalArgumentException("The value of power must be one of int, long, float or double.");
        }
        return ((Number)number).longValue() == ((Number)number).doubleValue();
    }

    public AnalyticFunction visit(Group groupNode, Object data) {
        // The parsed root that compile passes in; its single child is the expression.
        return (AnalyticFunction)groupNode.getChild(0).accept(this, data);
    }

    public AnalyticFunction visit(Blank blank, Object data) {
        // A blank node has nothing to compile, so it is rejected wherever it appears.
        throw new IllegalArgumentException("Expressions can not contain no-ops!");
    }

}
