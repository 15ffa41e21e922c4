/*
 * A leaf NOOP node with no children: child lookup and replacement always throw, and it prints as
 * an empty string.
 */
package expr;

import rus.sketchpad.helpers.expressions.ExpressionVisitor;
import rus.sketchpad.helpers.expressions.Node;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.parser.Token;

/**
 * NOOP node without children.
 */
public class Blank extends ExpressionNode
{

    /** Constructs new NOOP empty node */
    public Blank()
    {
        // Both tokens are left null, so this node covers no source span.
        super( NodeType.NOOP, null, null );
    }

    public Blank( Token startToken, Token endToken )
    {
        super( NodeType.NOOP, startToken, endToken );
    }

    @Override
    public Node getChild( int index )
    {
        throw new ArrayIndexOutOfBoundsException( "There is no children here" );
    }

    @Override
    public int getChildCount()
    {
        return 0;
    }

    @Override
    public String toSourceString()
    {
        return "";
    }

    @Override
    public void replaceChild( Node srchChild, Node repChild )
    {
        throw new IllegalArgumentException( "No child to replace:" + srchChild );
    }

    @Override
    public Object accept( ExpressionVisitor visitor, Object data )
    {
        return visitor.visit( this, data );
    }

    @Override
    public Blank copy()
    {
        // The copy is built with the no-argument constructor, so it carries no start or end token
        // even when this node has them.
        return new Blank();
    }
}
