/*
 * Supplies a wrapped object and derives a further target from it by name.
 */
package rus.sketchpad.helpers.binding;

public interface BeanTarget {
    Object getObject();

    BeanTarget nested(String name);
}
