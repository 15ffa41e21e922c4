/*
 * Represents a two-operand expression node: an operator plus left and right children, each of
 * which it makes point back to it as parent. The constructor, both setters and replaceChild all
 * re-attach children, and a setter also detaches the child it drops. toSourceString rebuilds infix
 * text recursively, using operator priorities to decide which nested binary operands need
 * brackets. copy builds a deep copy, and isEqualTo and hashCode add the operator to the base
 * node's comparison.
 */
package expr;

import rus.sketchpad.helpers.expressions.ExpressionVisitor;
import rus.sketchpad.helpers.expressions.Node;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;

public class BinaryNode extends ExpressionNode
{

    private Operator operator;

    private ExpressionNode left, right;

    public BinaryNode( Operator operator, ExpressionNode left, ExpressionNode right )
    {
        // The token span runs from the left operand's start token to the right operand's end
        // token, so both children must be non-null here.
        super( NodeType.BINARY_OP, left.getStartToken(), right.getEndToken() );
        assert (operator != null);
        this.operator = operator;
        this.left = left;
        this.right = right;
        left.setParent( this );
        right.setParent( this );
    }

    /**
     * @return operator
     */
    public Operator getOperator()
    {
        return operator;
    }

    public void setOperator( Operator operator )
    {
        this.operator = operator;
    }

    @Override
    public Node getChild( int index )
    {
        // Index 0 is left and 1 is right; any other index, negative included, throws.
        if( index == 0 )
        {
            return left;
        }
        else if( index == 1 )
        {
            return right;
        }

        throw new ArrayIndexOutOfBoundsException( "" + index + " > " + 1 );
    }

    @Override
    public int getChildCount()
    {
        return 2;
    }

    @Override
    public String toString()
    {
        return operator + "[" + left + ", " + right + "]";
    }

    public String toSourceString()
    {
        String leftStr = left.toSourceString();
        String rightStr = right.toSourceString();
        // Initial capacity only; the builder grows past it if the operator and brackets need more
        // room.
        StringBuilder sb = new StringBuilder( leftStr.length() + rightStr.length() + 8 );
        appendOperand( left, leftStr, sb );
        sb.append( operator.getOp() );
        appendOperand( right, rightStr, sb );
        return sb.toString();
    }

    private void appendOperand( Node operand, String operandStr, StringBuilder sb )
    {
        // Operands that are not binary nodes are printed as they are, with no brackets added here.
        if( (NodeType.BINARY_OP != operand.getType()) )
        {
            sb.append( operandStr );
        }
        else
        {
            BinaryNode op = (BinaryNode) operand;
            // A nested binary operand gets brackets when its priority is lower than this
            // operator's. It also gets them at equal priority when this operator is DIV, on either
            // side, or when the operand is the right one: a DIV of (a/b) and c prints "(a/b)/c".
            if( Operator.priority( op.operator ) > Operator.priority( operator ) )
            {
                sb.append( operandStr );
            }
            else if( Operator.priority( op.operator ) == Operator.priority( operator ) //
                    && Operator.DIV != operator && operand != right )
            {
                sb.append( operandStr );
            }
            else
            {
                // Example: at equal priority with a non-DIV operator, a left-nested chain prints
                // flat, while the same chain nested on the right side keeps its brackets.
                sb.append( '(' ).append( operandStr ).append( ')' );
            }
        }
    }

    public void replaceChild( Node srchChild, Node repChild )
    {
        if( srchChild == right )
        {
            setRight( (ExpressionNode) repChild );
        }
        else if( srchChild == left )
        {
            setLeft( (ExpressionNode) repChild );
        }
        else
        {
            throw new IllegalArgumentException( "No such child:" + srchChild );
        }
    }

    public void setRight( ExpressionNode right )
    {
        // The outgoing child's parent is cleared before the new one is attached, so a detached
        // subtree no longer points back at this node.
        this.right.setParent( null );
        this.right = right;
        this.right.setParent( this );
    }

    public void setLeft( ExpressionNode left )
    {
        this.left.setParent( null );
        this.left = left;
        this.left.setParent( this );
    }

    public Object accept( ExpressionVisitor visitor, Object data )
    {
        return visitor.visit( this, data );
    }

    public BinaryNode copy()
    {
        // Both subtrees are copied first; the constructor then takes its token span from the
        // copies and becomes their parent.
        return new BinaryNode( getOperator(), (ExpressionNode) left.copy(), (ExpressionNode) right.copy() );
    }

    @Override
    public boolean isEqualTo( Node otherNode )
    {
        if( this == otherNode )
            return true;

        if( !super.isEqualTo( otherNode ) )
            return false;

        BinaryNode binaryNode = (BinaryNode) otherNode;

        // Operators are compared by reference, on top of whatever super.isEqualTo already checks.
        if( this.operator != binaryNode.operator )
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + operator.hashCode();
        return result;
    }
}
