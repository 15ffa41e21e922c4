/*
 * Interprets an expression tree by visiting it and returning plain Java values: numbers, booleans,
 * canvas objects or null. Subclasses supply function calls and variable lookup, and every other
 * node type is evaluated here with children visited first. Call arguments are collected into an
 * array before the call. Static helpers convert values between numbers, booleans and canvas
 * objects, asking each canvas object's factory metadata. The context argument is passed down
 * unchanged, and both public entry points start it as null.
 */
package rus.sketchpad.helpers.expressions.evaluation;

import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.FunctionMetadata;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.ExpressionVisitor;
import rus.sketchpad.helpers.expressions.Operator;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IValueObject;
import rus.sketchpad.model.impl.decorative.components.CheckboxObject;

import expr.ArgumentListNode;
import expr.BinaryNode;
import expr.BracketsNode;
import expr.Blank;
import expr.ConstantNode;
import expr.FunctionCall;
import expr.Group;
import expr.Negation;
import expr.VariableNode;

/**
 * ExpressionNode-level interpreter
 *
 * @see rus.sketchpad.helpers.expressions.ExpressionNode
 */
public abstract class BaseEvaluator implements ExpressionVisitor {

    /**
     * Evaluates the arguments left to right into a new array with one slot per child. An empty
     * list gives a zero-length array.
     */
    public Object[] visit(ArgumentListNode node, Object context) {
        final int numArgs = node.getChildCount();
        Object[] args = new Object[numArgs];
        for (int i = 0; i < numArgs; i++) {
            args[i] = node.getChild(i).accept(this, context);
        }
        return args;
    }

    public Object visit(BracketsNode node, Object context) {
        return node.getChild(0).accept(this, context);
    }

    /**
     * Always returns a Double, even when not negated, and a non-numeric operand becomes NaN.
     * Example: a Boolean true operand under negation gives -1.0.
     */
    public Object visit(Negation node, Object context) {
        double value = toDouble(node.getChild(0).accept(this, context));
        return node.isNegative() ? -value : value;
    }

    /**
     * Performs calculation
     */
    public Object visit(BinaryNode node, Object context) {
        // Both operands are evaluated first, left then right, so no operator short-circuits. With
        // metadata, each side is cast to the declared argument type, and a failed cast throws
        // ClassCastException. Without metadata, value objects become doubles and checkboxes become
        // booleans.
        Operator operator = node.getOperator();
        Object left = node.getChild(0).accept(this, context);
        Object right = node.getChild(1).accept(this, context);

        FunctionMetadata metadata = operator.getMetadata();
        if (metadata != null) {
            final Class leftType = metadata.getArgumentType(0);
            final Class rightType = metadata.getArgumentType(1);
            return operator.apply(castTo(left, leftType), castTo(right, rightType));
        } else {
            return operator.apply(coerceToValue(left), coerceToValue(right));
        }

    }

    public Object visit(Group node, Object context) {
        return node.getChild(0).accept(this, context);
    }

    public Object visit(Blank node, Object context) {
        return null;
    }

    public double evaluateToDouble(ExpressionNode node) throws EvaluatorException {
        return toDouble(node.accept(this, null));
    }

    public Object evaluate(Group node) throws EvaluatorException {
        return node.accept(this, null);
    }

    /**
     * IValueObject is checked first, so an object that is also a CheckboxObject becomes a double.
     * Any other value passes through unchanged.
     */
    private Object coerceToValue(Object arg) {
        if (arg instanceof IValueObject) {
            return toDouble(arg);
        } else if (arg instanceof CheckboxObject) {
            return toBoolean(arg);
        } else {
            return arg;
        }
    }

