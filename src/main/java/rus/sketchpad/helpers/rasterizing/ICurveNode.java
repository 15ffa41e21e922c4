package rus.sketchpad.helpers.rasterizing;

import rus.sketchpad.model.Vector2D;

/**
 * A sample of a rasterized curve, linked to its neighbours in the chain.
 */
public interface ICurveNode {

    ICurveNode next();

    ICurveNode prev();

    AbstractCurveNode nextNode();

    AbstractCurveNode prevNode();

    /**
     * The point, or null where the curve is undefined.
     */
    Vector2D getVector();

    double getParameter();

    /**
     * True where the curve is undefined at this parameter, that is where getVector() is null.
     */
    boolean isEmpty();

    /**
     * 0 inside the vertical bounds, 1 above the upper bound, 2 below the lower one.
     */
    int getOutboundStatus();
}
