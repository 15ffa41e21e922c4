/*
 * Rule that turns a number node holding a whole-valued Double, such as 2.0, into a new node
 * holding a Long, 2.
 */
package app.derive;

import expr.ConstantNode;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.NodeType;

/**
 * Looks for constants, which are theoretically integer (e.g. `2.0`).
 */
public class IntegerConstants implements SimplifyRule {

    public static final IntegerConstants PREFER_INTEGER = new IntegerConstants();

    private IntegerConstants() {
    }



    public boolean matches(ExpressionNode node) {
        return NodeType.NUMBER == node.getNodeType();
    }



    public ExpressionNode apply(ExpressionNode expr) {

        Object v = ((ConstantNode)expr).getValue();
        if ( v instanceof Double ) {
            double dv = ((Double)v).doubleValue();
            // Round-trip test: NaN and infinities fail it, while -0.0 passes and becomes 0. Other
            // types and fractions return null, so a Long result is left alone in the next round.
            if ((long)dv == dv ) {
                return new ConstantNode( Long.valueOf( (long)dv ) );
            }
        }


        return null;
    }



    @Override
    public String toString() {
        return "prefer integer constants";
    }

}
