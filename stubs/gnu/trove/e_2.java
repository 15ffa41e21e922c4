// Stands in for Trove's key/value procedure under its short name (callback method a); it is a
// served gnu.trove.TObjectObjectProcedure, so THashMap.forEachEntry takes it.
package gnu.trove;

public interface e_2 extends TObjectObjectProcedure {
    /** Called for each entry; false stops the iteration. */
    boolean a(Object key, Object value);

    default boolean execute(Object key, Object value) {
        return a(key, value);
    }
}
