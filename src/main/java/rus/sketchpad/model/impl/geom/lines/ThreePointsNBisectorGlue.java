/*
 * Drives a line through the center point so that it splits the angle between the rays to the first
 * and third points in a stored ratio. The ratio is fixed when the glue is built from i / n, or
 * read from storage, and validate applies it to the current positions each time. Parents are kept
 * in the order first, center, third, which substitute and the saved subnodes rely on. The center
 * point is saved under 'second-point'. Movement of every parent is passed on unchanged.
 */
package rus.sketchpad.model.impl.geom.lines;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;

/**
 * Line through the center point that divides the angle formed with the other two points in the given ratio.
 */
public class ThreePointsNBisectorGlue extends AbstractDependentGlue {
    protected IPointObject firstPoint;
    protected IPointObject centerPoint;
    protected IPointObject thirdPoint;
    protected boolean chooseSmallerAngle;
    protected double ratio;

    public ThreePointsNBisectorGlue(IPointObject p1, IPointObject p2, IPointObject p3,
                                    boolean chooseSmallerAngle, int n, int i) {
        super("line-glue:three-points-n-bisector");
        this.firstPoint = p1;
        this.centerPoint = p2;
        this.thirdPoint = p3;
        this.chooseSmallerAngle = chooseSmallerAngle;
        // Example: i = 1 and n = 3 give a ratio of about 0.333, one third of the way from the
        // start ray to the end ray.
        this.ratio = (double) i / n;
        addParent(firstPoint);
        addParent(centerPoint);
        addParent(thirdPoint);
    }

    public ThreePointsNBisectorGlue(StorageReadNode sn) throws StorageException {
        super(sn, "line-glue:three-points-n-bisector");

        this.firstPoint = (IPointObject) sn.subNode("first-point").getObject();
        this.centerPoint = (IPointObject) sn.subNode("second-point").getObject();
        this.thirdPoint = (IPointObject) sn.subNode("third-point").getObject();
        this.chooseSmallerAngle = sn.subNode("choose-smaller-angle").getBoolean(false);
        this.ratio = sn.subNode("ratio").getDouble(-1);
        if (ratio < 0) {
            int n = sn.subNode("N").getInt();
            int i = sn.subNode("I").getInt();
            ratio = (double) i / n;
        }
        addParent(firstPoint);
        addParent(centerPoint);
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
        Vector2D p2 = centerPoint.getVector();
        Vector2D p3 = thirdPoint.getVector();

        line.setOrigin(p2);
        Vector2D m1 = p1.diff(p2);
        Vector2D m2 = p3.diff(p2);

        double a1;
        double a2;
        // Without the flag the sweep always starts at the first ray. With it, the sign of the
        // cross product picks the start ray.
        if (!chooseSmallerAngle) {
            a1 = m1.phi();
            a2 = m2.phi();
        } else {
            // The sign of the cross product m1 × m2 decides which ray the sweep starts from. When
            // it is negative the two rays are swapped, so the ratio is then measured from the
            // third ray rather than the first.
            if (m1.x * m2.y - m1.y * m2.x >= 0)
            {
                a1 = m1.phi();
                a2 = m2.phi();
            }
            else
            {
                a1 = m2.phi();
                a2 = m1.phi();
            }
        }

        // Dropping a1 by a full turn when it exceeds a2 makes a2 - a1 a positive sweep. Example:
        // a1 = 3.0 and a2 = 1.0 give a1 about -3.28 and a span of about 4.28. With a ratio of 0.5
        // the line angle is then about -1.14.
        if (a1 > a2) {
            a1 -= Math.PI * 2;
        }

        // Interpolates linearly from the start angle to the end angle: a ratio of 0 gives the
        // start ray and 1 gives the end ray.
        double midAngle = a1 + (a2 - a1) * ratio;
        Vector2D origTangent = new Vector2D(Math.cos(midAngle), Math.sin(midAngle));
        line.setTangent(origTangent);
    }

    public boolean isDepends(ICanvasObject object) {
        return firstPoint == object || centerPoint == object || thirdPoint == object ||
                firstPoint.isDepends(object) || centerPoint.isDepends(object) || thirdPoint.isDepends(object);
    }

    public boolean isParentsValid() {
        return firstPoint.isValid() && centerPoint.isValid() && thirdPoint.isValid();
    }

    /**
     * All three parents pass movement on unchanged, so the line follows whichever point is
     * dragged.
     */
    public Vector2D transferMovement(ICanvasObject parent, Vector2D mv) {
        return mv;
    }

    public boolean substitute(ICanvasObject before, ICanvasObject after) {
        if (!replaceParent(before, after)) {
            return false;
        }
        // Re-reads the fields by index from the updated parent list so they match the new parents.
        firstPoint = (IPointObject) getParentsInternal().get(0);
        centerPoint = (IPointObject) getParentsInternal().get(1);
        thirdPoint = (IPointObject) getParentsInternal().get(2);
        ((LineObject) getControlledObject()).parentReplaced(before, after);
        return true;
    }

    public void save(StorageWriteNode sn) throws StorageException {
        super.save(sn);

        sn.subNode("first-point").put(firstPoint);
        sn.subNode("second-point").put(centerPoint);
        sn.subNode("third-point").put(thirdPoint);
        sn.subNode("choose-smaller-angle").put(chooseSmallerAngle);
        sn.subNode("ratio").put(ratio);
    }

}
