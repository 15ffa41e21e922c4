// Stands in for Trove's single-object procedure under its short name (callback method k); it is a
// served gnu.trove.TObjectProcedure, so Trove's forEach takes it.
package gnu.trove;

public interface i_2 extends TObjectProcedure {
    /** Called for each element; false stops the iteration. */
    boolean k(Object element);

    default boolean execute(Object element) {
        return k(element);
    }
}
