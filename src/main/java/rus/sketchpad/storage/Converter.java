/*
 * Declares one method that maps an object to another object.
 */
package rus.sketchpad.storage;

public interface Converter {
    Object convert(Object object);
}
