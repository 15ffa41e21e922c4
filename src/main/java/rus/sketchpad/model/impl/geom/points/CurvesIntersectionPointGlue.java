/*
 * Finds where two parametric curves meet. It starts from the point's current position and projects
 * it alternately onto curve2 and curve1 until it stops moving. Each projection maps a position to
 * a curve parameter and back to a coordinate. The result is accepted only if the last step moved
 * at most EPSILON within MAX_STEP projections and both curves accept their parameters there;
 * otherwise the point is marked invalid. curve1Parameter holds the last accepted parameter on
 * curve1 and is saved, giving a starting place when the point has no position yet.
 */
package rus.sketchpad.model.impl.geom.points;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import glue.PointObject;

/**
 * Intersection point of two parametric curves, found by alternately
 * projecting a point onto each of the curves.
 */
public class CurvesIntersectionPointGlue extends AbstractDependentGlue implements IMovableGlue {
    private IParametricCurveObject curve1;
    private IParametricCurveObject curve2;

    // Hint for intersection detecting algorithm
    private double curve1Parameter = Double.NaN;

    /**
     * Largest gap between two successive projections that still counts as converged.
     */
    final public static double EPSILON = 1e-4D;
    /**
     * Upper limit on the number of projections in one solve.
     */
    final public static int MAX_STEP = 50;

    public CurvesIntersectionPointGlue(IParametricCurveObject curve1, IParametricCurveObject curve2) {
        super("point-glue:curves-intersection");
        addParent(curve1);
        addParent(curve2);
        this.curve1 = curve1;
        this.curve2 = curve2;
    }

    public CurvesIntersectionPointGlue(StorageReadNode loadNode) throws StorageException {
        super(loadNode, "point-glue:curves-intersection");
        curve1 = (IParametricCurveObject) loadNode.subNode("curve1").getObject();
        curve2 = (IParametricCurveObject) loadNode.subNode("curve2").getObject();
        // 0.0 is passed as the argument to getDouble, rather than the NaN used by the other
        // constructor.
        curve1Parameter = loadNode.subNode("curve1-param").getDouble(0.0);
        addParent(curve1);
        addParent(curve2);
    }

    public IParametricCurveObject getCurve1() {
        return curve1;
    }

    public IParametricCurveObject getCurve2() {
        return curve2;
    }

    public void setCurve1(IParametricCurveObject curve1) {
        substitute(this.curve1, curve1);
    }

    public void setCurve2(IParametricCurveObject curve2) {
        substitute(this.curve2, curve2);
    }

    public Class getParentType(int parentIndex) {
        // Returns the curve type for any index, without a range check.
        return IParametricCurveObject.class;
    }

    public void validate() {
        PointObject pt = (PointObject) getControlledObject();

        solveSimpleIterations(pt);
    }

    /**
     * Alternately projects the point onto each curve until it stops moving,
     * then checks that the result lies on both curves.
     *
     * @param pt control point
     */
    private boolean solveSimpleIterations(PointObject pt) {
        int step = 0;
        // The previous position is the starting guess, so the search begins near where the point
        // already was.
        Vector2D point = pt.getVector();
        if (point == null) {
            point = curve1.toCoordinate(curve1Parameter);
        }
        // Falls back to parameter 0 on curve1 when the hint gives no coordinate.
        if (point == null) {
            point = curve1.toCoordinate(0);
        }

        curve1Parameter = curve2.toParametric(point);

        IParametricCurveObject currentCurve = curve1;
        Vector2D newPoint = null;
        do {
            newPoint = point;
            // currentCurve starts as curve1 and is flipped before each projection, so the first
            // projection is onto curve2.
            if (currentCurve == curve1) {
                currentCurve = curve2;
            } else {
                currentCurve = curve1;
            }
            point = proectToCurve(currentCurve, newPoint);
            ++step;
        } while ((step < 2 || point.distance(newPoint) > EPSILON) && step < MAX_STEP);

        double nt1 = curve1.toParametric(point);
        double nt2 = curve2.toParametric(point);

        // Re-testing the distance tells a converged run from one cut off at MAX_STEP. Both
        // parameters must also be valid, so a meeting point outside either curve's allowed range
        // is rejected.
        if (point.distance(newPoint) <= EPSILON && curve1.isParameterValid(nt1) && curve2.isParameterValid(nt2)) {
            // On success the curve1 parameter is kept as the hint and saved with the object.
            pt.setVector(point);
            curve1Parameter = nt1;
            return true;
        } else {
            pt.markInvalid();
            return false;
        }
    }

    /**
     * Projects given point onto the curve.
     */
    public static Vector2D proectToCurve(IParametricCurveObject curve, Vector2D point) {
        // The result is as close to the true nearest point as the curve's toParametric makes it.
        return curve.toCoordinate(curve.toParametric(point));
    }

    public boolean isParentsValid() {
        return curve1.isValid() && curve2.isValid();
    }

    public boolean isDepends(ICanvasObject object) {
        return object == curve1 || object == curve2 || curve1.isDepends(object) || curve2.isDepends(object);
    }

    public Vector2D transferMovement(ICanvasObject parent, Vector2D delta) {
        return delta;
    }

    public Vector2D move(Vector2D delta) {
        // A drag offset is returned as given.
        return delta;
    }

    public boolean substitute(ICanvasObject oldParent, ICanvasObject newParent) {
        // When replaceParent rejects the swap, the fields are left as they were.
        if (!replaceParent(oldParent, newParent)) {
            return false;
        }

        try {
            // The fields are re-read by index; a replacement of the wrong type is rethrown as
            // SubstituteException.
            this.curve1 = (IParametricCurveObject) getParentsInternal().get(0);
            this.curve2 = (IParametricCurveObject) getParentsInternal().get(1);

            ((PointObject) getControlledObject()).parentReplaced(oldParent, newParent);
            return true;
        } catch (ClassCastException e) {
            throw new SubstituteException((ICanvasObject) this, oldParent, newParent, e);
        }
    }


    @Override
    public void save(StorageWriteNode storeNode) throws StorageException {
        super.save(storeNode);
        storeNode.subNode("curve1").put(curve1);
        storeNode.subNode("curve1-param").put(curve1Parameter);
        storeNode.subNode("curve2").put(curve2);
    }
}
