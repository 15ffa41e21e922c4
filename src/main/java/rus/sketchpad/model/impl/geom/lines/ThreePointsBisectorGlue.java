/*
 * Drives a line through the second of three points so that it bisects the angle formed with the
 * outer two. validate takes the angles of the two rays from the second point and lifts the first
 * angle so it is not below the second. It then points the line along their mean. The
 * chooseSmallerAngle flag decides whether a span above half a turn is replaced by the smaller one.
 * Parents are kept in the order first, second, third, which substitute and the saved subnodes rely
 * on.
 */
package rus.sketchpad.model.impl.geom.lines;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;

public class ThreePointsBisectorGlue extends AbstractDependentGlue {
    protected IPointObject firstPoint;
    protected IPointObject secondPoint;
    protected IPointObject thirdPoint;
    protected boolean chooseSmallerAngle;

    public ThreePointsBisectorGlue(IPointObject p1, IPointObject p2, IPointObject p3, boolean chooseSmallerAngle) {
        super("line-glue:three-points-bisector");
        this.firstPoint = p1;
        this.secondPoint = p2;
        this.thirdPoint = p3;
        this.chooseSmallerAngle = chooseSmallerAngle;
        addParent(firstPoint);
        addParent(secondPoint);
        addParent(thirdPoint);
    }

    public ThreePointsBisectorGlue(StorageReadNode sn) throws StorageException {
        super(sn, "line-glue:three-points-bisector");

        this.firstPoint = (IPointObject) sn.subNode("first-point").getObject();
        this.secondPoint = (IPointObject) sn.subNode("second-point").getObject();
        this.thirdPoint = (IPointObject) sn.subNode("third-point").getObject();
        // Files without the flag load it as false, which keeps whatever span the lifting step
        // produces, even one above half a turn.
        this.chooseSmallerAngle = sn.subNode("choose-smaller-angle").getBoolean(false);
        addParent(firstPoint);
        addParent(secondPoint);
        addParent(thirdPoint);
    }

    public Class getParentType(int n) {
        if (n < 3) {
            return IPointObject.class;
        } else {
            throw new IllegalArgumentException("Index should be < 3 but got " + n);
        }
    }

    public void validate() {
        LineObject line = (LineObject) getControlledObject();
        Vector2D p1 = firstPoint.getVector();
        Vector2D p2 = secondPoint.getVector();
        Vector2D p3 = thirdPoint.getVector();

        // The line always passes through the second point, the vertex of the angle.
        line.setOrigin(p2);
        Vector2D m1 = p1.diff(p2);
        Vector2D m2 = p3.diff(p2);

        double a1 = m1.phi();
        double a2 = m2.phi();

        // Lifting a1 by a full turn when it is below a2 makes a1 - a2 non-negative. Example: a1 =
        // 0.5 and a2 = 1.5 make a1 about 6.78 and the span about 5.28.
        if (a1 < a2) {
            a1 += Math.PI * 2;
        }

        // With the flag on, a span above π is swapped for its complement. In the example a1 drops
        // back to 0.5, so the mean becomes 1.0 instead of about 4.14.
        if (chooseSmallerAngle && a1 - a2 > Math.PI) {
            a1 -= Math.PI * 2;
        }

        // The mean of the two angles is the bisector direction, and the tangent is the unit vector
        // at that angle.
        double midAngle = (a1 + a2) / 2;
        Vector2D origTangent = new Vector2D(Math.cos(midAngle), Math.sin(midAngle));
        line.setTangent(origTangent);
    }

    public boolean isDepends(ICanvasObject object) {
        return firstPoint == object || secondPoint == object || thirdPoint == object ||
                firstPoint.isDepends(object) || secondPoint.isDepends(object) || thirdPoint.isDepends(object);
    }

    public boolean isParentsValid() {
        return firstPoint.isValid() && secondPoint.isValid() && thirdPoint.isValid();
    }

    public Vector2D transferMovement(ICanvasObject parent, Vector2D mv) {
        // All three parents pass movement on unchanged, so the line follows whichever point is
        // dragged.
        return mv;
    }

    public boolean substitute(ICanvasObject before, ICanvasObject after) {
        if (!replaceParent(before, after)) {
            return false;
        }
        // Re-reads the fields by index from the updated parent list so they match the new parents.
        firstPoint = (IPointObject) getParentsInternal().get(0);
        secondPoint = (IPointObject) getParentsInternal().get(1);
        thirdPoint = (IPointObject) getParentsInternal().get(2);
        ((LineObject) getControlledObject()).parentReplaced(before, after);
        return true;
    }

    public void save(StorageWriteNode sn) throws StorageException {
        super.save(sn);

        sn.subNode("first-point").put(firstPoint);
        sn.subNode("second-point").put(secondPoint);
        sn.subNode("third-point").put(thirdPoint);
        sn.subNode("choose-smaller-angle").put(chooseSmallerAngle);
    }

}
