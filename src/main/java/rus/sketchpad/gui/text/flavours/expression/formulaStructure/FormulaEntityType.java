/*
 * Nine constants naming kinds of formula entity, both numeric and geometric.
 */
package rus.sketchpad.gui.text.flavours.expression.formulaStructure;

public enum FormulaEntityType {
    NUMBER,
    VARIABLE,
    FUNCTION,
    EXPR_REF,
    POINT,
    SEGMENT,
    RAY,
    LINE,
    CIRCLE
}
