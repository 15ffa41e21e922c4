/*
 * Contract for converting a value, with a fallback value exposed separately.
 */
package app.contracts;

public interface Converter {
    Object convert(final Object value);
    
    Object getFallback();
}
