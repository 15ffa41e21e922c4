/*
 * Places a dependent point where two line objects cross, by solving their parametric equations in
 * closed form. validate writes each line as its point at parameter 0 plus a multiple of its
 * tangent. It then solves for both parameters with a 2×2 determinant and accepts the point only if
 * each parameter is valid on its own line. Parallel or nearly parallel lines, and crossings
 * outside either line's allowed parameters, leave the point marked invalid. Parents are registered
 * as line1 then line2, the order substitute reads back.
 */
package rus.sketchpad.model.impl.geom.points;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import glue.PointObject;

public class LinesIntersectionPointGlue extends AbstractDependentGlue implements IMovableGlue {
    private ILineObject line1;
    private ILineObject line2;

    public LinesIntersectionPointGlue(ILineObject line1, ILineObject line2) {
        super("point-glue:lines-intersection");
        addParent(line1);
        addParent(line2);
        this.line1 = line1;
        this.line2 = line2;
    }

    public LinesIntersectionPointGlue(StorageReadNode loadNode) throws StorageException {
        super(loadNode, "point-glue:lines-intersection");
        this.line1 = (ILineObject) loadNode.subNode("first-line").getObject();
        this.line2 = (ILineObject) loadNode.subNode("second-line").getObject();
        addParent(line1);
        addParent(line2);
    }

    public Class getParentType(int parentIndex) {
        if (parentIndex <= 1) {
            return ILineObject.class;
        }
        throw new IllegalArgumentException("Index can be 0/1(ILineObject) but got " + parentIndex);
    }

    public void validate() {
        PointObject pt = (PointObject) getControlledObject();
        Vector2D p = line1.toCoordinate(0);
        Vector2D q = line2.toCoordinate(0);
        Vector2D w = line1.tangent();
        Vector2D z = line2.tangent();
        // detSq is the 2×2 determinant of the two tangents; it is zero when they are parallel.
        double detSq = detSq(w, z);
        // Below 1e-10 the lines count as parallel, so there is no single crossing.
        if (Math.abs(detSq) < 1e-10) {
            pt.markInvalid();
        } else {
            // Solve linear system p + t1*w = q + t2*z for the parameters:
            double t1 = (p.x * z.y - q.x * z.y - p.y * z.x + q.y * z.x) / detSq;
            double t2 = (-p.y * w.x + q.y * w.x + p.x * w.y - q.x * w.y) / detSq;

            // Each parameter is checked against its own line, so a crossing outside either line's
            // allowed parameters yields no point.
            if (line1.isParameterValid(t1) && line2.isParameterValid(t2)) {
                // line1 at t1 is used; by construction it equals line2 at t2.
                pt.setVector(line1.toCoordinate(t1));
            } else {
                pt.markInvalid();
            }
        }
    }

    private static double detSq(Vector2D v1, Vector2D v2) {
        return v1.y * v2.x - v1.x * v2.y;
    }

    @Override
    public boolean isParentsValid() {
        return line1.isValid() && line2.isValid();
    }

    public boolean isDepends(ICanvasObject object) {
        return object == line1 || object == line2 || line1.isDepends(object) || line2.isDepends(object);
    }

    public Vector2D transferMovement(ICanvasObject parent, Vector2D delta) {
        // A parent's offset is passed to the point unchanged.
        return delta;
    }

    public Vector2D move(Vector2D delta) {
        // A drag offset is returned as given.
        return delta;
    }

    public boolean substitute(ICanvasObject oldParent, ICanvasObject newParent) {
        if (!replaceParent(oldParent, newParent)) {
            return false;
        }

        try {
            // The fields are re-read by index; a replacement that is not a line is rethrown as
            // SubstituteException.
            this.line1 = (ILineObject) getParentsInternal().get(0);
            this.line2 = (ILineObject) getParentsInternal().get(1);

            ((PointObject) getControlledObject()).parentReplaced(oldParent, newParent);
            return true;
        } catch (ClassCastException e) {
            throw new SubstituteException((ICanvasObject) this, oldParent, newParent, e);
        }
    }

    @Override
    public void save(StorageWriteNode storeNode) throws StorageException {
        super.save(storeNode);
        storeNode.subNode("first-line").put(line1);
        storeNode.subNode("second-line").put(line2);
    }
}
