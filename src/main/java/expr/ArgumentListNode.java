/*
 * Holds an ordered list of argument expressions as one node of the expression tree and sets itself
 * as the parent of each child it takes in. The constructor copies the given list, replaceChild
 * swaps an element in place and re-parents the new one, and copy builds a deep copy that has no
 * tokens. toSourceString joins the children's source with "; ", while toString joins them with ",
 * " inside ARGS_LIST[...].
 */
package expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.helpers.expressions.ExpressionVisitor;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.parser.Token;

public class ArgumentListNode extends ExpressionNode {

	private List children = null;

	public ArgumentListNode(List children, Token startToken, Token endToken) {
		super(NodeType.ARGUMENT_LIST, startToken, endToken);
		// The list is copied so that later changes to the caller's list do not reach this node,
		// and so that replaceChild can set elements on a list this node owns.
		this.children = new ArrayList(children);

		for (Object child : children) {
			((ExpressionNode) child).setParent(this);
		}
	}

	public ArgumentListNode(ExpressionNode ... children) {
		// The varargs form passes no tokens, so the start and end positions become -1.
		this(Arrays.asList(children), null, null);
	}
	
	public rus.sketchpad.helpers.expressions.ExpressionNode getChild(int index) {
		return (rus.sketchpad.helpers.expressions.ExpressionNode) children.get(index);
	}

	public int getChildCount() {
		if (children == null)
			return 0;
		else
			return children.size();
	}

	public String toSourceString() {
		if (children == null || children.isEmpty())
			return "";
		else {
			StringBuilder sb = new StringBuilder();
			for (Iterator i = children.iterator(); i.hasNext();) {
				ExpressionNode n = (ExpressionNode) i.next();
				sb.append(n.toSourceString());
				if (i.hasNext()) {
					sb.append("; ");
				}
			}
			return sb.toString();
		}
	}

	public void replaceChild(rus.sketchpad.helpers.expressions.ExpressionNode oldChild,
			rus.sketchpad.helpers.expressions.ExpressionNode newChild) {
		// Only the first position where indexOf finds oldChild is replaced; if it is absent, the
		// list is left unchanged and an exception is thrown.
		int index = children.indexOf(oldChild);
		if (index >= 0) {
			children.set(index, (ExpressionNode) newChild);
			((ExpressionNode) newChild).setParent(this);
		} else {
			throw new IllegalArgumentException("No such child:" + oldChild);
		}
	}

	public List getChildren() {
		// The view is read-only but not a snapshot, so a later replaceChild shows through it.
		return Collections.unmodifiableList(children);
	}

	public Object accept(ExpressionVisitor visitor, Object param) {
		return visitor.visit(this, param);
	}

	public String toString() {
		if (children == null || children.isEmpty())
			return "ARGS_LIST[]";
		else {
			StringBuilder sb = new StringBuilder("ARGS_LIST[");

			for (Iterator i = children.iterator(); i.hasNext();) {
				ExpressionNode n = (ExpressionNode) i.next();
				sb.append(n.toSourceString());
				if (i.hasNext()) {
					sb.append(", ");
				}
			}
			sb.append("]");
			return sb.toString();
		}
	}

	public ArgumentListNode copy() {
		ExpressionNode[] childrenCopy = new ExpressionNode[children.size()];
		for (int i = 0; i < childrenCopy.length; i++) {
			// Each child is copied through its own copy method, so the new list shares no child
			// nodes with this one.
			childrenCopy[i] = (ExpressionNode) ((ExpressionNode) children.get(i)).copy();
		}
		return new ArgumentListNode(childrenCopy);
	}

}
