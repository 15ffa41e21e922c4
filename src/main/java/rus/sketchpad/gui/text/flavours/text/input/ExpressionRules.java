/*
 * Turns nodes of a parsed expression tree into lists of layout blocks for formula display. The
 * static render method tries an ordered array of rules, and the first rule whose matches accepts
 * the node renders it. When no rule matches, render returns null. Rules lay out their sub-nodes by
 * calling ExpressionFormatter.layoutNode, passing scriptStyle.next() wherever a part is drawn as a
 * superscript or subscript. The rule objects hold no fields, so they can be shared across calls.
 * Several rules call other rules directly, and the order of the array decides which of two
 * overlapping rules wins.
 */
package rus.sketchpad.gui.text.flavours.text.input;

import richtext.NamesResolver;
import richtext.ObjectFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rus.sketchpad.gui.text.flavours.text.structure.HorizontalBlock;
import rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression;
import rus.sketchpad.gui.text.flavours.text.structure.MatrixBlock;
import rus.sketchpad.gui.text.flavours.text.structure.SymbBlock;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import rus.sketchpad.gui.text.flavours.text.structure.Fraction;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.BracketsDecorator;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.SqrtDecorator;
import rus.sketchpad.gui.text.format.ScriptStyle;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;

import tex.tree.Block;
import tex.tree.BoxToBlockWrapper;

import expr.ArgumentListNode;
import expr.BinaryNode;
import expr.BracketsNode;
import expr.ConstantNode;
import expr.FunctionCall;
import expr.VariableNode;

/**
 * Every member is static; the rules and helpers are reached through the package-level render
 * method.
 */
public class ExpressionRules {
    /**
     * A matcher paired with a renderer. The dispatcher in render calls a rule's render only after
     * that rule's matches accepted the same node, so a renderer may rely on the node shape its
     * matcher checked.
     */
    private interface RenderRule {
        boolean matches(ExpressionNode n);

