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

    default LocusNode getSuccessor() {
        return getNext();
    }

    /**
     * Same as getType().
     */
    default int getFlags() {
        return getType();
    }
}
