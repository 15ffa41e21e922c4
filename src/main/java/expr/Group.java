/*
 * Holds the single top-level expression of a tree and refuses to be attached under any other node.
 * Printing delegates straight to the child without adding brackets, and copy deep-copies the child
 * into a new root with no tokens.
 */
package expr;

import rus.sketchpad.helpers.expressions.ExpressionVisitor;
import rus.sketchpad.helpers.expressions.Node;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.parser.Token;

/**
 * Special type used as root node. It has a single child and
 * does not support parents.
 */
public class Group extends ExpressionNode
{
    private ExpressionNode child;

    public Group( ExpressionNode child, //
            Token startToken, //
            Token endToken )
    {
        super( NodeType.ROOT, startToken, endToken );
        // As in replaceChild, the constructor sets the child's parent to this node.
        this.child = child;
        this.child.setParent( this );
    }

    public Group( ExpressionNode child )
    {
        this( child, null, null );
    }

    @Override
    public Node getChild( int index )
    {
        // Index 0 is the only valid index; anything else throws.
        if( index == 0 )
            return child;
        throw new ArrayIndexOutOfBoundsException( "Only one child exist, but got index " + index );
    }

    @Override
    public int getChildCount()
    {
        return 1;
    }

    public String toSourceString()
    {
        return child.toSourceString();
    }

    public void replaceChild( Node srchChild, Node repChild )
    {
        if( srchChild == child )
        {
            // Replacement makes this root the new child's parent, and the cast fails for a
            // non-ExpressionNode.
            child = (ExpressionNode) repChild;
            child.setParent( this );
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

    @Override
    public String toString()
    {
        return "ROOT[" + child + "]";
    }

    public Group copy()
    {
        return new Group( (ExpressionNode) child.copy(), null, null );
    }

    @Override
    public void setParent( ExpressionNode parent )
    {
        // A Group cannot be made a child: passing it as a BinaryNode operand, for example, throws
        // here because that constructor calls setParent.
        throw new UnsupportedOperationException( "ASTRootNode does not support parents" );
    }

}
