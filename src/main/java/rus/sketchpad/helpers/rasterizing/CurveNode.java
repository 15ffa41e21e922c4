package rus.sketchpad.helpers.rasterizing;

import rus.sketchpad.model.Vector2D;

/**
 * A curve sample: the parameter, the point (null where the curve is undefined) and whether the
 * point lies out of the vertical bounds.
 */
public final class CurveNode extends AbstractCurveNode {

    private final Vector2D vector;
    private final double parameter;
    /**
     * Starts at 0 (inside the bounds) until setOutboundStatus is called;
     * ICurveNode.getOutboundStatus gives the codes.
     */
    private int outboundStatus;

    public CurveNode(Vector2D vector, double parameter) {
        this.vector = vector;
        this.parameter = parameter;
    }

    public Vector2D getVector() {
        return vector;
    }

    public double getParameter() {
        return parameter;
    }

    public boolean isEmpty() {
        return vector == null;
    }

    public int getOutboundStatus() {
        return outboundStatus;
    }

    public void setOutboundStatus(int outboundStatus) {
        this.outboundStatus = outboundStatus;
    }

    /**
     * A chain built of curve nodes holds only curve nodes.
     */
    @Override
    public CurveNode nextNode() {
        // Throws ClassCastException if a node of another AbstractCurveNode subtype has been linked
        // into this chain.
        return (CurveNode) super.nextNode();
    }

    @Override
    public CurveNode prevNode() {
        return (CurveNode) super.prevNode();
    }

    public String toString() {
        return "CurveNode[" + parameter + " -> " + vector + "]";
    }
}
