/*
 * Binds one expression to a single interval and evaluates it only at points inside that interval.
 * Every instance comes from create, which first checks the interval and samples the expression.
 * withElement, addConstant and negate therefore validate their results the same way.
 */
package functions;

import app.domain.Interval;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.CompiledExpression;
import rus.sketchpad.helpers.expressions.analyze.util.ExpressionData;
import rus.sketchpad.helpers.expressions.analyze.util.HasProperties;
import rus.sketchpad.helpers.expressions.analyze.util.Properties;
import rus.sketchpad.helpers.expressions.analyze.util.PropertyMap;
import rus.sketchpad.helpers.runtime.Runtime;

public class ScalarFunction implements HasProperties, CompiledExpression {

    private final Interval               element;
    private final ExpressionData         expression;
    private final Properties           properties;

    private ScalarFunction(Interval element,
                           ExpressionData expression,
                           Properties properties) {
        this.element = element;
        this.expression = expression;
        this.properties = properties;
    }

    public static ScalarFunction create(Interval interval, ExpressionData expression) {
        checkDefinition(interval, expression);
        return new ScalarFunction(interval, expression, new PropertyMap());
    }

    private static void checkDefinition(Interval interval, CompiledExpression function) {

        // A degenerate interval is accepted only when it is a single point.
        if (interval.isDegenerate() && !interval.isPoint()) {
            throw new IllegalArgumentException("Definition domain is degenerate.");
        }

        // check if function is defined in at least a few points in domain :
        for (int i = 0; i < 32; i++) {
            double point = interval.randomPoint();
            // The result is cast to Double, so the expression's eval must return a boxed double
            // here, or a ClassCastException follows.
            double value = ((Double) function.eval(point)).doubleValue();
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                throw new IllegalArgumentException("Function " + function
                                                   + " is not defined in point " + point);
            }
        }
    }

    public ExpressionNode getExpression() {
        return expression.getNode();
    }

    public String getText() {
        return expression.getText();
    }

    public Runtime getContext() {
        return expression.getContext();
    }

    public Interval getElement() {
        return element;
    }

    public Properties getProperties() {
        return properties;
    }

    public Double eval(Object... args) {
        // Exactly one Number argument is accepted. For example, eval(1.5) on element [1,2] returns
        // the expression's value at 1.5, while eval(3.0) or eval(1, 2) throws
        // IllegalArgumentException.
        if (1 == args.length && args[0] instanceof Number) {
            double x = ((Number) args[0]).doubleValue();
            if (!element.contains(x)) {
                throw new IllegalArgumentException("Out of definition area.");
            }
            return expression.eval(x);
        } else {
            throw new IllegalArgumentException("Only 1 numeric argument must be given to eval().");
        }
    }

    public ScalarFunction withElement(Interval newElement) {
        ScalarFunction result = create(newElement, expression);
        // The new piece starts with its own fresh property map, which is then set from this
        // piece's properties.
        result.getProperties().set(getProperties());
        return result;
    }

    public ScalarFunction addConstant(double c) {
        // Adding zero returns this same instance and skips re-running the definition check.
        if (0.0 == c) {
            return this;
        } else {
            return create(element, expression.withConstant(c));
        }
    }

    public ScalarFunction negate() {
        return create(element, expression.negated());
    }

}
