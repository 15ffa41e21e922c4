/*
 * Four constants naming kinds of expression: number, point, line and circle.
 */
package rus.sketchpad.gui.text.flavours.expression.formulaStructure;

public enum ExpressionType {
    NUMBER,
    POINT,
    LINE,
    CIRCLE
}
