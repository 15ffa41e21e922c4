/*
 * Positions a dependent point at one of the intersections of a line object and an arc object, with
 * the sign field choosing which of the two solutions is used. Both parents are registered in the
 * order line then arc, and getParentType and substitute rely on that order. validate recomputes
 * the point from the parents' current geometry. It clears the point's vector when there is no
 * intersection, or when the one found lies outside either parent's extent. The sign, the line and
 * the arc are persisted under the keys sign, line and circle.
 */
package rus.sketchpad.model.impl.geom.points;

import rus.sketchpad.helpers.Utils;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import glue.PointObject;

public class ArcLineIntersectionPointGlue extends AbstractDependentGlue {
    private ILineObject line;
    private IArcObject arc;
    /**
     * Set to 1.0 or -1.0 by the first constructor; only its sign matters, since validate passes
     * sign > 0 to the solver.
     */
    private double sign;

    public ArcLineIntersectionPointGlue(ILineObject line, IArcObject arc, boolean addSolution) {
        super("point-glue:curve-line-intersection");
        sign = addSolution ? 1.0D : -1.0D;
        addParent(line);
        addParent(arc);
        this.line = line;
        this.arc = arc;
    }

    public ArcLineIntersectionPointGlue(StorageReadNode loadNode) throws StorageException {
        super(loadNode, "point-glue:curve-line-intersection");
        // The field's current value, 0.0 at this point, is passed as the argument to getDouble.
        sign = loadNode.subNode("sign").getDouble(sign);
        line = (ILineObject) loadNode.subNode("line").getObject();
        arc = (IArcObject) loadNode.subNode("circle").getObject();
        // Parents are added line first, then arc, as in the other constructor, so that indices 0
        // and 1 match getParentType and substitute.
        addParent(line);
        addParent(arc);
    }

    public Class getParentType(int parentIndex) {
        if (parentIndex == 0) {
            return ILineObject.class;
        }
        if (parentIndex == 1) {
            return IArcObject.class;
        }
        throw new IllegalArgumentException("Index can be 0/1 but got " + parentIndex);
    }

    public void validate() {
        PointObject pt = (PointObject) getControlledObject();

        // The line is treated as p + t*w, with p its coordinate at parameter 0 and w its tangent.
        Vector2D p = line.toCoordinate(0);
        Vector2D w = line.tangent();

        // The equation of line is given by p + tw
        double r = arc.getRadius();
        Vector2D c = arc.getCenter();

        // The boolean picks which of the two solutions the helper returns; a null return means the
        // line misses the circle.
        Vector2D intrsPt = Utils.lineCircleIntersection(c.x, c.y, r, p.x, p.y, w.x, w.y, sign > 0);

        if (intrsPt == null) { // no solution
            pt.setVector(null);
            return;
        }

        // The solver works with the whole line and the whole circle, so the result is kept only if
        // both parent objects also contain it.
        if (line.contains(intrsPt) && arc.contains(intrsPt)) {
            pt.setVector(intrsPt);
        } else {
            pt.setVector(null);
        }
    }

    public boolean isParentsValid() {
        return line.isValid() && arc.isValid();
    }

    public boolean isDepends(ICanvasObject object) {
        return object == line || object == arc || line.isDepends(object) || arc.isDepends(object);
    }

    public Vector2D transferMovement(ICanvasObject parent, Vector2D delta) {
        // A parent's offset is passed to the point unchanged.
        return delta;
    }

    public boolean substitute(ICanvasObject oldParent, ICanvasObject newParent) {
        // When replaceParent rejects the swap, the fields are left as they were.
        if (!replaceParent(oldParent, newParent)) {
            return false;
        }

        try {
            // The fields are re-read from the parent list by index; a replacement of the wrong
            // type raises ClassCastException, which is rethrown as SubstituteException.
            this.line = (ILineObject) getParentsInternal().get(0);
            this.arc = (IArcObject) getParentsInternal().get(1);

            ((PointObject) getControlledObject()).parentReplaced(oldParent, newParent);
            return true;
        } catch (ClassCastException e) {
            throw new SubstituteException((ICanvasObject) this, oldParent, newParent, e);
        }
    }

    @Override
    public void save(StorageWriteNode storeNode) throws StorageException {
        super.save(storeNode);
        storeNode.subNode("sign").put(sign);
        storeNode.subNode("line").put(line);
        // Stored under the key circle, the key the loading constructor reads back.
        storeNode.subNode("circle").put(arc);
    }
}
