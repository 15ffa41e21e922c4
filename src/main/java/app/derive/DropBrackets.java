/*
 * Rule that replaces every bracket node with the node it wraps, as one step of RuleSimplifier's
 * rewriting.
 */
package app.derive;

import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.NodeType;

/**
 * Drops bracket nodes, replacing them with their content.
 */
public class DropBrackets implements SimplifyRule {

    public static final DropBrackets DROP_BRACKETS = new DropBrackets();

    private DropBrackets() {
    }

    public boolean matches(ExpressionNode expr) {
        return expr.getNodeType() == NodeType.BRACKETS;
    }

    public ExpressionNode apply(ExpressionNode expr) {
        // Only the first child survives; a bracket node is taken to hold exactly one.
        return expr.getChild( 0 );
    }



    @Override
    public String toString() {
        return "drop brackets";
    }


}
