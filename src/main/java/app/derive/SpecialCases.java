/*
 * Rule that removes additions of zero, multiplications and divisions by one or zero, and powers of
 * one or minus one, returning the surviving operand or a new constant. matches gives a cheap yes
 * for candidate shapes, while apply does the exact checks and may still return null, which the
 * simplifier treats as no change. The two shared instances differ only in preserveUndefined; with
 * it set, a zero operand of a product or quotient is never turned into a new 0 or infinity
 * constant.
 */
package app.derive;

import expr.BinaryNode;
import expr.ConstantNode;
import expr.Negation;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;

/**
 * Exterminate special cases for 0 and 1 constants.
 */
public class SpecialCases implements SimplifyRule {

    /**
     * Default instance: turns `x*0` and `0/x` into 0, and `x/0` into positive infinity.
     */
    public static final SpecialCases SPECIAL_CASES = new SpecialCases( false );
    /**
     * Chosen when buildDefault is asked to preserve undefined forms.
     */
    public static final SpecialCases SPECIAL_CASES_PRESERVING = new SpecialCases( true );

    /** prevent forms like `x/0`, `0*infinity` etc */
    private final boolean preserveUndefined;


    /** one and minus one in each boxed numeric type */
    private static final Integer ONE_INT      = Integer.valueOf( 1 );

    private static final Long ONE_LONG      = Long.valueOf( 1 );

    private static final Double ONE_DOUBLE  = Double.valueOf( 1 );

    private static final Integer MINUS_ONE_INT     = Integer.valueOf( -1 );

    private static final Long MINUS_ONE_LONG     = Long.valueOf( -1 );

    private static final Double MINUS_ONE_DOUBLE = Double.valueOf( -1 );



    private SpecialCases(boolean preserveUndefined) {
        this.preserveUndefined = preserveUndefined;
    }



    public boolean matches(ExpressionNode node) {
        if ( node.getNodeType() == NodeType.BINARY_OP) {
            BinaryNode binaryNode = (BinaryNode)node;

            Operator operator = binaryNode.getOperator();

            if ( operator == Operator.PLUS ||  operator == Operator.MINUS ) {

                // Comparison goes through doubleValue, so Integer 0, Long 0, Double 0.0 and -0.0
                // all count as zero.
                if ( binaryNode.getChild( 0 ).getNodeType() == NodeType.NUMBER
                        && 0 == ((Number)((ConstantNode)binaryNode.getChild( 0 )).getValue()).doubleValue() )
                {
                    return true;
                }

                return binaryNode.getChild( 1 ).getNodeType() == NodeType.NUMBER
                        && 0 == ((Number)((ConstantNode)binaryNode.getChild( 1 )).getValue()).doubleValue();
            } else if ( operator == Operator.MUL || operator == Operator.DIV ) {
                // A left 1 matches even for division, where apply may find nothing to do: `1/x`
                // matches, but apply returns null.
                if ( binaryNode.getChild( 0 ).getNodeType() == NodeType.NUMBER ) {
                    double value = ((Number)((ConstantNode)binaryNode.getChild( 0 )).getValue()).doubleValue();
                    if ( 1 == value ) {
                        return true;
                    }
                    // When preserving, a left zero ends the check without looking at the right
                    // operand, so `0*1` does not match either.
                    if ( 0 == value ) {
                        return !preserveUndefined;
                    }
                }

                if ( binaryNode.getChild( 1 ).getNodeType() == NodeType.NUMBER ) {
                    double value = ((Number)((ConstantNode)binaryNode.getChild( 1 )).getValue()).doubleValue();
                    if ( 1 == value ) {
                        return true;
                    }
                    if ( 0 == value ) {
                        return !preserveUndefined;
                    }
                }

            } else if ( operator == Operator.POW ) {
                // Every power matches; apply rewrites only exponents 1 and -1 and returns null for
                // the rest, e.g. `x**2`.
                return true; // simplify `x**1`, `x**-1` cases
            }
        }

        return false;
    }



    public ExpressionNode apply(ExpressionNode expr) {
        BinaryNode binaryNode = (BinaryNode)expr;

        Operator operator = binaryNode.getOperator();

        ExpressionNode left = binaryNode.getChild( 0 );
        ExpressionNode right = binaryNode.getChild( 1 );

        if ( operator == Operator.PLUS ||  operator == Operator.MINUS )
        {

            if ( (   left.getNodeType() == NodeType.NUMBER
                    && 0 == ((Number)((ConstantNode)left).getValue()).doubleValue() ) )
            {
                if ( operator == Operator.PLUS ) {
                    return right;
                } else {
                    // `0 - x` becomes a negative Negation wrapping x.
                    return new Negation( (expr.ExpressionNode)right, true );
                }
            }

            // Reached only if the left is not zero: `x+0` and `x-0` both give x.
            if ( ( right.getNodeType() == NodeType.NUMBER
                    && 0 == ((Number)((ConstantNode)right).getValue()).doubleValue() ) )
            {
                return left;
            }

        } else if ( operator == Operator.MUL || operator == Operator.DIV ) {

            if ( left.getNodeType() == NodeType.NUMBER )
            {
                // A left zero gives a new Integer 0 for both `0*x` and `0/x`, `0/0` included; when
                // preserving, null leaves the node as it is.
                if ( 0 == ((Number)((ConstantNode)left).getValue()).doubleValue() ) {
                    if ( preserveUndefined ) {
                        return null;
                    }
                    return new ConstantNode( Integer.valueOf( 0 ) );
                }

                // `1*x` gives x; `1/x` falls through to the right-operand checks.
                if ( 1 == ((Number)((ConstantNode)left).getValue()).doubleValue()
                        && operator == Operator.MUL)
                {
                    return right;
                }
            }

            if ( ( right.getNodeType() == NodeType.NUMBER ) )
            {
                ConstantNode constantNode = (ConstantNode)right;
                // `x*1` and `x/1` both give x.
                if ( 1 == ((Number)constantNode.getValue()).doubleValue() ) {
                    return left;
                } else if ( 0 == ((Number)constantNode.getValue()).doubleValue() ) {
                    if ( !preserveUndefined ) {
                        if ( operator == Operator.MUL ) {
                            return new ConstantNode( Integer.valueOf( 0 ) );
                        } else if ( operator == Operator.DIV ) {
                            // `x/0` becomes positive infinity whatever x is; e.g. `-3/0` does too.
                            return new ConstantNode( Double.valueOf( Double.POSITIVE_INFINITY ) );
                        }
                    } else {
                        return null;
                    }
                }
            }

        } else if ( operator == Operator.POW && NodeType.NUMBER == binaryNode.getChild( 1 ).getNodeType()) {
            Object v = ((ConstantNode)binaryNode.getChild( 1 )).getValue();

            // equals needs both type and value to match, so only an Integer, Long or Double 1
            // qualifies, unlike the doubleValue tests above.
            if ( ONE_INT.equals( v ) || ONE_LONG.equals( v ) || ONE_DOUBLE.equals( v ) )
            {
                return left;                
            } else if ( MINUS_ONE_INT.equals( v ) || MINUS_ONE_LONG.equals( v ) || MINUS_ONE_DOUBLE.equals( v ) )
            {
                // `x**-1` becomes `1/x` with an Integer 1 as numerator.
                return new BinaryNode( Operator.DIV,
                                       new ConstantNode( Integer.valueOf( 1 ) ),
                                       (expr.ExpressionNode)left
                    );
            }
        }

        // null: the node stays unchanged.
        return null;
    }



    @Override
    public String toString() {
        return "eval special cases";
    }


}
