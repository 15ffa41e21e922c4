/*
 * Turns a curve into a Locus over segments added with addSegment.
 */
package rus.sketchpad.helpers.rasterizing;

public interface Rasterizer {

    Locus rasterize(rus.sketchpad.helpers.ParametricCurve curve, int steps);

    void addSegment(double from, double to);

    Exception getError();

}
