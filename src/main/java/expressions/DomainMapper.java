/*
 * Turns an expression tree into a Transform that hands its input relation to a DomainVisitor bound
 * to one variable name and runtime, and returns what visiting the tree yields.
 */
package expressions;

import app.math.interval.IntervalRelation;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.runtime.Runtime;

public class DomainMapper {
    private final String varName;
    private final Runtime context;
    private final DomainVisitor domainVisitor;

    public DomainMapper(final String varName, final Runtime context) {
        this.varName = varName;
        this.context = context;
        this.domainVisitor = new DomainVisitor(varName, context);
    }

    /**
     * Every Transform from this mapper shares the one visitor, including its piecewise builder and
     * substitution state.
     */
    public Transform wrap(final ExpressionNode node) {
        return new Transform() {
            public IntervalRelation apply(IntervalRelation domain) {
                return (IntervalRelation) node.accept(domainVisitor, domain);
            }
        };
    }

}