    /**
     * Null passes through for reference targets. For a primitive target it is not a Number, so it
     * throws. Class.isInstance is false for every primitive class, so primitive targets other than
     * boolean always go through conversion. Example: Integer 3 to double.class gives Double 3.0.
     * Boolean counts as an instance of boolean.class.
     */
    public static Object castTo(Object val, final Class toType) throws ClassCastException {
        if (val == null && !toType.isPrimitive()) {
            return val;
        }
        if (toType.isInstance(val) || (toType == boolean.class && val instanceof Boolean)) {
            return val;
        } else {
            if (val instanceof ICanvasObject) {
                ICanvasObject object = (ICanvasObject) val;
                Object nv = object.getFactory().getMetadata().castAs(object, toType);
                if (nv == null) {
                    throw new ClassCastException("Can't cast " + val + " to type " + toType);
                } else if (toType.isInstance(nv)) {
                    return nv;
                } else if (!(!toType.isPrimitive() && !Number.class.isAssignableFrom(toType) || !(nv instanceof Number))) {
                    return convertNumber(toType, (Number) nv);
                } else {
                    // A result from the metadata that neither matches nor is numeric is returned
                    // as it is.
                    return nv;
                }
            } else {
                if (!(!toType.isPrimitive() && !Number.class.isAssignableFrom(toType) || !(val instanceof Number))) {
                    return convertNumber(toType, (Number) val);
                } else {
                    throw new ClassCastException("Can't cast " + val + " to type " + toType);
                }
            }
        }
    }

    /**
     * Handles primitive and boxed classes alike, and narrowing follows Java's rules: 3.9 to int
     * gives 3, and 300 to byte gives 44. Any other class gets the Number back unchanged.
     */
    public static Object convertNumber(final Class type, final Number val) {
        if (type == double.class || type == Double.class) {
            return val.doubleValue();
        } else if (type == int.class || type == Integer.class) {
            return val.intValue();
        } else if (type == long.class || type == Long.class) {
            return val.longValue();
        } else if (type == float.class || type == Float.class) {
            return val.floatValue();
        } else if (type == short.class || type == Short.class) {
            return val.shortValue();
        } else if (type == byte.class || type == Byte.class) {
            return val.byteValue();
        } else {
            return val;
        }
    }

    /**
     * Converts Object to double.
     * Canvas objects are cast to Number through their factory metadata.
     *
     * @return double value of the object,
     *         Double.NaN otherwise
     */
    public static double toDouble(Object obj) {
        // Booleans count as 1.0 or 0.0. Null, strings and canvas objects whose metadata gives no
        // Number all give NaN.
        if (obj instanceof Number) {
            return ((Number)obj).doubleValue();
        } else if (obj instanceof ICanvasObject) {
            final ICanvasObject object = (ICanvasObject) obj;
            final Number number = (Number) object.getFactory().getMetadata().castAs(object, Number.class);
            return null != number ? number.doubleValue() : Double.NaN;
        } else if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue() ? 1.0 : 0.0;
        }
        return Double.NaN;
    }

    /**
     * Numbers are true only when strictly greater than zero, so -1 and NaN are false. Canvas
     * objects try a Boolean cast first and then a Number cast, and are false when both give null.
     */
    public static boolean toBoolean(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else if (obj instanceof ICanvasObject) {
            final ICanvasObject object = (ICanvasObject) obj;
            Object bool = object.getFactory().getMetadata().castAs(object, Boolean.class);
            if (bool != null) {
                return (Boolean) bool;
            } else {
                bool = object.getFactory().getMetadata().castAs(object, Number.class);
                if (bool != null) {
                    return ((Number) bool).doubleValue() > 0;
                }
            }
            return false;
        } else if (obj instanceof Number) {
            return ((Number)obj).doubleValue() > 0;
        }
        return false;
    }

    public Object visit(ConstantNode node, Object context) {
        // Only number constants evaluate. String constants throw UnsupportedOperationException.
        if (node.getNodeType() == NodeType.NUMBER) {
            return node.getValue();
        }
        throw new UnsupportedOperationException("Only number constants supported now");
    }

    public Object visit(FunctionCall node, Object context) {
        // The arguments are evaluated before the subclass call. The cast relies on visiting an
        // ArgumentListNode returning Object[].
        return callFunction(node.getName(), (Object[]) node.getArguments().accept(this, context));
    }

    public Object visit(VariableNode node, Object context) {
        return lookupVariable(node.getName());
    }

    /**
     * Subclasses resolve the name and apply it to arguments that are already evaluated.
     */
    protected abstract Object callFunction(String functionName, Object[] arguments);

    protected abstract Object lookupVariable(String variableName);


}
