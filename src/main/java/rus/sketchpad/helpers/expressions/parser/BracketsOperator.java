/*
 * Records a bracketed sub-expression from the source so that the brackets survive in every
 * rendering. The span covers both brackets and there is exactly one child. The renderers wrap the
 * inner output in round brackets or in a MathML mfenced element.
 */
package rus.sketchpad.helpers.expressions.parser;

import rus.sketchpad.helpers.expressions.INode;
import rus.sketchpad.helpers.expressions.INodeVisitor;
import rus.sketchpad.helpers.expressions.NodeType;

public class BracketsOperator extends Node {

    private final Node inner;

    /**
     * Unlike the other nodes, this constructor takes the positions before the inner node.
     */
    public BracketsOperator(int startPos, int endPos, Node inner) {
        super(NodeType.BRACKETS, startPos, endPos);
        this.inner = inner;
        this.inner.setParent(this);
    }

     public INode child(int i) {
         if (i == 0) {
             return inner;
         } else {
             throw new ArrayIndexOutOfBoundsException("" + i + " >= 0 ");
         }
    }

    public int childrenCount() {
        return 1;
    }

    public String toExpression() {
        return "(" + inner.toExpression() + ")";
    }

    public String toJavaScript(){
        return "(" + inner.toJavaScript() + ")";
    }

    public String toMathML(){
        return "<mfenced><mrow>" + inner.toMathML() + "</mrow></mfenced>";
    }

    public Object accept(INodeVisitor visitor, Object state) {
        return visitor.brackets(this, state);
    }

}
