/*
 * Builds an analytic function from one parsed expression and a domain, giving one scalar piece per
 * domain interval, each evaluating the same expression. Nothing is cached: every getElements call
 * maps the domain's intervals anew, creating, adjusting and preparing a ScalarFunction for each.
 */
package functions;

import app.domain.Domain;
import app.domain.Interval;
import expr.ConstantNode;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.analyze.util.ConstantSupport;
import rus.sketchpad.helpers.expressions.analyze.util.ElementIterator;
import rus.sketchpad.helpers.expressions.analyze.util.ExpressionData;
import rus.sketchpad.helpers.expressions.analyze.util.IteratorMapper;
import rus.sketchpad.helpers.expressions.analyze.util.Properties;
import rus.sketchpad.helpers.expressions.analyze.util.PropertyMap;
import rus.sketchpad.helpers.runtime.Runtime;

public class ExpressionFunction implements AnalyticFunction {

    private final Domain                   domain;
    private final ExpressionData           expression;

    private final Properties           properties;

    protected ExpressionFunction(Domain domain,
                                 ExpressionData expression,
                                 Properties properties) {
        this.domain = domain;
        this.expression = expression;
        this.properties = properties;
    }

    public static AnalyticFunction create(Domain domain,
                                          ExpressionNode node,
                                          String text,
                                          Runtime context) {

        // A domain whose interval iterator is both at start and at end has no intervals, so the
        // shared empty function is returned rather than a function with no pieces.
        if (domain.intervals().atStart() && domain.intervals().atEnd()) {
            return EmptyFunction.empty;
        }
        return new ExpressionFunction(domain, new ExpressionData(node, text, context),
            new PropertyMap());
    }

    public ElementIterator getElements() {

        return IteratorMapper.map(domain.intervals(), new IteratorMapper.Transform() {
            public ScalarFunction toFunction(Interval interval) {

                // create samples the expression on the interval and throws
                // IllegalArgumentException on a NaN or infinite value, so a bad interval surfaces
                // when its piece is built.
                ScalarFunction function = ScalarFunction.create(interval, expression);
                // For a constant expression, the node's value is read as a Number and passed as a
                // double to ConstantSupport together with the new piece.
                if (expression.getNode() instanceof ConstantNode) {
                    ConstantSupport.apply(function, ((Number) expression.getNode().getValue())
                        .doubleValue());
                }
                FunctionHelper.prepare(function);
                return function;
            }

            public Object transform(Object o) {
                return toFunction((Interval) o);
            }
        });
    }

    public Domain getDomain() {
        return domain;
    }

    public Properties getProperties() {
        return properties;
    }

}
