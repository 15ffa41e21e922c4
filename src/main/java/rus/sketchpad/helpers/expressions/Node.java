package rus.sketchpad.helpers.expressions;

/**
 * A node of the expression tree as the rewriting rules (simplification, derivatives) see it;
 * implemented by expr.ExpressionNode and its subclasses. A node class overrides one of each pair
 * of overloads below (the Node or the ExpressionNode form) and the other hands on to it.
 */
public interface Node extends ExpressionNode {

    /**
     * The Node and ExpressionNode overloads call each other. A node class that overrides neither
     * form of a pair recurses without end.
     */
    default void replaceChild(Node oldChild, Node newChild) {
        replaceChild((ExpressionNode) oldChild, (ExpressionNode) newChild);
    }

    /**
     * The cast to Node throws ClassCastException for a child that is not a Node.
     */
    default void replaceChild(ExpressionNode oldChild, ExpressionNode newChild) {
        replaceChild((Node) oldChild, (Node) newChild);
    }

    default boolean isEqualTo(Node other) {
        return isEqualTo((ExpressionNode) other);
    }
}
