/*
 * Places a point at one of the crossings between an arc and a locus curve. The locus is walked as
 * a chain of nodes, and the arc is intersected with each segment between two consecutive non-empty
 * nodes; the hits are collected in walk order. validate then uses the placement strategy and the
 * stored index to pick one hit. attach makes the owning point depend on both parents, and detach
 * removes those links; setParent and substitute move the link when a parent is replaced. The
 * parent list holds the arc in slot 0 and the locus in slot 1, and the two cached fields are
 * re-read from it after every replacement.
 */
package glue;

import java.util.ArrayList;
import java.util.List;

import app.canvas.factory.MovableCanvasObject;
import app.canvas.factory.PlacementStrategy;
import app.canvas.factory.TrivialStrategy;
import locus.LocusObject;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.rasterizing.Locus;
import rus.sketchpad.helpers.rasterizing.LocusNode;
import rus.sketchpad.model.GlueFactory;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class ArcLocusIntersectionGlue extends MovableCanvasObject<PointObject>
        implements IntersectionGlue<PointObject>, IMovableGlue<PointObject> {
    /**
     * Cached copy of parent slot 0, kept equal to getParents().get(0) by setParent and substitute.
     */
    private IArcObject arc;
    /**
     * Cached copy of parent slot 1, kept equal to getParents().get(1) by setParent and substitute.
     */
    private LocusObject locus;
    /**
     * Position in the list that roots returns; it is handed to the choice strategy unchecked, so
     * it may point past the end.
     */
    private int index = 0;
    private PlacementStrategy choiceStrategy = new TrivialStrategy();
    /**
     * A shared zero-length array, returned when there are no crossings and also used as the type
     * argument to toArray.
     */
    private static final Vector2D[] NO_ROOTS = GeometryHelper.EMPTY_POINTS;

    public ArcLocusIntersectionGlue(IArcObject arc, LocusObject locus, int index) {
        super("point-glue:arc-locus-intersection");
        addParent(arc);
        addParent(locus);
        this.arc = arc;
        this.locus = locus;
        this.index = index;
    }

    /**
     * A stored glue without an "index" child keeps the field's initial 0, and one without a
     * strategy keeps the TrivialStrategy. Parents are added arc first, then locus, so the slots
     * match getParentType.
     */
    public ArcLocusIntersectionGlue(StorageReadNode n) throws StorageException {
        super(n, "point-glue:arc-locus-intersection");
        arc = (IArcObject) n.getChild("arc").getObject();
        locus = (LocusObject) n.getChild("locus").getObject();
        index = n.getChild("index").getInt(index);
        choiceStrategy = (PlacementStrategy) n.getChild("choice-strategy").getObjectOrDefault(choiceStrategy);
        addParent(arc);
        addParent(locus);
    }

    /**
     * The owning point gets a SMART dependency on the trackers of both the arc and the locus, so a
     * change in either parent reaches the point.
     */
    public void attach(PointObject po) {
        super.attach(po);
        choiceStrategy.attach(this);
        DependencyTracker vis = po.getDependencyTracker();
        DependencyTracker da = arc.getDependencyTracker();
        DependencyTracker dl = locus.getDependencyTracker();
        vis.addDependency(DependencyType.SMART, da);
        vis.addDependency(DependencyType.SMART, dl);
    }

    /**
     * Removes the same two SMART dependencies that attach added, going through the current owner's
     * tracker.
     */
    public void detach() {
        DependencyTracker vis = getOwner().getDependencyTracker();
        DependencyTracker da = arc.getDependencyTracker();
        DependencyTracker dl = locus.getDependencyTracker();
        vis.removeDependency(DependencyType.SMART, da);
        vis.removeDependency(DependencyType.SMART, dl);
        super.detach();
    }

    public IArcObject getArc() {
        return arc;
    }

    public LocusObject getLocus() {
        return locus;
    }

    /**
     * Goes through setParent, which also refreshes the cached field and moves the dependency to
     * the new arc.
     */
    public void setArc(IArcObject a) {
        setParent(0, a);
    }

    public void setLocus(LocusObject i) {
        setParent(1, i);
    }

    public int getIndex() {
        return index;
    }

    /**
     * Invalidates so that the next validate picks a root again with the new index.
     */
    public void setIndex(int i) {
        index = i;
        invalidate();
    }

    public Class getParentType(int i) {
        if (i == 0)
            return IArcObject.class;
        else if (i == 1)
            return LocusObject.class;
        else
            throw new IllegalArgumentException("Only indexes 0 (arc), 1 (locus) allowed, but " + i + " given");
    }

    /**
     * The point is marked invalid in two cases: there are no crossings, or the strategy returns an
     * index outside the array. For example, with 3 roots and a strategy that returns 5, the bounds
     * check fails and the point is marked invalid instead of being moved.
     */
    public void validate(InvalidationFlags flags) {
        PointObject pObj = getOwner();
        final Vector2D[] roots = roots(locus, arc);
        if (roots == null || roots.length <= 0) {
            // Nothing to be computed -> hence we have no intersection
            pObj.markInvalid();
            return;
        }
        final int rootIndex = choiceStrategy.checkIndex(roots, index);
        if (rootIndex < 0 || roots.length <= rootIndex) {
            pObj.markInvalid();
            return;
        }
        pObj.setVector(roots[rootIndex]);
    }

    /**
     * A quick reject runs first: the locus bounds are tested against the square around the arc's
     * full circle. For centre (2,3) and radius 1, that square starts at (1,2) with side 2. If
     * there is no overlap, no segment is tested at all.
     */
    public static Vector2D[] roots(LocusObject il, IArcObject a) {
        final Locus l = il.getCurve();

        final double r = a.getRadius();
        final Vector2D c = a.getCenter();
        if (!l.getBounds().intersects(c.x - r, c.y - r, 2 * r, 2 * r)) {
            return NO_ROOTS;
        }

        List<Vector2D> roots = null;

        LocusNode first = null;
        // first always trails lNode by one node, so each consecutive pair is tested once. An empty
        // node breaks the chain; for the nodes A, empty, B, C, only the segment B–C is tested.
        for (LocusNode lNode = l.getFirstNode(); lNode != null; lNode = lNode.getNext()) {
            if (first != null && !first.isEmpty() && !lNode.isEmpty()) {
                final Vector2D[] sects = a.roots(first.getPoint(), lNode.getPoint());
                if (sects.length > 0) {
                    // The list is only created once a segment yields a hit, so a miss everywhere
                    // ends in the shared NO_ROOTS.
                    if (roots == null) {
                        roots = new ArrayList<Vector2D>();
                    }

                    for (Vector2D sect : sects) {
                        roots.add(sect);
                    }
                }
            }
            first = lNode;
        }
        if (roots == null) {
            return NO_ROOTS;
        }
        // Because NO_ROOTS has length 0, toArray allocates a new array sized to the list.
        return roots.toArray(NO_ROOTS);
    }

    /**
     * Recomputes the full crossing list just to take its length.
     */
    public static int rootsCount(IArcObject a, LocusObject il) {
        return roots(il, a).length;
    }

    /**
     * Works on the same crossing order as validate, so the index it returns can be passed straight
     * to setIndex.
     */
    public static int nearestRootIndex(IArcObject a, LocusObject il, Vector2D location) {
        final Vector2D[] roots = roots(il, a);
        return GlueFactory.nearestRootIndex(roots, location);
    }

    public boolean isParentsValid() {
        return arc.isValid() && locus.isValid();
    }

    /**
     * True when the object is a direct parent, or when either parent depends on it strictly.
     */
    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        return object == arc || object == locus
                || arc.doesStrictlyDependOn(object) || locus.doesStrictlyDependOn(object);
    }

    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(arc);
        visitor.visit(locus);
    }

    public Vector2D transferMovement(int parentArgNo, Vector2D movement) {
        return movement;
    }

    public Vector2D move(Vector2D delta) {
        return delta;
    }

    /**
     * If substituteParent reports no change, nothing else is touched. Otherwise the cached fields
     * are re-read from the parent list. A replacement of the wrong type fails the cast and is
     * rethrown as SubstituteException. Finally the owner's SMART dependency is moved from the old
     * object's tracker to the new one's.
     */
    public boolean substitute(ICanvasObject prevObject, ICanvasObject newObject)
            throws SubstituteException {
        boolean ok = substituteParent(prevObject, newObject);
        if (!ok) return false;
        try {
            arc = (IArcObject) getParents().get(0);
            locus = (LocusObject) getParents().get(1);
            getOwner().parentReplaced(prevObject, newObject);
            DependencyTracker vis = getOwner().getDependencyTracker();
            DependencyTracker pr = newObject.getDependencyTracker();
            DependencyTracker ar = prevObject.getDependencyTracker();
            vis.removeDependency(DependencyType.SMART, ar);
            vis.addDependency(DependencyType.SMART, pr);
            return true;
        } catch (ClassCastException e) {
            throw new SubstituteException((ICanvasObject) this, prevObject, newObject, e);
        }
    }

    /**
     * The previous parent is read before replaceParent overwrites the slot, because its tracker is
     * needed to remove the old dependency.
     */
    public void setParent(int anArgNo, ICanvasObject arg) throws SubstituteException {
        ICanvasObject prevObject = getParents().get(anArgNo);
        super.replaceParent(anArgNo, arg);
        arc = (IArcObject) getParents().get(0);
        locus = (LocusObject) getParents().get(1);
        DependencyTracker vis = getOwner().getDependencyTracker();
        DependencyTracker pr = prevObject.getDependencyTracker();
        DependencyTracker ar = arg.getDependencyTracker();
        vis.removeDependency(DependencyType.SMART, pr);
        vis.addDependency(DependencyType.SMART, ar);
        getOwner().parentReplaced(prevObject, arg);
    }

    public PlacementStrategy getChoiceStrategy() {
        return choiceStrategy;
    }

    /**
     * The new strategy is attached to this glue, and an invalidation follows so that validate
     * re-runs the choice with it.
     */
    public void setChoiceStrategy(PlacementStrategy strategy) {
        choiceStrategy = strategy;
        choiceStrategy.attach(this);
        invalidate();
    }

    /**
     * Writes the same child keys that the storage constructor reads.
     */
    public void save(StorageWriteNode storageNode) throws StorageException {
        super.save(storageNode);
        storageNode.createChild("arc").put(arc);
        storageNode.createChild("locus").put(locus);
        storageNode.createChild("index").setInt(index);
        storageNode.createChild("choice-strategy").put(choiceStrategy);
    }
}
