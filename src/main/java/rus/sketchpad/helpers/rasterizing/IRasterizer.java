package rus.sketchpad.helpers.rasterizing;

import rus.sketchpad.helpers.IVectorFunction;

/**
 * Fills the chain between two nodes with samples of the function.
 */
public interface IRasterizer {

    /**
     * first and last are the ends already in the chain; samples go between them.
     */
    void rasterize(IVectorFunction function, AbstractCurveNode first, AbstractCurveNode last);
}
