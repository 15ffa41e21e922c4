/*
 * Drives a line so that it passes through a point and runs along the curve's tangent at the
 * parameter the curve gives for that point. The parents are registered in a fixed order, curve at
 * index 0 and point at index 1. getParentType, substitute and the stored 'curve' and 'point'
 * subnodes all rely on that order. validate recomputes the origin and direction from the current
 * parents. Movement of the point is passed on unchanged, while the curve passes on none.
 */
package rus.sketchpad.model.impl.geom.lines;

import rus.sketchpad.helpers.Utils;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;

public class TangentLineGlue extends AbstractDependentGlue {
    private IParametricCurveObject curve;
    private IPointObject point;

    public TangentLineGlue(IParametricCurveObject curve, IPointObject point) {
        super("line-glue:tangent");
        this.curve = curve;
        this.point = point;
        addParent(curve);
        addParent(point);
    }

    public TangentLineGlue(StorageReadNode sn) throws StorageException {
        super(sn, "line-glue:tangent");

        // Reads the same subnode names that save writes, then registers the parents in the same
        // order as the other constructor, so index 0 is again the curve.
        curve = (IParametricCurveObject) sn.subNode("curve").getObject();
        point = (IPointObject) sn.subNode("point").getObject();
        addParent(curve);
        addParent(point);
    }

    public Class getParentType(int n) {
        if (n == 0) {
            return IParametricCurveObject.class;
        } else if (n == 1) {
            return IPointObject.class;
        } else {
            throw new IllegalArgumentException("Index may be 0 or 1 but got " + n);
        }
    }

    /**
     * Create line tangent to curve passes through the given point.
     */
    public void validate() {
        LineObject line = (LineObject) getControlledObject();
        Vector2D pp = point.getVector();
        // The point's parameter on the curve selects which tangent is used. The line's origin is
        // the point itself, not the curve position at t.
        double t = curve.toParametric(pp);
        Vector2D tangent = curve.tangent(t);
        // A tangent whose squared length is near zero gives no usable direction, so the line is
        // marked invalid and keeps its old origin and direction.
        if (Utils.isZero(tangent.abs2())) {
            line.markInvalid();
        } else {
            line.setOrigin(pp);
            line.setTangent(tangent);
        }
    }

    public boolean isDepends(ICanvasObject object) {
        // Dependency is transitive: besides the two direct parents, anything that either parent
        // depends on also counts.
        return object == curve || object == point || curve.isDepends(object) || point.isDepends(object);
    }

    public boolean isParentsValid() {
        return curve.isValid() && point.isValid();
    }

    public Vector2D transferMovement(ICanvasObject parent, Vector2D mv) {
        // Only dragging the point moves the line; a move arriving from the curve yields the zero
        // vector.
        if (parent == point) {
            return mv;
        } else {
            return Vector2D.ZERO;
        }
    }

    public boolean substitute(ICanvasObject before, ICanvasObject after) {
        if (!replaceParent(before, after)) {
            return false;
        }
        // replaceParent updates the internal parent list, so the typed fields are re-read from it
        // by index to stay in sync with it.
        curve = (IParametricCurveObject) getParentsInternal().get(0);
        point = (IPointObject) getParentsInternal().get(1);
        ((LineObject) getControlledObject()).parentReplaced(before, after);
        return true;
    }

    public void save(StorageWriteNode sn) throws StorageException {
        super.save(sn);

        sn.subNode("curve").put(curve);
        sn.subNode("point").put(point);
    }
}
