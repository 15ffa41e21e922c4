/*
 * Represents a call: a fixed function name plus one argument-list child, which is set as this
 * node's child on construction and on replacement. It prints as the name followed by the argument
 * list's source text in parentheses. Equality and hash add the name to the base node's comparison.
 */
package expr;

import rus.sketchpad.helpers.expressions.ExpressionVisitor;
import rus.sketchpad.helpers.expressions.Node;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.parser.Token;

/**
 * Function call node.
 *
 */
public class FunctionCall extends ExpressionNode
{

    private final String name;

    private ArgumentListNode args;

    public FunctionCall( String fnName, ArgumentListNode args, //
            Token startToken, Token endToken )
    {
        super( NodeType.FUNCTION_CALL, startToken, endToken );
        assert (fnName != null) : "name can't be null";
        assert (args != null) : "args can't be null";
        // The list's parent is set here, so the list must be non-null; the assertions only catch a
        // null list when they are enabled.
        this.args = args;
        this.args.setParent( this );
        name = fnName;
    }

    public FunctionCall(String name, ArgumentListNode args) {
        this(name, args, null, null);
    }

    /**
     * The varargs form wraps the given parameters in a new ArgumentListNode and leaves the token
     * span null.
     */
    public FunctionCall( String name, ExpressionNode ... parameters )
    {
        this( name, new ArgumentListNode( parameters ), null, null );
    }

    /**
     * @return fn name
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * getArgs, getArguments and getArgumentList all return the same list object.
     */
    public ArgumentListNode getArgs()
    {
        return args;
    }

    public ArgumentListNode getArguments()
    {
        return args;
    }

    public ArgumentListNode getArgumentList()
    {
        return args;
    }

    @Override
    public Node getChild( int index )
    {
        if( index == 0 )
            return args;
        // Only index 0, the argument list, exists; every other index throws.
        throw new ArrayIndexOutOfBoundsException( " " + index + " > 0" );
    }

    @Override
    public int getChildCount()
    {
        return 1;
    }

    public String toSourceString()
    {
        return name + "(" + args.toSourceString() + ")";
    }

    public void replaceChild( Node srchChild, Node repChild )
    {
        if( srchChild == args )
        {
            // A replacement that is not an ArgumentListNode fails at this cast before any field
            // changes.
            args = (ArgumentListNode) repChild;
            args.setParent( this );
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
        return "FUNCTION[" + name + ", " + args + ']';
    }

    public FunctionCall copy()
    {
        // The arguments are deep-copied through the list's copy, and the two-argument constructor
        // gives the copy null tokens.
        return new FunctionCall( name, args.copy() );
    }

    @Override
    public boolean isEqualTo( Node other )
    {
        if( this == other )
            return true;

        // The class check runs before super.isEqualTo, so a different node type returns false here
        // before the later cast.
        if( other == null || getClass() != other.getClass() )
            return false;

        if( !super.isEqualTo( other ) )
            return false;

        FunctionCall that = (FunctionCall) other;

        if( !name.equals( that.name ) )
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + name.hashCode();
        return result;
    }
}
