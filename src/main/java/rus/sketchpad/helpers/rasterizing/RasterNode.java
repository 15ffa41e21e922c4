/*
 * Node of a doubly linked chain of curve samples, each holding a parameter, an optional point and
 * a type. A node without a point is a breakup that splits the drawn line. linkNext and
 * linkPrevious insert a node beside this one, copyChain makes a transformed copy of a chain, and
 * lastNode finds its end.
 */
package rus.sketchpad.helpers.rasterizing;

import rus.sketchpad.model.Vector2D;

final class RasterNode implements Cloneable, LocusNode {
    private Vector2D vector;
    /**
     * Set only through setIndex and returned by getType; the NodeType is read with getType2.
     */
    private int index = 0;
    private double parameter;
    private RasterNode next;
    private RasterNode previous;
    private NodeType type = NodeType.REGULAR;

    public RasterNode(Vector2D vector, double l) {
        this.vector = vector;
        // A null point starts the node as BREAKUP.
        if(vector == null) type = NodeType.BREAKUP;
        this.parameter = l;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getType() {
        return index;
    }

    public boolean isEmpty(){
        return vector == null;
    }

    public Vector2D getPoint() {
        return vector;
    }

    public double getParameter() {
        return parameter;
    }

    public LocusNode getNext() {
        return next;
    }

    public LocusNode getPrevious(){
        return previous;
    }

    /**
     * Splices the neighbours around this node; its own next and previous fields are left as they
     * were.
     */
    public void unlink(){
        if (previous != null) {
            if (next != null) {
                next.previous = previous;
                previous.next = next;
            } else {
                previous.next = null;
            }
        } else if (next != null) {
            next.previous = null;
        }
    }

    /**
     * Inserts next directly after this node, between it and the old successor; the former
     * neighbours of next are not updated.
     */
    public void linkNext(RasterNode next) {
        if (this.next != null) {
            this.next.previous = next;
            if (next != null) {
                next.next = this.next;
            }
        }

        this.next = next;
        if (next != null) {
            next.previous = this;
        }
    }

    /**
     * Mirror of linkNext: inserts previous directly before this node.
     */
    public void linkPrevious(RasterNode previous){
        if (this.previous != null) {
            this.previous.next = previous;
            if (previous != null) {
                previous.previous = this.previous;
            }
        }

        this.previous = previous;
        if (previous != null) {
            previous.next = this;
        }
    }

    public RasterNode getNext2() {
        return next;
    }

    public NodeType getType2() {
        return type;
    }

    void setType(NodeType type){
        this.type = type;
    }

    /**
     * RasterNode implements Cloneable, so the catch only turns the checked exception into an
     * Error.
     */
    protected RasterNode clone() {
        try {
            return (RasterNode)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error();
        }
    }

    /**
     * Shallow copy: next and previous still refer to the original neighbours, and only the point
     * is replaced by the function's result.
     */
    protected RasterNode remap(gnu.trove.TObjectFunction remapping) {
        RasterNode copy = clone();
        copy.vector = (Vector2D) remapping.execute(vector);
        return copy;
    }
    public static RasterNode fromCurve(rus.sketchpad.helpers.ParametricCurve curve, double l){
        return new RasterNode(curve.vector(l), l);
    }
    public static RasterNode fromVector(Vector2D v, double l){
        return new RasterNode(v, l);
    }
    public static RasterNode fromCurveOfType(rus.sketchpad.helpers.ParametricCurve curve, double l, NodeType type){
        final RasterNode node = new RasterNode(curve.vector(l), l);
        node.setType(type);
        return node;
    }

    public static RasterNode breakup(double parameter) {
        return new RasterNode(null, parameter);
    }

    /**
     * Each clone's next still points into the original chain, which is how the loop advances; the
     * new copy is then linked after the previous copy. From the second node on, a null remapped
     * point becomes BREAKUP and extremum types are reset to REGULAR.
     */
    public static RasterNode copyChain(RasterNode origin, gnu.trove.TObjectFunction transform){
        if(origin == null) return null;
        RasterNode backward = null;
        RasterNode head = origin.remap(transform);
        RasterNode current = head;
        while (current.getNext2() != null) {
            backward = current;
            current = current.getNext2().remap(transform);
            if (current.vector == null) {
                current.setType(NodeType.BREAKUP);
            } else {
                switch (current.type) {
                    case MAXIMUM:
                    case MINUMUM:
                        current.setType(NodeType.REGULAR);
                        break;
                    default:
                        break;
                }
            }
            if (backward != null) {
                current.previous = backward;
                backward.next = current;
            } else {
                current.previous = null;
            }
        }
        return head;
    }

    /**
     * Follows next links to the end; null gives null.
     */
    public static RasterNode lastNode(RasterNode origin){
        if(origin == null) return null;
        RasterNode target = origin;
        while(target.next != null){
            target = target.getNext2();
        }
        return target;
    }

    public String toString(){
        if(type == NodeType.BREAKUP)
            return type + "[" + parameter + "]";
        else
        return type + " " + vector;
    }

    /**
     * MAXIMUM and MINUMUM are set by AdaptiveRasterizer.markExtrema.
     */
    public enum NodeType {
        REGULAR,
        BREAKUP,
        MAXIMUM,
        MINUMUM
    }
}
