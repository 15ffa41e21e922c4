/*
 * Glues a LineObject to one parent point and a constant direction vector, so the line runs through
 * the point's current position along the stored tangent. The point is the only parent. attach and
 * detach add and remove a SMART link from the point's tracker to the owner's tracker. validate
 * pushes the origin and tangent into the owner, and analytics builds the same line as a curve.
 * substitute and setParent swap the point and move that link with it.
 */
package rus.sketchpad.model.impl.geom.lines;

import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.LineCurve;
import app.geometry.curve.TangentCurve;

/**
 * Обеспечивает построение прямой, проходящей через заданную точку, с заданным
 * направляющим вектором
 */
public class FixedTangentLineGlue extends MovableCanvasObject<LineObject> {
	/**
	 * направляющий вектор прямой
	 */
	private Vector2D tangent;
	/**
	 * точка, через которую проходит прямая
	 */
	private IPointObject point;

	/**
	 * @param tangent -
	 *            направляющий вектор прямой
	 * @param point -
	 *            точка, через которую проходит прямая
	 */
	public FixedTangentLineGlue(Vector2D tangent, IPointObject point) {
		super("line-glue:fixed-tangent");
		this.tangent = tangent;
		this.point = point;
		// The point is parent index 0; getParentType, transferMovement and the re-reads in
		// substitute and setParent all treat it as the only parent.
		addParent(point);
	}

	public FixedTangentLineGlue(StorageReadNode node) throws StorageException {
		super(node, "line-glue:fixed-tangent");
		// The tangent is read back as a stored object rather than recomputed, so a loaded line
		// keeps the direction that was saved.
		tangent = (Vector2D) node.getChild("tangent").getObject();
		point = (IPointObject) node.getChild("point").getObject();
		addParent(point);
	}

	@Override
	public void attach(LineObject owner) {
		super.attach(owner);
		DependencyTracker ownerTracker = owner.getDependencyTracker();
		// The SMART link goes from the point's tracker to the owner's tracker; detach and the
		// parent-swap methods remove it from the same tracker, so adds and removes must stay
		// paired.
		point.getDependencyTracker().addDependent(DependencyType.SMART, ownerTracker);
	}

	@Override
	public void detach() {
		DependencyTracker ownerTracker = getOwner()
				.getDependencyTracker();
		// The owner's tracker is fetched before super.detach() runs, so the link added in attach
		// is removed while getOwner() still returns the line.
		point.getDependencyTracker().removeDependent(DependencyType.SMART, ownerTracker);
		super.detach();
	}

	public Class getParentType(int index) {
		if (index == 0)
			return IPointObject.class;
		throw new IllegalArgumentException("Index may be 0 but got " + index);
	}

	public void validate(InvalidationFlags flags) {
		LineObject owner = getOwner();
		Vector2D vector = point.getVector();
		// When the tangent's abs2 is near zero there is no usable direction, so the owner is
		// marked invalid and this call sets neither origin nor tangent.
		if (GeometryHelper.isNearZero(tangent.abs2()))
			owner.markInvalid();
		else {
			owner.setOrigin(vector);
			owner.setTangent(tangent);
		}
	}

	public IAnalytics analytics() {
		return new FunctionCall(1) {
			public TangentCurve compute() {
				Vector2D origin;
				// Slot 0 lets a caller evaluate the line for a trial position without moving the
				// point; when unset, the live point is used. The tangent is never an argument.
				if (isArgumentSet(0))
					origin = (Vector2D) get(0);
				else
					origin = point.getVector();
				return new LineCurve((ILineObject) getOwner(), origin, tangent);
			}
		};
	}

	public boolean doesStrictlyDependsOn(ICanvasObject target) {
		// An identity check comes first, then recursion through the point's own ancestry, so
		// anything the point depends on also counts.
		return target == point || point.doesStrictlyDependOn(target);
	}

	public void visitParents(IHierarchyVisitor visitor) {
		visitor.visit(point);
	}

	public boolean isParentsValid() {
		return point.isValid();
	}

	public Vector2D transferMovement(int index, Vector2D movement) {
		if (index == 0)
			return movement;
		throw new IllegalArgumentException("Only index 0 is valid");
	}

	public boolean substitute(ICanvasObject oldParent, ICanvasObject newParent)
			throws SubstituteException {
		// When substituteParent reports false, the method returns at once, touching neither the
		// owner nor any tracker.
		if (!substituteParent(oldParent, newParent))
			return false;
		// The field is re-read from the parent list rather than taken from newParent, keeping it
		// in step with index 0.
		point = (IPointObject) getParents().get(0);
		getOwner().parentReplaced(oldParent, newParent);
		// Swapping an object for itself leaves the SMART link alone; otherwise the link moves from
		// the old tracker to the new one.
		if (oldParent != newParent) {
			DependencyTracker ownerTracker = getOwner()
					.getDependencyTracker();
			DependencyTracker oldTracker = oldParent.getDependencyTracker();
			DependencyTracker newTracker = newParent.getDependencyTracker();
			oldTracker.removeDependent(DependencyType.SMART, ownerTracker);
			newTracker.addDependent(DependencyType.SMART, ownerTracker);
		}
		return true;
	}

	public void setParent(int index, ICanvasObject newParent)
			throws SubstituteException {
		// The old parent is captured before replaceParent, since afterwards that index holds
		// newParent.
		ICanvasObject oldParent = getParents().get(index);
		super.replaceParent(index, newParent);
		point = (IPointObject) getParents().get(0);
		if (oldParent != newParent) {
			DependencyTracker ownerTracker = getOwner()
					.getDependencyTracker();
			DependencyTracker oldTracker = oldParent.getDependencyTracker();
			DependencyTracker newTracker = newParent.getDependencyTracker();
			oldTracker.removeDependent(DependencyType.SMART, ownerTracker);
			newTracker.addDependent(DependencyType.SMART, ownerTracker);
		}
		getOwner().parentReplaced(oldParent, newParent);
	}

	public void save(StorageWriteNode node) throws StorageException {
		super.save(node);
		// The child names must match those read by the storage constructor.
		node.createChild("tangent").put(tangent);
		node.createChild("point").put(point);
	}

}
