/*
 * Wraps one child expression as a parenthesised group and prints it back with surrounding
 * parentheses. The child is always at index 0. replaceChild accepts only that exact instance, and
 * copy deep-copies the child but keeps no tokens.
 */
package expr;

import rus.sketchpad.helpers.expressions.ExpressionVisitor;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.parser.Token;

public class BracketsNode extends ExpressionNode {

	private  ExpressionNode child;

	public BracketsNode(ExpressionNode child, Token startToken, Token endToken) {
		super(NodeType.BRACKETS, startToken, endToken);
		this.child = child;
		// A null child fails here with a NullPointerException.
		this.child.setParent(this);
	}

	public rus.sketchpad.helpers.expressions.ExpressionNode getChild(int index) {
		if (index == 0) {
			return child;
		} else {
			throw new ArrayIndexOutOfBoundsException("" + index + " >= 0 ");
		}
	}

	public int getChildCount() {
		return 1;
	}

	public String toSourceString() {
		return "(" + child.toSourceString() + ")";
	}

	public void replaceChild(rus.sketchpad.helpers.expressions.ExpressionNode oldChild,
			rus.sketchpad.helpers.expressions.ExpressionNode newChild) {
		// The comparison is by identity, so an equal but distinct node is rejected.
		if (oldChild == child) {
			child = (ExpressionNode) newChild;
			child.setParent(this);
		} else {
			throw new IllegalArgumentException("No such child:" + oldChild);
		}
	}

	public Object accept(ExpressionVisitor visitor, Object param) {
		return visitor.visit(this, param);
	}

	public BracketsNode copy() {
		return new BracketsNode((ExpressionNode) child.copy(), null, null);
	}

}
