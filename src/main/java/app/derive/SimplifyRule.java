/*
 * A rewrite rule: matches tests a node, and apply returns its replacement or null for none.
 */
package app.derive;

import rus.sketchpad.helpers.expressions.ExpressionNode;

/**
 * One specific simplification rule
 */
public interface SimplifyRule {

    public boolean matches(ExpressionNode expression);

    public ExpressionNode apply(ExpressionNode expression);

}
