/*
 * Pins a point to the weighted average of a fixed set of parent points. Both constructors check
 * that the counts match, register every point as a parent in array order, and then divide the
 * weights by their sum so that they add up to one. validate sums position times weight into the
 * owning point. analytics builds the same sum as a function in which any set argument replaces the
 * live position of that point. Index i in the points array is always parent slot i, and setParent
 * and substitute keep the two in step.
 */
package glue;

import java.util.Arrays;
import java.util.List;

import app.geometry.curve.FunctionCall;
import app.canvas.factory.MovableCanvasObject;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Provides a glue to lock point to a place being a center 
 * of mass of some other points.
 *
 */
public class CenterOfInertiaGlue extends MovableCanvasObject {
	/**
	 * Entry i is parent slot i and is paired with weights[i].
	 */
	private IPointObject[] points;
	/**
	 * Normalised to sum to one; for example, raw weights 1 and 3 become 0.25 and 0.75.
	 */
	private double[] weights;

	public CenterOfInertiaGlue(IPointObject[] points, double[] weights) {
		super("point-glue:center-of-inertia");
		assert points.length == weights.length;
		this.points = points;
		this.weights = weights;
		checkCounts();
		registerPoints();
		normalizeWeights();
	}

	/**
	 * The stored lists are copied into arrays. checkCounts then rejects a lists mismatch or an
	 * empty list before any parent is registered.
	 */
	public CenterOfInertiaGlue(StorageReadNode n) throws StorageException {
		super(n, "point-glue:center-of-inertia");
		List pl = (List) n.getChild("points").getObject();
		List wl = (List) n.getChild("weights").getObject();
		Object[] elPoints = pl.toArray();
		Object[] elWeight = wl.toArray();
		points = new IPointObject[elPoints.length];
		weights = new double[elWeight.length];
		for (int i = 0; i < elPoints.length; i++)
			points[i] = (IPointObject) elPoints[i];
		for (int i = 0; i < elWeight.length; i++)
			weights[i] = ((Double) elWeight[i]).doubleValue();
		checkCounts();
		registerPoints();
		normalizeWeights();
	}

	public Class getParentType(int anArgNo) {
		if (anArgNo < points.length)
			return IPointObject.class;
		else
			throw new IllegalArgumentException("Index should be <" +
					points.length + " but got " + anArgNo);
	}

	/**
	 * With points (0,0) and (4,0) and weights 0.25 and 0.75, the result is 0.25·(0,0) + 0.75·(4,0)
	 * = (3,0).
	 */
	public void validate(InvalidationFlags flags) {
		PointObject pObj = (PointObject) getOwner();
		Vector2D addend = points[0].getVector().mul(weights[0]);
		for (int i = 1; i < points.length; i++)
			addend = addend.add(points[i].getVector().mul(weights[i]));
		pObj.setVector(addend);
	}

	/**
	 * For each index, the function uses the argument if it is set and otherwise the point's
	 * current vector. If any of these is null, the whole result is null.
	 */
	public IAnalytics analytics() {
		return new FunctionCall(points.length) {
			public Vector2D compute() {
        Vector2D res = isArgumentSet(0) ? (Vector2D) get(0) : points[0].getVector();
        if (res == null)
          return null;
				res = res.mul(weights[0]);
				for (int i = 1; i < points.length; i++) {
          Vector2D p = isArgumentSet(i) ? (Vector2D) get(i) : points[i].getVector();
          if (p == null)
            return null;
					res = res.add(p.mul(weights[i]));
        }
				return res;
			}
		};
	}

	public boolean doesStrictlyDependsOn(ICanvasObject object) {
		for (int i = 0; i < points.length; i++)
			if (points[i] == object || points[i].doesStrictlyDependOn(object))
				return true;
		return false;
	}

	public void visitParents(IHierarchyVisitor visitor) {
		for (IPointObject point : points) visitor.visit(point);
	}

	public boolean isParentsValid() {
		for (IPointObject point : points) if (!point.isValid()) return false;
		return true;
	}

	public Vector2D transferMovement(int parentArgNo, Vector2D movement) {
		return movement;
	}

	public boolean substitute(ICanvasObject anOldChild, ICanvasObject a_newChild) throws SubstituteException {
		// The index is looked up before substituteParent runs, because after the replacement the
		// old child is no longer in the parent list.
		int ind = getParents().indexOf(anOldChild);
		if (!substituteParent(anOldChild, a_newChild)) return false;
		points[ind] = (IPointObject) a_newChild;
		((PointObject) getOwner()).parentReplaced(anOldChild, a_newChild);
		return true;
	}

	public void setParent(int anArgNo, ICanvasObject arg) throws SubstituteException {
		ICanvasObject prevParent = getParents().get(anArgNo);
		super.replaceParent(anArgNo, arg);
		points[anArgNo] = (IPointObject) arg;
		((PointObject) getOwner()).parentReplaced(prevParent, arg);
	}

	/**
	 * The weights saved are the normalised ones; normalising them again on load divides by a sum
	 * of about one, so they stay the same up to rounding.
	 */
	public void save(StorageWriteNode storageNode) throws StorageException {
		super.save(storageNode);
		Double[] wrapper = new Double[weights.length];
		for (int i = 0; i < weights.length; i++)
			wrapper[i] = new Double(weights[i]);
		storageNode.createChild("points").put(Arrays.asList(points));
		storageNode.createChild("weights").put(Arrays.asList(wrapper));
	}

	private void checkCounts() {
		if (points.length != weights.length)
			throw new IllegalStateException("Number of points does not" +
					" match number of weights.");
		if (0 == points.length) throw new IllegalStateException("No points specified!");
	}

	/**
	 * The check is on the sum, not on each weight, so negative weights are accepted. Weights 1 and
	 * -1 sum to 0, which is below 1e-10, and this throws.
	 */
	private void normalizeWeights() {
		double total = 0;
		for (double weight : weights) total += weight;
		if (Math.abs(total) < 1e-10)
			throw new IllegalStateException(ResourceHelper.getString("center-of-inertia-zero-weight-system"));
		for (int i = 0; i < weights.length; i++) weights[i] /= total;
	}

	/**
	 * Adds the parents in array order, which is what makes parent slot i equal points[i].
	 */
	private void registerPoints() {
		for (IPointObject point : points) addParent(point);
	}
}
