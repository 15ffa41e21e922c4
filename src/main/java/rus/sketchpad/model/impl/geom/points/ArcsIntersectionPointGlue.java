/*
 * Places a dependent point at one of the intersections of two arc objects. The sign field picks
 * which of the two mirror-image solutions is used. validate finds the angle at circle2's centre
 * between circle1's centre and the intersection, and then measures that angle along circle2. The
 * point is accepted only when that parameter is valid on circle2 and the resulting coordinate lies
 * on circle1. Parents are registered as circle1 then circle2, an order that substitute relies on
 * when it re-reads the fields.
 */
package rus.sketchpad.model.impl.geom.points;

import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import glue.PointObject;

/**
 * Computes intersection coordinate of two circles.
 */
public class ArcsIntersectionPointGlue extends AbstractDependentGlue {

    private IArcObject circle1;
    private IArcObject circle2;
    /**
     * Plus or minus one; it flips the sign of the acos offset in validate, which selects the other
     * intersection.
     */
    private double sign = 1.0D;

    public ArcsIntersectionPointGlue(IArcObject circle1, IArcObject circle2, boolean addSolution) {
        super("point-glue:arcs-intersection");
        sign = addSolution ? 1.0D : -1.0D;
        addParent(circle1);
        addParent(circle2);
        this.circle1 = circle1;
        this.circle2 = circle2;
    }

    public ArcsIntersectionPointGlue(StorageReadNode loadNode) throws StorageException {
        super(loadNode, "point-glue:arcs-intersection");
        sign = loadNode.subNode("sign").getDouble(sign);
        circle1 = (IArcObject) loadNode.subNode("circle1").getObject();
        circle2 = (IArcObject) loadNode.subNode("circle2").getObject();
        addParent(circle1);
        addParent(circle2);
    }

    public Class getParentType(int parentIndex) {
        if (parentIndex <= 1) {
            return IArcObject.class;
        }
        throw new IllegalArgumentException("Index can be <=1 but got " + parentIndex);
    }

    public void validate() {
        PointObject pt = (PointObject) getControlledObject();

        final double r1 = circle1.getRadius();
        final double r2 = circle2.getRadius();

        final Vector2D c1 = circle1.getCenter();
        final double dist = c1.distance(circle2.getCenter());

        // Law of cosines for the triangle formed by centre2, centre1 and the intersection: cos of
        // the angle at centre2 = (r2² − r1² + d²) / (2·r2·d). Example: r1 = r2 = 5 and d = 6 give
        // (0 + 36) / 60 = 0.6.
        double r = ((r2 - r1) * (r2 + r1) + dist * dist) / (2 * r2 * dist);
        // A cosine with magnitude above 1 means the circles are too far apart or nested, so there
        // is no intersection to mark.
        if (Math.abs(r) > 1.0D) {
            pt.markInvalid();
        } else {
            // The angle of c1 taken on circle2, offset by plus or minus acos(r), gives the two
            // candidate intersection angles. In the example above the offset is acos(0.6), about
            // 0.927 radians.
            double angle = circle2.toAngle(c1) + sign * Math.acos(r);
            double t = circle2.toParametric(angle);
            // isParameterValid rejects parameters outside circle2's own allowed range.
            if (!circle2.isParameterValid(t)) {
                pt.markInvalid();
                return;
            }

            Vector2D v = circle2.toCoordinate(t);
            // The point was built on circle2 only, so it must also lie on circle1's extent.
            if (circle1.contains(v)) {
                pt.setVector(v);
            } else {
                pt.markInvalid();
            }
        }
    }

    public boolean isParentsValid() {
        return circle1.isValid() && circle2.isValid();
    }

    public boolean isDepends(ICanvasObject object) {
        return object == circle1 || object == circle2 || circle1.isDepends(object) || circle2.isDepends(object);
    }

    /**
     * A parent's offset is passed to the point unchanged.
     */
    public Vector2D transferMovement(ICanvasObject parent, Vector2D delta) {
        return delta;
    }

    public boolean substitute(ICanvasObject oldParent, ICanvasObject newParent) {
        // When replaceParent rejects the swap, the fields are left as they were.
        if (!replaceParent(oldParent, newParent)) {
            return false;
        }

        try {
            // The fields are re-read by index; a replacement that is not an arc raises
            // ClassCastException, which is rethrown as SubstituteException.
            this.circle1 = (IArcObject) getParentsInternal().get(0);
            this.circle2 = (IArcObject) getParentsInternal().get(1);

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
        storeNode.subNode("circle1").put(circle1);
        storeNode.subNode("circle2").put(circle2);
    }
}
