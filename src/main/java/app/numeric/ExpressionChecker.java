/*
 * Walks an expression tree recursively and rejects it if any string or no-op node appears, or if a
 * function call names something outside a fixed set of seven names. Numbers and variables are
 * accepted; brackets, operators and argument lists are accepted when all their children are.
 */
package app.numeric;

import java.util.HashSet;
import java.util.Set;

import rus.sketchpad.helpers.expressions.ExpressionNode;

/**
 * Проверяет, что выражение состоит только из поддерживаемых функций и операций.
 */
public class ExpressionChecker {

    /**
     * Exact, case-sensitive names checked by isAllowedFunction.
     */
    private static final Set allowedFunctions = new HashSet();

    static {
        allowedFunctions.add("sin");
        allowedFunctions.add("cos");
        allowedFunctions.add("tg");
        allowedFunctions.add("ctg");
        allowedFunctions.add("exp");
        allowedFunctions.add("ln");
        allowedFunctions.add("abs");
    }

    private ExpressionChecker() {
    }

    public static boolean isSupported(ExpressionNode node) {
        switch (node.getType()) {
            // структурные узлы
            case ROOT:
                return isSupported(node.getChild(0));
            case BRACKETS:
                return isSupported(node.getChild(0));
            case ARGUMENT_LIST:
                for (int i = 0; i < node.getChildCount(); ++i) {
                    if (!isSupported(node.getChild(i))) {
                        return false;
                    }
                }
                return true;
            // операции
            case BINARY_OP:
                return isSupported(node.getChild(0)) && isSupported(node.getChild(1));
            case UNARY_OP:
                return isSupported(node.getChild(0));
            // вызовы функций
            case FUNCTION_CALL:
                // Beyond the name, only the first child of a call is inspected.
                return isAllowedFunction(node.getName()) && isSupported(node.getChild(0));
            case NOOP:
                return false;
            case NUMBER:
                return true;
            case STRING:
                return false;
            case VARIABLE:
                return true;
            default:
                // A node type not listed here is treated as a malformed tree rather than merely
                // unsupported.
                throw new IllegalStateException("Invalid type of expression AST node: " + node.getType());
        }
    }

    private static boolean isAllowedFunction(String name) {
        return allowedFunctions.contains(name);
    }

}
