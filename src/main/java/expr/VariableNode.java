/*
 * A leaf node naming a variable, whose source form is the bare name. Equality and hashing extend
 * the base by the name, and copy rebuilds the node from the name alone, without tokens. It has no
 * children, so getChild and replaceChild always throw.
 */
package expr;

import rus.sketchpad.helpers.expressions.ExpressionVisitor;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.parser.Token;

public class VariableNode extends ExpressionNode {

	private final String name;

	public VariableNode(String name, Token startToken, Token endToken) {
		super(NodeType.VARIABLE, startToken, endToken);
		// With assertions disabled, a null name is accepted here and fails only later, in
		// isEqualTo or hashCode.
		assert (name != null) : "Name can't be null";
		this.name = name;
	}

	public VariableNode(String name) {
		this(name, null, null);
	}

	@Override
	public String getName() {
		return name;
	}

	public rus.sketchpad.helpers.expressions.ExpressionNode getChild(int index) {
		throw new ArrayIndexOutOfBoundsException("" + index + " >= 0 ");
	}

	public int getChildCount() {
		return 0;
	}

	public String toString() {
		return "VAR[" + name + "]";
	}

	public String toSourceString() {
		return name;
	}

	public void replaceChild(rus.sketchpad.helpers.expressions.ExpressionNode oldChild,
			rus.sketchpad.helpers.expressions.ExpressionNode newChild) {
		throw new IllegalArgumentException("No child to replace:" + oldChild);
	}

	public Object accept(ExpressionVisitor visitor, Object param) {
		return visitor.visit(this, param);
	}

	public VariableNode copy() {
		return new VariableNode(name);
	}

	public boolean isEqualTo(rus.sketchpad.helpers.expressions.ExpressionNode other) {
		if (this == other)
			return true;
		if (!super.isEqualTo(other))
			return false;

		// The base check already required the same class, so this cast cannot fail.
		VariableNode that = (VariableNode) other;

		if (!name.equals(that.name))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + name.hashCode();
		return result;
	}

}
