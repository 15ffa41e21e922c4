/*
 * Represents a unary plus or minus applied to one operand child; the negative flag chooses which,
 * and it can be changed after construction. Both constructors make this node the operand's parent,
 * and replaceChild does the same for a new operand. toSourceString drops the sign entirely for
 * unary plus. For minus it uses the operand's node type and operator to decide whether brackets
 * are needed.
 */
package expr;

import rus.sketchpad.helpers.expressions.ExpressionVisitor;
import rus.sketchpad.helpers.expressions.Node;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;
import rus.sketchpad.helpers.expressions.parser.Token;

/**
 * Unary operation.
 */
public class Negation extends ExpressionNode
{
    private ExpressionNode operand;

    private boolean negative;

    public Negation( ExpressionNode operand, boolean negative, Token startToken, Token endToken )
    {
        super( NodeType.UNARY_OP, startToken, endToken );
        this.negative = negative;
        this.operand = operand;
        this.operand.setParent( this );
    }

    public Negation( ExpressionNode operand, boolean negative )
    {
        // This constructor repeats the four-argument one with null tokens instead of delegating to
        // it.
        super( NodeType.UNARY_OP, null, null );
        this.negative = negative;
        this.operand = operand;
        this.operand.setParent( this );
    }

    @Override
    public Node getChild( int index )
    {
        if( index == 0 )
        {
            return operand;
        }

        // Only index 0 is valid; every other index throws.
        throw new ArrayIndexOutOfBoundsException( "" + index + " >= 0 " );
    }

    @Override
    public int getChildCount()
    {
        return 1;
    }

    public boolean isNegative()
    {
        return negative;
    }

    public void setNegative( boolean negative )
    {
        this.negative = negative;
    }

    @Override
    public String toString()
    {
        return negative ? "UNARY_MINUS[" + operand + "]" : "UNARY_PLUS[" + operand
                + "]";
    }

    /**
     * A negated operand is put in brackets unless it is a variable, brackets,
     * function call, number, unary operation or a multiplication, division or power.
     *
     * @return source string
     */
    public String toSourceString()
    {
        if( !negative )
            return operand.toSourceString();

        NodeType nodeType = operand.getType();
        if( //
        (NodeType.VARIABLE != nodeType) && //
                        (NodeType.BRACKETS != nodeType) && //
                        (NodeType.FUNCTION_CALL != nodeType) && //
                        (NodeType.NUMBER != nodeType) &&//
                        (NodeType.UNARY_OP != nodeType) //
        )
        {
            if( NodeType.BINARY_OP == nodeType )
            {
                BinaryNode binaryNode = (BinaryNode) operand;
                if( Operator.MUL == binaryNode.getOperator() //
                        || Operator.DIV == binaryNode.getOperator() //
                        || Operator.POW == binaryNode.getOperator() )
                {
                    // '-' is a char, but adding it to a String concatenates, so the result is a
                    // minus sign directly followed by the operand's text.
                    return '-' + operand.toSourceString();
                }
            }
            // A negated binary node whose operator is not MUL, DIV or POW falls through to here,
            // as do node types outside the list above, such as NOOP or ROOT; its text goes inside
            // "-(" and ")".
            return "-(" + operand.toSourceString() + ")";
        }
        else
        {
            return '-' + operand.toSourceString();
        }
    }

    public void replaceChild( Node srchChild, Node repChild )
    {
        if( operand == srchChild )
        {
            this.operand = (ExpressionNode) repChild;
            this.operand.setParent( this );
        }
        else
        {
            throw new IllegalArgumentException( "No such child:" + srchChild );
        }
    }

    public Object accept( ExpressionVisitor visitor, Object data )
    {
        return visitor.visit( this, data );
    }

    public Negation copy()
    {
        // Deep copy of the operand that keeps the sign and uses null tokens.
        return new Negation( (ExpressionNode) operand.copy(), negative, null, null );
    }

    @Override
    public boolean isEqualTo( Node otherNode )
    {
        if( this == otherNode )
            return true;

        if( !super.isEqualTo( otherNode ) )
            return false;

        Negation unaryNode = (Negation) otherNode;

        if( negative != unaryNode.negative )
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // The hash mixes in the operand's hash and the sign, while isEqualTo adds only the sign to
        // the base comparison.
        result = 31 * result + operand.hashCode();
        result = 31 * result + (negative ? 1 : 0);
        return result;
    }
}
