package rus.sketchpad.gui.text.flavours.text.input;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import expr.BinaryNode;
import richtext.NamesResolver;
import richtext.ObjectFormatter;
import rus.sketchpad.gui.text.flavours.text.structure.Fraction;
import rus.sketchpad.gui.text.flavours.text.structure.HorizontalBlock;
import rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.ScriptStyle;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import tex.tree.BoxToBlockWrapper;

/**
 * Layouts of the operators that are not written in a row: a quotient as a fraction, a power as a
 * superscript, a product with a centred dot and the remainder with "mod". Anything else is left to
 * the per-node layout (null).
 */
final class CustomNodeLayouts {
    private CustomNodeLayouts() {
    }

    static List tryLayout(ExpressionNode expr, ScriptStyle scriptStyle,
                          NamesResolver resolver, ObjectFormatter formatter) {
        if (!(expr instanceof BinaryNode)) {
            return null;
        }
        final BinaryNode node = (BinaryNode) expr;
        switch (node.getOperator()) {
            case DIV: {
                // Numerator and denominator are one script level down, as TeX sets \frac.
                final List numerator = ExpressionFormatter.layoutNode(expr.getChild(0), scriptStyle.next(), resolver, formatter);
                final List denominator = ExpressionFormatter.layoutNode(expr.getChild(1), scriptStyle.next(), resolver, formatter);
                final Fraction fraction = new Fraction(numerator, denominator);
                fraction.getFormat().setScriptStyle(scriptStyle);
                return Collections.singletonList(new BoxToBlockWrapper(fraction));
            }
            case POW: {
                final List base = ExpressionFormatter.layoutNode(expr.getChild(0), scriptStyle, resolver, formatter);
                final List exponent = ExpressionFormatter.layoutNode(expr.getChild(1), scriptStyle.next(), resolver, formatter);
                final IndexedExpression power = new IndexedExpression(new HorizontalBlock(base, true),
                        IndexedExpression.IndexLocation.TR, new HorizontalBlock(exponent, true));
                FontFormat.wrap(power.getFormat()).setScriptStyle(scriptStyle);
                return Collections.singletonList(new BoxToBlockWrapper(power));
            }
            case MUL:
                return join(expr, "\u00b7", scriptStyle, resolver, formatter);
            case MOD:
                return join(expr, " mod ", scriptStyle, resolver, formatter);
            default:
                return null;
        }
    }

    private static List join(ExpressionNode expr, String symbol, ScriptStyle scriptStyle,
                             NamesResolver resolver, ObjectFormatter formatter) {
        final List left = ExpressionFormatter.layoutNode(expr.getChild(0), scriptStyle, resolver, formatter);
        final List right = ExpressionFormatter.layoutNode(expr.getChild(1), scriptStyle, resolver, formatter);
        final TextBlock operator = new TextBlock(symbol);
        operator.getFormat().setScriptStyle(scriptStyle);
        final List result = new ArrayList(left.size() + 1 + right.size());
        result.addAll(left);
        result.add(operator);
        result.addAll(right);
        return result;
    }
}
