package rus.sketchpad.helpers.rasterizing;

import rus.sketchpad.model.Vector2D;

public interface LocusNode {
    Vector2D getPoint();

    /**
     * Curve parameter at which this node was sampled.
     */
    double getParameter();

    int getType();

    LocusNode getNext();

    LocusNode getPrevious();

    boolean isEmpty();

    default Vector2D getPosition() {
        return getPoint();
    }

    /**
     * The node this one follows on the curve (the one before it): the path builders join a node
     * to it, and start a new subpath where there is none or it is a breakup.
     */
    default LocusNode getSuccessor() {
        return getPrevious();
    }

    /**
     * Same as getType().
     */
    default int getFlags() {
        return getType();
    }
}
