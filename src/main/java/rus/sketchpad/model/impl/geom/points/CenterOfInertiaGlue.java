/*
 * Places a dependent point at the weighted average of a set of parent points. Both constructors
 * check that points and weights are non-empty and equal in length. They then register every point
 * as a parent in array order and divide the weights by their sum so that the weights add to one. A
 * sum within 1e-10 of zero throws. validate adds each point's vector scaled by its normalised
 * weight. The normalised weights are what save writes, so reloading normalises values whose sum is
 * already one.
 */
package rus.sketchpad.model.impl.geom.points;

import java.util.Arrays;
import java.util.List;

import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import glue.PointObject;

/**
 * Implements center of inertia.
 * Construction fails if sum of weights is zero.
 */
public class CenterOfInertiaGlue extends AbstractDependentGlue {

    /**
     * Entry i is parent i, because markPointsAsParents adds the points in array order.
     */
    private IPointObject[] points;
    /**
     * Same length as points; after construction it holds the normalised weights, which sum to 1.
     */
    private double[] weights;

    public CenterOfInertiaGlue(IPointObject[] points, double[] weights) {
        super("point-glue:center-of-inertia");
        this.points = points;
        // The array reference is kept and later normalised in place, so the caller's array is
        // divided by the sum as well.
        this.weights = weights;
        doSanityChecks();
        markPointsAsParents();
        recalculateWeights();
    }

    public CenterOfInertiaGlue(StorageReadNode loadNode) throws StorageException {
        super(loadNode, "point-glue:center-of-inertia");

        // Workaround, because we cannot cast List<Double> to Double[]...
        List ps = (List) loadNode.subNode("points").getObject();
        List ws = (List) loadNode.subNode("weights").getObject();

        Object[] paObj = ps.toArray();
        Object[] waObj = ws.toArray();

        // Cast Object[] arrays to corresponding arrays:
        points = new IPointObject[paObj.length];
        weights = new double[waObj.length];

        for (int i = 0; i < paObj.length; i++)
            points[i] = (IPointObject) paObj[i];

        for (int i = 0; i < waObj.length; i++)
            weights[i] = (Double) waObj[i];

        // Checks run before parents are added and weights normalised, so a bad length is reported
        // as IllegalStateException.
        doSanityChecks();
        markPointsAsParents();
        recalculateWeights();
    }

    public Class getParentType(int parentIndex) {
        if (parentIndex < points.length) {
            return IPointObject.class;
        }
        throw new IllegalArgumentException("Index should be <" + points.length + " but got " + parentIndex);
    }

    public void validate() {
        PointObject pt = (PointObject) getControlledObject();
        // Starting from the first term relies on the non-empty check. Example: points (0,0) and
        // (4,2) with weights 1 and 3 normalise to 0.25 and 0.75, which gives (3, 1.5).
        Vector2D v = points[0].getVector().mul(weights[0]);

        for (int i = 1; i < points.length; i++) {
            v = v.add(points[i].getVector().mul(weights[i]));
        }

        pt.setVector(v);
    }

    /**
     * Checks only identity with each parent point; it does not ask the points whether they depend
     * on the object.
     */
    public boolean isDepends(ICanvasObject object) {
        for (IPointObject point : points) {
            if (point == object)
                return true;
        }
        return false;
    }

    public boolean isParentsValid() {
        for (IPointObject point : points) {
            if (!point.isValid()) {
                return false;
            }
        }
        return true;
    }

    public Vector2D transferMovement(ICanvasObject parent, Vector2D delta) {
        return delta;
    }

    public boolean substitute(ICanvasObject oldParent, ICanvasObject newParent) {
        // The index is looked up before replaceParent changes the parent list, and it is used only
        // if the replacement succeeds.
        int index = getParentsInternal().indexOf(oldParent);
        if (!replaceParent(oldParent, newParent)) {
            return false;
        }

        points[index] = (IPointObject) newParent;
        hierarchyChanged(getControlledObject(), oldParent, newParent);
        return true;
    }

    @Override
    public void save(StorageWriteNode storeNode) throws StorageException {
        super.save(storeNode);

        // The weights are boxed into a Double array so that Arrays.asList yields a list of Double,
        // which the loading constructor reads back.
        Double[] dWeights = new Double[weights.length];
        for (int i = 0; i < weights.length; i++)
            dWeights[i] = weights[i];

        storeNode.subNode("points").put(Arrays.asList(points));
        storeNode.subNode("weights").put(Arrays.asList(dWeights));
    }

    private void doSanityChecks() {
        if (points.length != weights.length) {
            throw new IllegalStateException("Number of points does not match number of weights.");
        }
        if (0 == points.length) {
            throw new IllegalStateException("No points specified!");
        }
    }

    private void recalculateWeights() {
        double sum = 0.0D;
        for (double weight : weights)
            sum += weight;
        // The 1e-10 tolerance also catches sums such as 1 + (−1) that rounding leaves slightly off
        // zero, so the loop below never divides by zero.
        if (Math.abs(sum) < 1e-10) {
            throw new IllegalStateException(
                    SketchpadResources.getString("center-of-inertia-zero-weight-system"));
        }
        // Example: weights 2 and 6 sum to 8 and become 0.25 and 0.75.
        for (int i = 0; i < weights.length; i++)
            weights[i] /= sum;
    }

    private void markPointsAsParents() {
        // Register all points as parents:
        for (IPointObject point : points)
            addParent(point);
    }
}
