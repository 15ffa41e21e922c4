/*
 * Declares an empty package-private class with no fields or methods.
 */
package rus.sketchpad.model.impl.geom.locus;

class AbstractLocusGlueClosure {
}
