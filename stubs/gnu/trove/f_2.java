// Stands in for Trove's object function under its short name (method E); it is a served
// gnu.trove.TObjectFunction, so Trove's transformValues/map take it.
package gnu.trove;

public interface f_2 extends TObjectFunction {
    Object E(Object value);

    default Object execute(Object value) {
        return E(value);
    }
}
