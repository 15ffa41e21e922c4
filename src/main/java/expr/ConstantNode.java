/*
 * A leaf node holding a literal value, which is a number or a string according to its node type.
 * toSourceString prints numbers bare and strings quoted. isEqualTo and hashCode add the value to
 * the base comparison by type and children. It has no children, so getChild and replaceChild
 * always throw.
 */
package expr;

import rus.sketchpad.helpers.expressions.ExpressionVisitor;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.parser.Token;

public class ConstantNode extends ExpressionNode {

	private Object value;

	public ConstantNode(Number value) {
		this(NodeType.NUMBER, value);
	}
	
	/**
	 * Unlike the token form, this constructor does not assert that the type is NUMBER or STRING,
	 * and it records no positions.
	 */
	public ConstantNode(NodeType nodeType, Object value) {
		super(nodeType, null, null);
		this.value = value;
	}
	
	public ConstantNode(NodeType nodeType, Object value, Token startToken, Token endToken) {
		super(nodeType, startToken, endToken);
		assert (nodeType == NodeType.NUMBER || nodeType == NodeType.STRING);
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public rus.sketchpad.helpers.expressions.ExpressionNode getChild(int index) {
		throw new ArrayIndexOutOfBoundsException("" + index + " >= 0 ");
	}

	public int getChildCount() {
		return 0;
	}

	public String toString() {
		return "CONSTANT[" + value + "]";
	}

	public String toSourceString() {
		// Any type other than NUMBER is printed as a quoted string.
		if (getNodeType() == NodeType.NUMBER) {
			if (value instanceof Double) {
				double d = (Double) value;
				// A whole double loses its fraction, so 3.0 prints as "3", while 2.5 falls through
				// to String.valueOf and prints as "2.5".
				if (d == Math.floor(d)) {
					return String.format("%.0f", d);
				}
			}
			return String.valueOf(value);
		} else {
			String str = String.valueOf(value);
			// Embedded double quotes are escaped with a backslash, so a"b becomes "a\"b";
			// backslashes already in the text are left as they are.
			return "\"" + str.replace("\"", "\\\"") + "\"";
		}
	}

	public void replaceChild(rus.sketchpad.helpers.expressions.ExpressionNode oldChild,
			rus.sketchpad.helpers.expressions.ExpressionNode newChild) {
		throw new IllegalArgumentException("No child to replace:" + oldChild);
	}

	public Object accept(ExpressionVisitor visitor, Object param) {
		return visitor.visit(this, param);
	}

	/**
	 * The copy keeps the type and the same value reference but no tokens.
	 */
	public ConstantNode copy() {
		return new ConstantNode(getNodeType(), value);
	}

	public boolean isEqualTo(rus.sketchpad.helpers.expressions.ExpressionNode other) {
		if (this == other)
			return true;
		if (!super.isEqualTo(other))
			return false;

		// The base check already required the same class, so this cast cannot fail.
		ConstantNode that = (ConstantNode) other;

		// Two null values count as equal.
		if (value != null ? !value.equals(that.value) : that.value != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (value != null ? value.hashCode() : 0);
		return result;
	}
	
}
