/*
 * Extends Converter with a transform method that takes and returns any object.
 */
package app.contracts;

public interface Mapper extends Converter {
    Object transform(final Object value);
}
