/*
 * Keeps curve nodes in an intrusive doubly linked chain, where each node stores its own next and
 * prev links. insertAfter and insertBefore splice a node beside this one, delete joins a node's
 * neighbours to each other, and the accessors expose the links for walking the chain in either
 * direction.
 */
package rus.sketchpad.helpers.rasterizing;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractCurveNode implements ICurveNode {
    private static final Log log = LogFactory.getLog(AbstractCurveNode.class);
    private AbstractCurveNode list, next, prev;

    @Override
    public ICurveNode next() {
        return next;
    }

    @Override
    public ICurveNode prev() {
        return prev;
    }

    /**
     * Only the neighbours are rewired. This node keeps its own next and prev, so it still points
     * into the chain until something relinks it.
     */
    public void delete() {
        if (prev != null) {
            if (next != null) {
                next.prev = prev;
                prev.next = next;
            } else {
                prev.next = null;
            }
        } else {
            if (next != null) {
                next.prev = null;
            }
        }
        list = null;
    }

    /**
     * Only this node, its old next and that are updated. Any links that already held are
     * overwritten without being unlinked.
     */
    public void insertAfter(AbstractCurveNode that) {
        if (next != null) {
            next.prev = that;
            if (that != null) {
                that.next = next;
            }
        }
        next = that;
        if (that != null) {
            that.prev = this;
        }
    }

    public void insertBefore(AbstractCurveNode that) {
        if (prev != null) {
            prev.next = that;
            if (that != null) {
                that.prev = prev;
            }
        }
        prev = that;
        if (that != null) {
            that.next = this;
        }
    }

    @Override
    public AbstractCurveNode nextNode() {
        return next;
    }

    @Override
    public AbstractCurveNode prevNode() {
        return prev;
    }
}
