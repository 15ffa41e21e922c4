/*
 * The base class for expression tree nodes, storing the node type, a parent link and the source
 * span taken from optional start and end tokens. Subclasses supply their children through getChild
 * and getChildCount. The base isEqualTo uses these to compare trees by class, type and each child
 * in turn. getName and getValue return null unless a subclass overrides them.
 */
package expr;

import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.parser.Token;

public abstract class ExpressionNode implements Cloneable,
		rus.sketchpad.helpers.expressions.Node {

	private boolean checked = false;
	private final NodeType nodeType;
	/**
	 * This is not set here; a parent node sets it when it takes this node as a child.
	 */
	private ExpressionNode parent;
	private final int startPos;
	private final int endPos;
	private final Token startToken;
	private final Token endToken;

	public ExpressionNode(NodeType nodeType, Token startToken, Token endToken) {
		assert (nodeType != null) : "Type can't be null";
		this.nodeType = nodeType;
		// Without tokens the positions are -1, as they are for nodes built by copy.
		if (startToken != null)
			this.startPos = startToken.getStartPos();
		else
			this.startPos = -1;
		if (endToken != null)
			this.endPos = endToken.getEndPos();
		else
			this.endPos = -1;
		this.endToken = endToken;
		this.startToken = startToken;
	}

	public NodeType getNodeType() {
		return nodeType;
	}

	public ExpressionNode getParent() {
		return parent;
	}

	public void setParent(ExpressionNode parent) {
		this.parent = parent;
	}

	public abstract rus.sketchpad.helpers.expressions.ExpressionNode getChild(int index);

	public abstract int getChildCount();

	public String getName() {
		return null;
	}

	public Object getValue() {
		return null;
	}

	public int getStartPosition() {
		return startPos;
	}

	public int getEndPosition() {
		return endPos;
	}

	public String toString() {
		return nodeType + "(" + startPos + ", " + endPos + ")";
	}

	public Token getStartToken() {
		return startToken;
	}

	public Token getEndToken() {
		return endToken;
	}

	/**
	 * Positions and tokens play no part in the comparison, so a tokenless copy still compares
	 * equal to its original.
	 */
	public boolean isEqualTo(rus.sketchpad.helpers.expressions.ExpressionNode other) {
		if (this == other)
			return true;
		if (other == null || getClass() != other.getClass())
			return false;

		ExpressionNode that = (ExpressionNode) other;

		if (nodeType != that.nodeType)
			return false;
		int childCount = getChildCount();
		if (childCount != that.getChildCount())
			return false;
		// Children are compared in pairs, in order, each through its own isEqualTo, so the check
		// recurses down the whole tree.
		for (int i = 0; i < childCount; i++) {
			rus.sketchpad.helpers.expressions.ExpressionNode ownChild = getChild(i);
			rus.sketchpad.helpers.expressions.ExpressionNode otherChild = that.getChild(i);
			if (!ownChild.isEqualTo(otherChild))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = 0;
		// Only the node type feeds this hash; ConstantNode and VariableNode fold their own field
		// in on top of it.
		result = 31 * result + nodeType.hashCode();
		return result;
	}

}
