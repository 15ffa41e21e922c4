/*
 * Decides whether a function element or a restriction is constant and reads its value.
 * constantValue is meant to follow a positive isConstant, since it throws when it finds no
 * recorded value and no constant node.
 */
package rus.sketchpad.helpers.expressions.analyze.util;

import expr.ConstantNode;
import functions.ScalarFunction;
import rus.sketchpad.helpers.expressions.NodeType;

/**
 * Tests whether a function element or restriction is a constant, and gives its value.
 */
public final class ConstantUtils {

    private ConstantUtils() {
    }

    public static boolean isConstant(ScalarFunction function) {
        if (function == null) {
            return false;
        }
        // A value recorded through ConstantSupport is checked first, before the expression is
        // looked at.
        if (function.getProperties().contains(ConstantSupport.CONSTANT)) {
            return true;
        }
        // Otherwise only a ConstantNode whose node type is NUMBER counts.
        return function.getExpression() instanceof ConstantNode
                && function.getExpression().getNodeType() == NodeType.NUMBER;
    }

    public static double constantValue(ScalarFunction function) {
        final Object value = function.getProperties().get(ConstantSupport.CONSTANT);
        // The recorded property is used first; an entry that is not a Number is passed over and
        // the expression is tried.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (function.getExpression() instanceof ConstantNode) {
            return ((Number) function.getExpression().getValue()).doubleValue();
        }
        throw new IllegalArgumentException("Function is not a constant: " + function.getText());
    }

    public static boolean isConstant(Restriction restriction) {
        // A null restriction is not constant; otherwise the restriction answers for itself.
        return restriction != null && restriction.isConstant();
    }

    public static double constantValue(Restriction restriction) {
        return restriction.constantValue();
    }
}