        /**
         * Returns a raw list of blocks meant to sit side by side in a row. Other rules wrap such
         * lists in a HorizontalBlock or append them to their own lists.
         */
        List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter);
    }

    /**
     * Renders a product as the left operand, an optional centered dot and the right operand. Both
     * operands stay at the caller's script style.
     */
    private static final RenderRule multiplicationRule = new RenderRule() {
        @Override
        public boolean matches(ExpressionNode n) {
            return n instanceof BinaryNode && Operator.MUL == ((BinaryNode) n).getOperator();
        }

        @Override
        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            List leftSide = ExpressionFormatter.layoutNode(n.getChild(0), scriptStyle, namesResolver, objectFormatter);
            List rightSide = ExpressionFormatter.layoutNode(n.getChild(1), scriptStyle, namesResolver, objectFormatter);
            // The dot is built before needsDot is asked, even when it ends up unused.
            SymbBlock dot = new SymbBlock("cdot");
            dot.getFormat().setScriptStyle(scriptStyle);

            // The capacity allows for both operand lists plus the one optional dot.
            List result = new ArrayList(1 + leftSide.size() + rightSide.size());
            result.addAll(leftSide);
            // The decision is made on the tree nodes, not on the laid-out blocks, so it depends
            // only on the kinds of the two operands.
            if (needsDot(n.getChild(0), n.getChild(1))) {
                result.add(dot);
            }
            result.addAll(rightSide);
            return result;
        }

        // Returns false for operand pairs that are written side by side, such as 2*x as "2x", x*y
        // as "xy", (a)*(b) as "(a)(b)" and 2*x^2 as "2x^2". Nested products are resolved by
        // recursing into the operands that end up adjacent. Any pair not handled by a case gets a
        // dot. For example, x*2 reaches the final return and renders as "x·2".
        private boolean needsDot(ExpressionNode leftSide, ExpressionNode rightSide) {
            // A variable on the left joins a variable, a function call or a fraction without a
            // dot. Any other right operand falls through to the later checks.
            if (leftSide instanceof VariableNode) {
                if (rightSide instanceof VariableNode) { // variable * variable
                    return false;
                }

                if (rightSide instanceof FunctionCall) {
                    return false;
                }

                if (rightSide instanceof BinaryNode && Operator.DIV == ((BinaryNode) rightSide).getOperator()) {
                    return false;
                }
            }

            // A bracketed left operand is treated like a variable, except that a variable on its
            // right still needs a dot, because that case is not listed.
            if (leftSide instanceof BracketsNode) {
                if (rightSide instanceof BracketsNode) {
                    return false;
                }

                if (rightSide instanceof FunctionCall) {
                    return false;
                }

                if (rightSide instanceof BinaryNode && Operator.DIV == ((BinaryNode) rightSide).getOperator()) {
                    return false;
                }
            }

            // A constant on the left joins a variable, a function call, a fraction, or a power
            // whose base is a variable.
            if (leftSide instanceof ConstantNode) {
                if (rightSide instanceof VariableNode) {
                    return false;
                }

                if (rightSide instanceof FunctionCall) {
                    return false;
                }

                if (rightSide instanceof BinaryNode && Operator.DIV == ((BinaryNode) rightSide).getOperator()) {
                    return false;
                }

                if (rightSide instanceof BinaryNode && Operator.POW == ((BinaryNode) rightSide).getOperator() &&
                    rightSide.getChild(0) instanceof VariableNode) {
                    return false;
                }

                // This check is reached only when none of the cases above matched, so 1*x still
                // renders as "1x". For a numeric -1, 0 or 1 it forces a dot and skips the
                // recursion below. For example, 1*(a*b) gets a dot, while 2*(a*b) recurses to
                // needsDot(2, a), which returns false.
                Object value = leftSide.getValue();
                if (value instanceof Number) {
                    double doubleValue = ((Number) value).doubleValue();

                    // The value is compared as a double, so an integer 1 and a floating 1.0 both
                    // take this branch.
                    if (-1 == doubleValue || 0 == doubleValue || 1 == doubleValue) {
                        return true;
                    }
                }
            }

            // A fraction on the left never gets a dot, whatever follows it. For example, (a/b)*c
            // renders with no dot.
            if (leftSide instanceof BinaryNode && Operator.DIV == ((BinaryNode) leftSide).getOperator()) {
                return false;
            }

            // When both operands are products, only the two operands that meet in the middle are
            // compared. For (2*x)*(y*z) this is needsDot(x, y), which returns false.
            if (leftSide instanceof BinaryNode && rightSide instanceof BinaryNode &&
                Operator.MUL == ((BinaryNode) leftSide).getOperator() &&
                Operator.MUL == ((BinaryNode) rightSide).getOperator()) {
                return needsDot(leftSide.getChild(1), rightSide.getChild(0));
            }

            // For (2*x)*3 this becomes needsDot(x, 3). A variable followed by a constant matches
            // no case above, so it returns true and the output is "2x·3".
            if (leftSide instanceof BinaryNode && Operator.MUL == ((BinaryNode) leftSide).getOperator()) {
                return needsDot(leftSide.getChild(1), rightSide);
            }

            // For x*(y*z) this compares x with y only. The rest of the right product decides its
            // own dots when it is laid out.
            if (rightSide instanceof BinaryNode && Operator.MUL == ((BinaryNode) rightSide).getOperator()) {
                return needsDot(leftSide, rightSide.getChild(0));
            }

            return true;
        }
    };

    /**
     * Renders a^b with the base at the current style and the exponent one script level down,
     * attached at the top right. The pair is wrapped into one block, so the result has a single
     * element.
     */
    private static final RenderRule powerRule = new RenderRule() {
        @Override
        public boolean matches(ExpressionNode n) {
            return n instanceof BinaryNode && Operator.POW == ((BinaryNode) n).getOperator();
        }

        @Override
        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            List leftSide = ExpressionFormatter.layoutNode(n.getChild(0), scriptStyle, namesResolver, objectFormatter);
            // The exponent alone moves to the next script style, so nested powers shrink one level
            // each time.
            List rightSide = ExpressionFormatter.layoutNode(n.getChild(1), scriptStyle.next(), namesResolver, objectFormatter);

            HorizontalBlock left = new HorizontalBlock(leftSide, false);
            HorizontalBlock right = new HorizontalBlock(rightSide, false);

            IndexedExpression indexedExpression = new IndexedExpression(left, IndexedExpression.IndexLocation.TR, right);
            return Collections.singletonList(new BoxToBlockWrapper(indexedExpression));
        }
    };

    /**
     * Renders exp(u) as an italic letter e with u as its superscript. Only the first argument of
     * the call is used.
     */
    private static final RenderRule expRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            return n instanceof FunctionCall && "exp".equals(n.getName());
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            // Child 0 of a call is its argument list, and that list's child 0 is the first
            // argument, which becomes the superscript at the next script style.
            List power = ExpressionFormatter.layoutNode(n.getChild(0).getChild(0), scriptStyle.next(), namesResolver, objectFormatter);
            // This block holds the base letter e. It is set to the caller's style and made italic.
            TextBlock exponent = new TextBlock("e");
            exponent.getFormat().setScriptStyle(scriptStyle);
            exponent.getFormat().setItalic(true);

            HorizontalBlock right = new HorizontalBlock(power, false);

            IndexedExpression indexedExpression = new IndexedExpression(new HorizontalBlock(exponent, false),
                    IndexedExpression.IndexLocation.TR, right);
            return Collections.singletonList(new BoxToBlockWrapper(indexedExpression));
        }
    };

    /**
     * Names of functions drawn as a text prefix by trigPowerRule, trigPowerInnerRule, trigCallRule
     * and trigAbsCallRule. Besides trigonometric names, the list holds hyperbolic and logarithm
     * names, and it is matched by exact string.
     */
    private static final List trigFunctionNames = Arrays.asList("sin", "cos", "tg", "ctg", "sh", "ch",
                                                                "th", "cth", "ln", "lg", "log");
    /**
     * Matches f(u)^k where f is a listed function and k is a number or a variable, and draws the
     * power on the name, as in sin^2 followed by the argument. An exponent such as a+b fails here,
     * and the node falls through to the general powerRule.
     */
    private static final RenderRule trigPowerRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            // The tests use node type tags rather than instanceof checks. A failed tag check ends
            // matching before any cast.
            if (n.getType() != NodeType.BINARY_OP) {
                return false;
            }

            if (((BinaryNode) n).getOperator() != Operator.POW) {
                return false;
            }

            ExpressionNode left = n.getChild(0);
            ExpressionNode right = n.getChild(1);

            if (left.getType() != NodeType.FUNCTION_CALL) {
                return false;
            }

            if (right.getType() != NodeType.NUMBER && right.getType() != NodeType.VARIABLE) {
                return false;
            }

            return trigFunctionNames.contains(left.getName());
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            // The label is the function name, the index is the exponent, and the body passed on is
            // the call's whole argument list node, not a single argument.
            return renderWithTopLabel(n.getChild(0).getName(), n.getChild(1), n.getChild(0).getChild(0),
                                      scriptStyle, namesResolver, objectFormatter);
        }
    };

    /**
     * A narrower form of trigPowerRule for a number or variable argument, such as sin(x)^2. It
     * sits before trigPowerRule in the rules array, so for these arguments the single argument is
     * laid out instead of the argument list.
     */
    private static final RenderRule trigPowerInnerRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            // Calling trigPowerRule first ensures that child 0 is a listed function call before
            // the three-level child chain below is followed.
            if (!trigPowerRule.matches(n)) {
                return false;
            }

            // Function call, then its argument list, then the first argument.
            ExpressionNode argument = n.getChild(0).getChild(0).getChild(0);
            return argument.getType() == NodeType.NUMBER || argument.getType() == NodeType.VARIABLE;
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            return renderWithTopLabel(n.getChild(0).getName(), n.getChild(1),
                                      n.getChild(0).getChild(0).getChild(0),
                                      scriptStyle, namesResolver, objectFormatter);
        }
    };

    /**
     * Matches a listed function whose first argument is a variable, or a number times a variable,
     * as in sin(x) or sin(2*x). Both are drawn as the name followed by a space and the argument.
     * An argument such as x+1 is rejected and left to the later rules.
     */
    private static final RenderRule trigCallRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            if (NodeType.FUNCTION_CALL == n.getType() && trigFunctionNames.contains(n.getName())) {
                // The first argument is read without checking that the argument list has children.
                ExpressionNode argument = n.getChild(0).getChild(0);
                if (NodeType.VARIABLE == argument.getType()) {
                    return true;
                } else if (NodeType.BINARY_OP == argument.getType() && Operator.MUL == ((BinaryNode) argument).getOperator() &&
                           NodeType.NUMBER == argument.getChild(0).getType() &&
                           NodeType.VARIABLE == argument.getChild(1).getType()) {
                    return true;
                }
            }
            return false;
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            return renderNamedPrefix(n, scriptStyle, namesResolver, objectFormatter);
        }
    };

    /**
     * Matches a listed function applied to an abs call, such as ln(abs(x)), and draws it in the
     * same prefix form as trigCallRule.
     */
    private static final RenderRule trigAbsCallRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            // Unlike trigCallRule, this rule checks that the argument list is non-empty before it
            // reads the first argument. The name check comes last.
            if (NodeType.FUNCTION_CALL == n.getType() && 0 != n.getChild(0).getChildCount()) {
                ExpressionNode argument = n.getChild(0).getChild(0);
                if (NodeType.FUNCTION_CALL == argument.getType() && "abs".equals(argument.getName())) {
                    return trigFunctionNames.contains(n.getName());
                }
            }
            return false;
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            return renderNamedPrefix(n, scriptStyle, namesResolver, objectFormatter);
        }
    };

    /**
     * Any division node becomes a built-up fraction, whatever its operands are. It sits after the
     * trig and power rules in the array but still ahead of every rule that matches only function
     * calls.
     */
    private static final RenderRule fractionRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            if (n instanceof BinaryNode) {
                BinaryNode binaryNode = (BinaryNode) n;
                if (Operator.DIV == binaryNode.getOperator()) {
                    return true;
                }
            }

            return false;
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            ExpressionNode numerator = n.getChild(0);
            ExpressionNode denominator = n.getChild(1);
            // The fraction bar already groups its operands, so one level of brackets is removed
            // from each side. For example, (a+b)/(c) renders as a+b over c. A doubly bracketed
            // operand keeps its inner brackets.
            if (numerator instanceof BracketsNode) {
                numerator = numerator.getChild(0);
            }

            if (denominator instanceof BracketsNode) {
                denominator = denominator.getChild(0);
            }

            // Numerator and denominator both stay at the caller's script style. Unlike the
            // exponents, they do not move to the next script style.
            List numeratorList = ExpressionFormatter.layoutNode(numerator, scriptStyle, namesResolver, objectFormatter);
            List denominatorList = ExpressionFormatter.layoutNode(denominator, scriptStyle, namesResolver, objectFormatter);
            Fraction fraction = new Fraction(numeratorList, denominatorList);
            fraction.getFormat().setScriptStyle(scriptStyle);
            return Collections.singletonList(new BoxToBlockWrapper(fraction));
        }
    };

    /**
     * Matches a bracket node whose only content is another bracket node, as in ((u)). It lays out
     * the inner bracket node, so the outer pair is dropped and one level is removed for each
     * match.
     */
    private static final RenderRule parenthesisRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            return n instanceof BracketsNode && n.getChild(0) instanceof BracketsNode;
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            return ExpressionFormatter.layoutNode(n.getChild(0), scriptStyle, namesResolver, objectFormatter);
        }
    };

    /**
     * Matches abs(abs(u)). It must sit before absRule in the rules array, because absRule accepts
     * any abs call.
     */
    private static final RenderRule doubleAbsRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            if (n instanceof FunctionCall && "abs".equals(n.getName())) {
                ExpressionNode argument = n.getChild(0).getChild(0);
                return argument instanceof FunctionCall && "abs".equals(argument.getName());
            }
            return false;
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            // This lays out the outer call's argument list, which holds the inner abs call, so the
            // outer call adds no bars of its own.
            return ExpressionFormatter.layoutNode(n.getChild(0), scriptStyle, namesResolver, objectFormatter);
        }
    };

    /**
     * Renders getX(P) or getY(P), where P is a single variable, as an italic x or y with P as a
     * subscript one script level down.
     */
    private static final RenderRule coordinateRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            if (!(n instanceof FunctionCall)) {
                return false;
            }

            FunctionCall functionCall = (FunctionCall) n;
            // This cast to ArgumentListNode happens before the name check, so it runs for every
            // function call tested here.
            ArgumentListNode arguments = (ArgumentListNode) functionCall.getChild(0);

            if (!("getX".equals(functionCall.getName()) || "getY".equals(functionCall.getName()))) {
                return false;
            }

            if (1 != arguments.getChildCount()) {
                return false;
            }

            return arguments.getChild(0) instanceof VariableNode;
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            String functionCall = n.getName();
            // Any name other than getX yields y. Only getX and getY get past matches.
            TextBlock name = new TextBlock("getX".equals(functionCall) ? "x" : "y");
            name.getFormat().setScriptStyle(scriptStyle);
            name.getFormat().setItalic(true);

            List indexList = ExpressionFormatter.layoutNode(n.getChild(0).getChild(0), scriptStyle.next(), namesResolver, objectFormatter);
            HorizontalBlock right = new HorizontalBlock(indexList, false);
            HorizontalBlock left = new HorizontalBlock(name, false);
            IndexedExpression indexedExpression = new IndexedExpression(left, IndexedExpression.IndexLocation.BR, right);
            return Collections.singletonList(new BoxToBlockWrapper(indexedExpression));
        }
    };

    /**
     * Renders dist with its arguments placed side by side and no separator. For example, dist(A,
     * B) becomes AB, and a single argument is laid out alone.
     */
    private static final RenderRule distRule = new RenderRule() {

        public boolean matches(ExpressionNode n) {
            // This matches any dist call regardless of its argument count. A call with zero or
            // three or more arguments is therefore claimed here and fails in render instead of
            // reaching a later rule.
            return n instanceof FunctionCall && "dist".equals(n.getName());
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            int argumentsCount = n.getChild(0).getChildCount();
            List result;
            // With two arguments, both are laid out at the same style and joined left then right.
            if (argumentsCount == 2) {
                List left = ExpressionFormatter.layoutNode(n.getChild(0).getChild(0), scriptStyle, namesResolver, objectFormatter);
                List right = ExpressionFormatter.layoutNode(n.getChild(0).getChild(1), scriptStyle, namesResolver, objectFormatter);
                result = new ArrayList(left.size() + right.size());
                result.addAll(left);
                result.addAll(right);
            } else if (argumentsCount == 1) {
                result = ExpressionFormatter.layoutNode(n.getChild(0).getChild(0), scriptStyle, namesResolver, objectFormatter);
            } else {
                throw new IllegalStateException("dist(..) function has form with 1 or 2 arguments, but got call with " + argumentsCount + " args");
            }

            return result;
        }
    };

    /**
     * Renders deg, deg180, rad or angle with two or three arguments as the angle sign followed by
     * the arguments side by side. For example, angle(A, B, C) becomes ∠ABC.
     */
    private static final RenderRule angleRule = new RenderRule() {
        @Override
        public boolean matches(ExpressionNode n) {
            String name = n.getName();
            if (n instanceof FunctionCall && ("deg".equals(name) || "deg180".equals(name) || "rad".equals(name) || "angle".equals(name))) {
                // The call itself has exactly one child, its argument list, and it is that list's
                // size that must be 2 or 3.
                if (1 == n.getChildCount()) {
                    ExpressionNode argument = n.getChild(0);
                    return (2 == argument.getChildCount() || 3 == argument.getChildCount());
                }
            }
            return false;
        }

        @Override
        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            // The capacity fits the sign plus three single-block arguments, and the list grows if
            // the arguments produce more blocks.
            List resultList = new ArrayList(4);

            TextBlock angle = new TextBlock("\u2220");
            angle.getFormat().setScriptStyle(scriptStyle);

            resultList.add(angle);

            // Every argument is appended in order at the caller's style, with nothing placed
            // between them.
            for (int i = 0; i < n.getChild(0).getChildCount(); i++) {
                resultList.addAll(ExpressionFormatter.layoutNode(n.getChild(0).getChild(i), scriptStyle, namesResolver, objectFormatter));
            }

            return resultList;
        }
    };

    /**
     * Matches abs applied to something angleRule accepts. It renders that angle without bars, and
     * it sits before absRule in the rules array so that it wins over absRule.
     */
    private static final RenderRule absAngleRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            return n instanceof FunctionCall && "abs".equals(n.getName()) && angleRule.matches(n.getChild(0).getChild(0));
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            return angleRule.render(n.getChild(0).getChild(0), scriptStyle, namesResolver, objectFormatter);
        }
    };

    /**
     * Renders area and areaOri the same way, as S followed by all arguments side by side inside
     * round brackets. For example, area(A, B, C) becomes S(ABC).
     */
    private static final RenderRule areaRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            return n instanceof FunctionCall && ("area".equals(n.getName()) || "areaOri".equals(n.getName()));
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            TextBlock s = new TextBlock("S");
            s.getFormat().setScriptStyle(scriptStyle);

            List content = new ArrayList();
            for (int i = 0; i < n.getChild(0).getChildCount(); i++) {
                content.addAll(ExpressionFormatter.layoutNode(n.getChild(0).getChild(i), scriptStyle, namesResolver, objectFormatter));
            }

            BracketsDecorator brackets = new BracketsDecorator(content);
            brackets.getFormat().setLeftSymbol("(");
            brackets.getFormat().setRightSymbol(")");

            // The letter and the bracketed arguments are joined in one horizontal block, so the
            // rule returns a single element.
            HorizontalBlock box = new HorizontalBlock(Arrays.asList(s, brackets), false);
            return Collections.singletonList(new BoxToBlockWrapper(box));
        }
    };

    /**
     * Places the first argument under a radical sign at the caller's style. Any further arguments
     * are not laid out.
     */
    private static final RenderRule sqrtRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            return n instanceof FunctionCall && "sqrt".equals(n.getName());
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            List radicand = ExpressionFormatter.layoutNode(n.getChild(0).getChild(0), scriptStyle, namesResolver, objectFormatter);
            return Collections.singletonList(new BoxToBlockWrapper(new SqrtDecorator(radicand)));
        }
    };

    /**
     * Wraps the first argument in vertical bars. It accepts any abs call, so the more specific abs
     * forms must come before it in the rules array.
     */
    private static final RenderRule absRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            return n instanceof FunctionCall && "abs".equals(n.getName());
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            List content = ExpressionFormatter.layoutNode(n.getChild(0).getChild(0), scriptStyle, namesResolver, objectFormatter);
            BracketsDecorator brackets = new BracketsDecorator(content);
            brackets.getFormat().setLeftSymbol("|");
            brackets.getFormat().setRightSymbol("|");
            return Collections.singletonList(new BoxToBlockWrapper(brackets));
        }
    };

    /**
     * Renders dotprod(a, b) as a and b separated by a comma inside angle-bracket symbols. Exactly
     * the first two arguments are used.
     */
    private static final RenderRule dotProductRule = new RenderRule() {
        @Override
        public boolean matches(ExpressionNode n) {
            return n instanceof FunctionCall && "dotprod".equals(n.getName());
        }

        @Override
        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            List left = ExpressionFormatter.layoutNode(n.getChild(0).getChild(0), scriptStyle, namesResolver, objectFormatter);
            List right = ExpressionFormatter.layoutNode(n.getChild(0).getChild(1), scriptStyle, namesResolver, objectFormatter);

            TextBlock comma = new TextBlock(",");
            comma.getFormat().setScriptStyle(scriptStyle);

            List content = new ArrayList(1 + left.size() + right.size());
            content.addAll(left);
            content.add(comma);
            content.addAll(right);

            BracketsDecorator brackets = new BracketsDecorator(content);
            brackets.getFormat().setLeftSymbol("<");
            brackets.getFormat().setRightSymbol(">");
            return Collections.singletonList(new BoxToBlockWrapper(brackets));
        }
    };

    /**
     * Draws a conjunction of two comparisons on one variable as membership in an interval. For
     * example, 1 < x & x <= 5 becomes x ∈ (1 ; 5]: the first comparison is a lower bound and gives
     * "(", and the second is an upper bound and gives "]". This rule is not in the rules array, so
     * it is reached only through the direct call in piecewiseRule.
     */
    private static final RenderRule intervalRule = new RenderRule() {
        // Classifies each of the two comparisons as the lower or the upper bound. The operator and
        // the side holding the variable decide: x < 5 and 5 > x are upper bounds, 1 < x and x > 1
        // are lower bounds. Later checks overwrite earlier ones. If both comparisons land in the
        // same slot, the other slot stays null and matches rejects the node. In a comparison between
        // two variables the left one is the variable, as in variableSide: x > a is a lower bound.
        private BinaryNode[] findBounds(ExpressionNode n) {
            // These casts rely on matches, which accepts only a node with two BinaryNode children.
            // render calls findBounds as well, so it too needs a node that matches accepted.
            BinaryNode source1 = (BinaryNode) n.getChild(0);
            BinaryNode source2 = (BinaryNode) n.getChild(1);

            BinaryNode lower = null;
            BinaryNode upper = null;

            if (Operator.LESS == source1.getOperator() || Operator.LESS_OR_EQUALS == source1.getOperator()) {
                if (source1.getChild(0) instanceof VariableNode) {
                    upper = source1;
                }
            }

            if (Operator.LESS == source1.getOperator() || Operator.LESS_OR_EQUALS == source1.getOperator()) {
                if (source1.getChild(1) instanceof VariableNode && !(source1.getChild(0) instanceof VariableNode)) {
                    lower = source1;
                }
            }

            if (Operator.GREATER == source1.getOperator() || Operator.GREATER_OR_EQUALS == source1.getOperator()) {
                if (source1.getChild(0) instanceof VariableNode) {
                    lower = source1;
                }
            }

            if (Operator.GREATER == source1.getOperator() || Operator.GREATER_OR_EQUALS == source1.getOperator()) {
                if (source1.getChild(1) instanceof VariableNode && !(source1.getChild(0) instanceof VariableNode)) {
                    upper = source1;
                }
            }

            if (Operator.LESS == source2.getOperator() || Operator.LESS_OR_EQUALS == source2.getOperator()) {
                if (source2.getChild(0) instanceof VariableNode) {
                    upper = source2;
                }
            }

            if (Operator.LESS == source2.getOperator() || Operator.LESS_OR_EQUALS == source2.getOperator()) {
                if (source2.getChild(1) instanceof VariableNode && !(source2.getChild(0) instanceof VariableNode)) {
                    lower = source2;
                }
            }

            if (Operator.GREATER == source2.getOperator() || Operator.GREATER_OR_EQUALS == source2.getOperator()) {
                if (source2.getChild(0) instanceof VariableNode) {
                    lower = source2;
                }
            }

            if (Operator.GREATER == source2.getOperator() || Operator.GREATER_OR_EQUALS == source2.getOperator()) {
                if (source2.getChild(1) instanceof VariableNode && !(source2.getChild(0) instanceof VariableNode)) {
                    upper = source2;
                }
            }

            // Index 0 is always the lower bound and index 1 the upper bound. Both matches and
            // render read the array in this order.
            return new BinaryNode[] { lower, upper };
        }

        // Only an AND of two binary nodes is a candidate: x < 1 | x > 5 is no interval. Children
        // that are not comparisons leave their slot empty.
        public boolean matches(ExpressionNode n) {
            if (n instanceof BinaryNode && Operator.AND == ((BinaryNode) n).getOperator() &&
                n.getChild(0) instanceof BinaryNode && n.getChild(1) instanceof BinaryNode) {
                BinaryNode[] bounds = findBounds(n);
                // For example, x < 1 & x < 5 puts both comparisons in the upper slot, so the lower
                // slot is null and the node is rejected.
                if (null == bounds[0] || null == bounds[1]) {
                    return false;
                }

                if (!(bounds[0].getChild(0) instanceof VariableNode) && !(bounds[0].getChild(1) instanceof VariableNode)) {
                    return false;
                }

                if (!(bounds[1].getChild(0) instanceof VariableNode) && !(bounds[1].getChild(1) instanceof VariableNode)) {
                    return false;
                }

                // Both bounds must constrain a variable of the same name. For example, 1 < x & y <
                // 5 is rejected.
                return variableSide(bounds[0]).getName().equals(variableSide(bounds[1]).getName());
            }

            return false;
        }

        // Lays out the bound value, which is the operand that is not the variable. In a comparison
        // between two variables, such as x < a, the left one counts as the variable, so a is laid
        // out.
        private List layoutSide(BinaryNode side, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            if (side.getChild(0) instanceof VariableNode) {
                return ExpressionFormatter.layoutNode(side.getChild(1), scriptStyle, namesResolver, objectFormatter);
            } else {
                return ExpressionFormatter.layoutNode(side.getChild(0), scriptStyle, namesResolver, objectFormatter);
            }
        }

        // Strict < and > give an open end with a round bracket, while <= and >= give a square one.
        // findBounds assigns only comparisons with these four operators.
        private boolean isOpenSide(BinaryNode side) {
            return Operator.LESS == side.getOperator() || Operator.GREATER == side.getOperator();
        }

        private ExpressionNode variableSide(ExpressionNode n) {
            return n.getChild(0) instanceof VariableNode ? n.getChild(0) : n.getChild(1);
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            BinaryNode[] bounds = findBounds(n);
            List left = layoutSide(bounds[0], scriptStyle, namesResolver, objectFormatter);
            List right = layoutSide(bounds[1], scriptStyle, namesResolver, objectFormatter);

            // Separator placed between the lower and the upper bound values.
            TextBlock space = new TextBlock(" ; ");
            space.getFormat().setScriptStyle(scriptStyle);

            List content = new ArrayList(1 + left.size() + right.size());
            content.addAll(left);
            content.add(space);
            content.addAll(right);

            BracketsDecorator brackets = new BracketsDecorator(content);
            brackets.getFormat().setLeftSymbol(isOpenSide(bounds[0]) ? "(" : "[");
            brackets.getFormat().setRightSymbol(isOpenSide(bounds[1]) ? ")" : "]");

            SymbBlock belongsto = new SymbBlock("belongsto");
            belongsto.getFormat().setScriptStyle(scriptStyle);

            List result = new ArrayList();
            // The variable is read from the first conjunct. matches has already required that both
            // bounds use that same name.
            result.addAll(ExpressionFormatter.layoutNode(variableSide(n.getChild(0)), scriptStyle, namesResolver, objectFormatter));
            result.add(belongsto);
            result.add(new BoxToBlockWrapper(brackets));
            return result;
        }
    };

    /**
     * Renders piecewise(v1, c1, v2, c2, ...), whose arguments alternate value and condition. An
     * odd argument count is rejected and left to the later rules.
     */
    private static final RenderRule piecewiseRule = new RenderRule() {
        @Override
        public boolean matches(ExpressionNode n) {
            return n instanceof FunctionCall && "piecewise".equals(n.getName()) &&
                   0 == n.getChild(0).getChildCount() % 2;
        }

        @Override
        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            // With exactly one pair, only the value is shown and its condition is dropped. An
            // empty argument list also matches and goes to layoutCases, which builds a matrix with
            // zero rows.
            if (1 == n.getChild(0).getChildCount() / 2) {
                return layoutSingle(n, scriptStyle, namesResolver, objectFormatter);
            } else {
                return layoutCases(n, scriptStyle, namesResolver, objectFormatter);
            }
        }

        public List layoutSingle(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            return ExpressionFormatter.layoutNode(n.getChild(0).getChild(0), scriptStyle, namesResolver, objectFormatter);
        }

        public List layoutCases(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            int pieces = n.getChild(0).getChildCount() / 2;

            // One row per pair. Column 0 holds the value followed by a comma and spaces, and
            // column 1 holds the condition.
            Block[][] elements = new Block[pieces][2];

            // i visits only the even indices, so row i/2 takes arguments i and i+1. With four
            // arguments, row 0 comes from arguments 0 and 1, and row 1 from arguments 2 and 3.
            for (int i = 0; i < 2 * pieces; i += 2) {
                List value = ExpressionFormatter.layoutNode(n.getChild(0).getChild(i), scriptStyle, namesResolver, objectFormatter);

                TextBlock comma = new TextBlock(",  ");
                comma.getFormat().setScriptStyle(scriptStyle);

                List list = new ArrayList(1 + value.size());
                list.addAll(value);
                list.add(comma);

                elements[i / 2][0] = new BoxToBlockWrapper(new HorizontalBlock(list, false));

                ExpressionNode restrictionNode = n.getChild(0).getChild(i + 1);
                List restriction;
                // Conditions are tried against intervalRule directly. intervalRule is absent from
                // the rules array, so a two-sided condition is drawn as an interval only here.
                if (intervalRule.matches(restrictionNode)) {
                    restriction = intervalRule.render(restrictionNode, scriptStyle, namesResolver, objectFormatter);
                } else {
                    restriction = ExpressionFormatter.layoutNode(n.getChild(0).getChild(i + 1), scriptStyle, namesResolver, objectFormatter);
                }

                elements[i / 2][1] = new BoxToBlockWrapper(new HorizontalBlock(restriction, false));
            }

            MatrixBlock matrix = new MatrixBlock(elements);
            BracketsDecorator brackets = new BracketsDecorator(Collections.singletonList(matrix));

            // A left brace with "." as the right symbol, which is the TeX convention for an empty
            // delimiter, so only the brace is drawn.
            brackets.getFormat().setLeftSymbol("{");
            brackets.getFormat().setRightSymbol(".");

            return Collections.singletonList(new BoxToBlockWrapper(brackets));
        }
    };

    /**
     * Renders inverse(f, x) as f with a superscript −1, followed by x in brackets. The result
     * holds two blocks.
     */
    private static final RenderRule inverseRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            return n instanceof FunctionCall && "inverse".equals(n.getName());
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            List field = ExpressionFormatter.layoutNode(n.getChild(0).getChild(0), scriptStyle, namesResolver, objectFormatter);

            HorizontalBlock left = new HorizontalBlock(field, false);
            // This is the Unicode minus sign followed by 1, set one script level down to act as
            // the superscript.
            TextBlock sup = new TextBlock("\u22121");
            sup.getFormat().setScriptStyle(scriptStyle.next());
            HorizontalBlock right = new HorizontalBlock(sup, false);

            IndexedExpression indexedExpression = new IndexedExpression(left, IndexedExpression.IndexLocation.TR, right);

            // The second argument becomes the bracketed argument. This rule reads exactly two
            // arguments.
            List argument = ExpressionFormatter.layoutNode(n.getChild(0).getChild(1), scriptStyle, namesResolver, objectFormatter);
            BracketsDecorator arguments = new BracketsDecorator(argument);
            arguments.getFormat().setScriptStyle(scriptStyle);

            return Arrays.asList(new BoxToBlockWrapper(indexedExpression), new BoxToBlockWrapper(arguments));
        }
    };

    /**
     * Renders diff(f, x) as a partial-derivative fraction, with ∂ followed by f over ∂ followed by
     * x.
     */
    private static final RenderRule diffRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            return n instanceof FunctionCall && "diff".equals(n.getName());
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            List funcList = ExpressionFormatter.layoutNode(n.getChild(0).getChild(0), scriptStyle, namesResolver,
                                                           objectFormatter);
            List varList = ExpressionFormatter.layoutNode(n.getChild(0).getChild(1), scriptStyle, namesResolver,
                                                          objectFormatter);

            List numeratorList = new ArrayList(1 + funcList.size());
            List denominatorList = new ArrayList(1 + varList.size());
            // Two separate ∂ blocks are created, one for the numerator and one for the
            // denominator.
            TextBlock dsign = new TextBlock("\u2202");
            TextBlock dsignVar = new TextBlock("\u2202");
            dsign.getFormat().setScriptStyle(scriptStyle);
            dsignVar.getFormat().setScriptStyle(scriptStyle);

            List content;
            // The differentiated expression is bracketed unless it is a function call or a
            // variable. For example, diff(x^2, x) gives ∂(x^2) over ∂x, while diff(f(x), x) has no
            // brackets.
            if (!(n.getChild(0).getChild(0) instanceof FunctionCall) &&
                    !(n.getChild(0).getChild(0) instanceof VariableNode)) {
                BracketsDecorator wrapper = new BracketsDecorator(funcList);
                content = Collections.singletonList(new BoxToBlockWrapper(wrapper));
            } else {
                content = new ArrayList(funcList);
            }

            numeratorList.add(dsign);
            numeratorList.addAll(content);
            denominatorList.add(dsignVar);
            denominatorList.addAll(varList);
            return Collections.singletonList(new BoxToBlockWrapper(new Fraction(numeratorList, denominatorList)));
        }
    };

    /**
     * Renders ratio as a fraction. Two arguments give the first over the second. Any other count
     * is read as three arguments.
     */
    private static final RenderRule ratioRule = new RenderRule() {
        public boolean matches(ExpressionNode n) {
            return n instanceof FunctionCall && "ratio".equals(n.getName());
        }

        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            List funcList = ExpressionFormatter.layoutNode(n.getChild(0).getChild(0), scriptStyle, namesResolver, objectFormatter);
            // ratio(a, b) of two segments is a over b.
            if (2 == n.getChild(0).getChildCount()) {
                List denominator = ExpressionFormatter.layoutNode(n.getChild(0).getChild(1), scriptStyle, namesResolver, objectFormatter);
                return Collections.singletonList(new BoxToBlockWrapper(new Fraction(funcList, denominator)));
            }
            // The middle argument is laid out twice, so the numerator and the denominator each get
            // their own block lists.
            List numeratorList1 = ExpressionFormatter.layoutNode(n.getChild(0).getChild(1), scriptStyle, namesResolver, objectFormatter);
            List denominatorList1 = ExpressionFormatter.layoutNode(n.getChild(0).getChild(1), scriptStyle, namesResolver, objectFormatter);
            List numeratorList2 = ExpressionFormatter.layoutNode(n.getChild(0).getChild(2), scriptStyle, namesResolver,objectFormatter);

            // For three arguments, the numerator is argument 1 followed by argument 0, and the
            // denominator is argument 1 followed by argument 2. For example, ratio(A, B, C) gives
            // BA over BC.
            List numeratorList = new ArrayList();
            numeratorList.addAll(numeratorList1);
            numeratorList.addAll(funcList);
            List denominatorList = new ArrayList();
            denominatorList.addAll(denominatorList1);
            denominatorList.addAll(numeratorList2);

            return Collections.singletonList(new BoxToBlockWrapper(new Fraction(numeratorList, denominatorList)));
        }
    };

    /**
     * Renders radius(c) as R with the first argument as a subscript.
     */
    private static final RenderRule radiusRule = new RenderRule() {
        @Override
        public boolean matches(ExpressionNode n) {
            return n instanceof FunctionCall && "radius".equals(n.getName());
        }

        @Override
        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            return renderWithBottomLabel("R", n, scriptStyle, namesResolver, objectFormatter);
        }
    };

    /**
     * Renders perimeter(c) as P with the first argument as a subscript.
     */
    private static final RenderRule perimeterRule = new RenderRule() {
        @Override
        public boolean matches(ExpressionNode n) {
            return n instanceof FunctionCall && "perimeter".equals(n.getName());
        }

        @Override
        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            return renderWithBottomLabel("P", n, scriptStyle, namesResolver, objectFormatter);
        }
    };

    /**
     * Matches angle calls not taken by angleRule, which comes earlier in the rules array and takes
     * the two- and three-argument forms. It also matches toDegrees applied to a single angle call.
     * Both are drawn as the "cup" symbol followed by the inner argument.
     */
    private static final RenderRule angleFunctionRule = new RenderRule() {
        @Override
        public boolean matches(ExpressionNode n) {
            if (!(n instanceof FunctionCall)) {
                return false;
            }

            if ("angle".equals(n.getName())) {
                return true;
            }

            if ("toDegrees".equals(n.getName())) {
                // toDegrees must have exactly one argument, and that argument must itself be an
                // angle call.
                if (1 != n.getChild(0).getChildCount()) {
                    return false;
                }

                ExpressionNode argument = n.getChild(0).getChild(0);
                return argument instanceof FunctionCall && "angle".equals(argument.getName());
            }

            return false;
        }

        @Override
        public List render(ExpressionNode n, ScriptStyle scriptStyle, NamesResolver namesResolver, ObjectFormatter objectFormatter) {
            // For angle, this is the first argument. For toDegrees, the chain goes through the
            // argument list, the inner angle call and that call's argument list, reaching the
            // inner call's first argument.
            List content = ExpressionFormatter.layoutNode("angle".equals(n.getName())
                                                          ? n.getChild(0).getChild(0) : n.getChild(0).getChild(0).getChild(0).getChild(0),
                                                          scriptStyle, namesResolver, objectFormatter);
            TextBlock angle = new SymbBlock("cup");
            angle.getFormat().setScriptStyle(scriptStyle);

            List result = new ArrayList(1 + content.size());
            result.add(angle);
            result.addAll(content);

            return Collections.singletonList(new BoxToBlockWrapper(new HorizontalBlock(result, false)));
        }
    };

    /**
     * The first rule whose matches returns true wins, so the order matters. trigPowerInnerRule
     * comes before trigPowerRule, and both come before powerRule, so sin(x)^2 is not drawn as a
     * plain power. doubleAbsRule and absAngleRule come before absRule, and angleRule comes before
     * angleFunctionRule.
     */
    private static final RenderRule[] rules = new RenderRule[] {
        multiplicationRule,
        expRule,
        trigPowerInnerRule, trigPowerRule, trigCallRule, trigAbsCallRule,
        powerRule,
        fractionRule,
        coordinateRule, distRule, angleRule, absAngleRule, areaRule,
        sqrtRule,
        dotProductRule,
        parenthesisRule,
        doubleAbsRule, absRule,
        piecewiseRule,
        inverseRule,
        diffRule, ratioRule,
        radiusRule, perimeterRule,
        angleFunctionRule
    };

    /**
     * Tries the rules in array order and returns the first match's output. It returns null when no
     * rule accepts the node, so callers must handle a null result.
     */
    static List render(ExpressionNode n, ScriptStyle scriptStyle,
                       NamesResolver namesResolver, ObjectFormatter objectFormatter) {
        for (RenderRule r : rules) {
            if (r.matches(n)) {
                return r.render(n, scriptStyle, namesResolver, objectFormatter);
            }
        }

        return null;
    }

    /**
     * Builds the label as upright text with the index as its superscript at the next script style,
     * then appends the body at the caller's style. For example, sin(x)^2 through
     * trigPowerInnerRule yields the label sin^2 followed by the layout of x.
     */
    private static List renderWithTopLabel(String label, ExpressionNode index, ExpressionNode n, ScriptStyle scriptStyle,
                                             NamesResolver namesResolver, ObjectFormatter objectFormatter) {
        TextBlock prefix = new TextBlock(label);
        prefix.getFormat().setScriptStyle(scriptStyle);

        List indexList = ExpressionFormatter.layoutNode(index, scriptStyle.next(), namesResolver, objectFormatter);
        HorizontalBlock right = new HorizontalBlock(indexList, false);

        // The body list is copied into an ArrayList because many rules return
        // Collections.singletonList, which rejects add. The copy makes the insert below possible.
        List elementList = new ArrayList(ExpressionFormatter.layoutNode(n, scriptStyle, namesResolver, objectFormatter));
        // Inserting at index 0 puts the labelled name in front of the body.
        elementList.add(0, new BoxToBlockWrapper(new IndexedExpression(new HorizontalBlock(prefix, false),
                IndexedExpression.IndexLocation.TR, right)));
        return elementList;
    }

    /**
     * Writes the node's name followed by a space as plain text, then the layout of the call's
     * first argument. Any further arguments are not laid out.
     */
    private static List renderNamedPrefix(ExpressionNode n, ScriptStyle scriptStyle,
                                          NamesResolver namesResolver, ObjectFormatter objectFormatter) {
        List funcList = ExpressionFormatter.layoutNode(n.getChild(0).getChild(0), scriptStyle, namesResolver, objectFormatter);
        TextBlock prefix = new TextBlock(n.getName() + " ");
        prefix.getFormat().setScriptStyle(scriptStyle);

        List result = new ArrayList(1 + funcList.size());
        result.add(prefix);
        result.addAll(funcList);
        return result;
    }

    /**
     * Shared by radiusRule and perimeterRule. The label stays at the caller's style and the first
     * argument becomes its bottom-right subscript one script level down, so radius(c) becomes R
     * with subscript c.
     */
    private static List renderWithBottomLabel(String label, ExpressionNode n, ScriptStyle scriptStyle,
                                              NamesResolver namesResolver, ObjectFormatter objectFormatter) {
        List indexedElement = ExpressionFormatter.layoutNode(n.getChild(0).getChild(0), scriptStyle.next(), namesResolver, objectFormatter);
        TextBlock indexIdentifier = new TextBlock(label);
        indexIdentifier.getFormat().setScriptStyle(scriptStyle);
        IndexedExpression indexedExpression = new IndexedExpression(new HorizontalBlock(indexIdentifier, false),
                IndexedExpression.IndexLocation.BR,
                new HorizontalBlock(indexedElement, false));
        return Collections.singletonList(new BoxToBlockWrapper(indexedExpression));
    }
}
