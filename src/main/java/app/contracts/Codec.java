/*
 * Combines the Mapper and Source contracts into one type and adds no methods.
 */
package app.contracts;

public interface Codec extends Mapper, Source {

}
