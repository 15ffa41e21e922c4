/*
 * Abstract base for a canvas object defined by three point objects, which are kept both as its
 * parents and in three fields. The constructors add the points as parents in first, second, third
 * order, so parent-list entries 0, 1 and 2 line up with the fields. While attached, the owning
 * ArcBase's dependency tracker is registered as a SMART dependency on each point's tracker, and
 * detach removes those registrations. After a parent swap, substitute and setParent reload the
 * fields from the parent list and move the owner's SMART registration from the old parent to the
 * new one.
 */
package circle;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import app.canvas.factory.MovableCanvasObject;

public abstract class ThreePointObject<T extends ICanvasObject> extends MovableCanvasObject<T> {
	/**
	 * Copies of parent-list entries 0 to 2; every parent change must be followed by reloading them
	 * from getParentList().
	 */
	protected IPointObject firstPoint;
	protected IPointObject secondPoint;
	protected IPointObject thirdPoint;

	protected ThreePointObject(IPointObject firstPoint, IPointObject secondPoint, IPointObject thirdPoint, final String uid) {
	    super(uid);
	    this.firstPoint = firstPoint;
	    this.secondPoint = secondPoint;
	    this.thirdPoint = thirdPoint;
	    addParent(this.firstPoint);
	    addParent(this.secondPoint);
	    addParent(this.thirdPoint);
	}

	/**
	 * Child names match those written by save; a stored object that is not an IPointObject fails
	 * at the cast.
	 */
	protected ThreePointObject(StorageReadNode node, final String uid) throws StorageException {
		super(node, uid);
		firstPoint = (IPointObject) node.getChild("first-point").getObject();
		secondPoint = (IPointObject) node.getChild("second-point").getObject();
		thirdPoint = (IPointObject) node.getChild("third-point").getObject();
		addParent(firstPoint);
		addParent(secondPoint);
		addParent(thirdPoint);
	}

	/**
	 * Attaches the receiver to its owner and registers the owner as a SMART
	 * dependant of all three points.
	 * @param owner an owner of receiver.
	 */
	public void attach(ArcBase owner) {
	    super.attach(owner);
	    // for smart dependency capturing we have to register the circle
	    // dependency as SMART one
	    DependencyTracker circleDependency = owner.getDependencyTracker();
	    DependencyTracker firstPointDependency = firstPoint.getDependencyTracker();
	    DependencyTracker secondPointDependency = secondPoint.getDependencyTracker();
	    DependencyTracker thirdPointDependency = thirdPoint.getDependencyTracker();
	    // Each point records the owner's tracker as SMART, and detach must remove exactly these
	    // three entries.
	    firstPointDependency.addDependency(DependencyType.SMART, circleDependency);
	    secondPointDependency.addDependency(DependencyType.SMART, circleDependency);
	    thirdPointDependency.addDependency(DependencyType.SMART, circleDependency);
	}

	@Override
	public void detach() {
	    // The owner is looked up before super.detach runs and must be an ArcBase, or the cast
	    // throws.
	    DependencyTracker owner = ((ArcBase) getOwner()).getDependencyTracker();
	    DependencyTracker firstPointDependency = firstPoint.getDependencyTracker();
	    DependencyTracker secondPointDependency = secondPoint.getDependencyTracker();
	    DependencyTracker thirdPointDependency = thirdPoint.getDependencyTracker();
	    firstPointDependency.removeDependency(DependencyType.SMART, owner);
	    secondPointDependency.removeDependency(DependencyType.SMART, owner);
	    thirdPointDependency.removeDependency(DependencyType.SMART, owner);
	    super.detach();
	}

	public Class getParentType(int index) {
	    // Any index below 3 returns IPointObject, negative ones included; 3 or more throws.
	    if (index < 3)
	        return IPointObject.class;
	    throw new IllegalArgumentException("Index should be < 3 but got "
	            + index);
	}

	public boolean doesStrictlyDependsOn(ICanvasObject potentialParent) {
	    // True when the candidate is one of the three points itself, or any object that one of
	    // them strictly depends on, via recursion.
	    return firstPoint == potentialParent
	            || secondPoint == potentialParent
	            || thirdPoint == potentialParent
	            || firstPoint.doesStrictlyDependOn(potentialParent)
	            || secondPoint.doesStrictlyDependOn(potentialParent)
	            || thirdPoint.doesStrictlyDependOn(potentialParent);
	}

	public void visitParents(IHierarchyVisitor visitor) {
	    visitor.visit(firstPoint);
	    visitor.visit(secondPoint);
	    visitor.visit(thirdPoint);
	}

	public boolean isParentsValid() {
	    return firstPoint.isValid() && secondPoint.isValid()
	            && thirdPoint.isValid();
	}

	public Vector2D transferMovement(final int parentIndex, final Vector2D deltaCoords) {
	    // we won't transfer any movement to defining points
	    return deltaCoords;
	}

	public boolean substitute(ICanvasObject from, ICanvasObject to) throws SubstituteException {
	    // When nothing was replaced, the owner and the trackers are left untouched.
	    if (!substituteParent(from, to))
	        return false;
	    // reinit all points from parents list
	    firstPoint = (IPointObject) getParentList().get(0);
	    secondPoint = (IPointObject) getParentList().get(1);
	    thirdPoint = (IPointObject) getParentList().get(2);
	    // follow order!!! at first, inform owner, then adjust dependencies
	    ((ArcBase) getOwner()).parentReplaced(from, to);
	    // do not depend on "from" anymore
	    DependencyTracker owner = ((ArcBase) getOwner()).getDependencyTracker();
	    DependencyTracker newFromDependency = to.getDependencyTracker();
	    DependencyTracker oldFromDependency = from.getDependencyTracker();
	    // The owner's SMART registration moves from the replaced parent to its replacement.
	    oldFromDependency.removeDependency(DependencyType.SMART, owner);
	    newFromDependency.addDependency(DependencyType.SMART, owner);
	    return true;
	}

	@Override
	public void setParent(final int index, final ICanvasObject parent) throws SubstituteException {
	    // The old parent is read before the replacement so that its tracker can still be
	    // unregistered below.
	    ICanvasObject from = getParentList().get(index);
	    super.replaceParent(index, parent);
	    // reinit all points from parents list
	    firstPoint = (IPointObject) getParentList().get(0);
	    secondPoint = (IPointObject) getParentList().get(1);
	    thirdPoint = (IPointObject) getParentList().get(2);
	    // Unlike substitute, this moves the tracker registration first and informs the owner last.
	    DependencyTracker owner = ((ArcBase) getOwner()).getDependencyTracker();
	    DependencyTracker newFromDependency = parent.getDependencyTracker();
	    DependencyTracker oldFromDependency = from.getDependencyTracker();
	    oldFromDependency.removeDependency(DependencyType.SMART, owner);
	    newFromDependency.addDependency(DependencyType.SMART, owner);
	    // owner must be informed about the replaced parent
	    ((ArcBase) getOwner()).parentReplaced(from, parent);
	}

	@Override
	public void save(StorageWriteNode node) throws StorageException {
		super.save(node);
		// Written under the same names the storage constructor reads back.
		node.createChild("first-point").put(firstPoint);
		node.createChild("second-point").put(secondPoint);
		node.createChild("third-point").put(thirdPoint);
	}
}
