/*
 * A single shared sentinel marks undefined binding values; isDefined compares by identity, so null
 * counts as defined.
 */
package rus.sketchpad.helpers.binding;

public class BindingValues {
    public static Object UNDEFINED_VALUE = new BindingValues(); 

    private BindingValues() {}
    
    public static boolean isDefined(Object v) {
        return UNDEFINED_VALUE != v;
    }
}
