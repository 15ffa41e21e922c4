package rus.sketchpad.helpers.expressions;

/**
 * A node of a parsed expression tree that keeps its position in the source text.
 */
public interface ExpressionNode {

    default String getSymbol() {
        return getName();
    }

    String getName();

    Object getValue();

    Object accept(ExpressionVisitor visitor, Object parameter);

    void replaceChild(ExpressionNode oldNode, ExpressionNode newChild);

    /**
     * Position of expression node in source string
     */
    int getStartPosition();

    int getEndPosition();

    default NodeType getType() {
        return getNodeType();
    }

    NodeType getNodeType();

    /**
     * @return the expression as source text, parsable again
     */
    String toSourceString();

    default String toText() {
        return toSourceString();
    }

    /**
     * Structural equality: same node types and equal children, positions ignored.
     */
    boolean isEqualTo(ExpressionNode other);

    ExpressionNode getParent();

    int getChildCount();

    ExpressionNode getChild(int i);

    ExpressionNode copy();

    /**
     * Tests whether the given node lies below this one in the tree.
     */
    default boolean isAncestorOf(ExpressionNode expressionNode) {
        for (ExpressionNode p = expressionNode.getParent(); p != null; p = p.getParent()) {
            if (p == this) {
                return true;
            }
        }
        return false;
    }
}
