/*
 * Places an owning PointObject at one chosen intersection of a line and a locus. The line and
 * locus are parents 0 and 1, mirrored in fields; attach gives the owner SMART dependencies on both
 * trackers, and setParent and substitute swap only the one for the replaced parent. validate gets
 * every intersection from the static roots helper, lets the PlacementStrategy map the stored index
 * onto that array, and marks the owner invalid when there is no intersection or the mapped index
 * is out of range. rootsCount and nearestRootIndex reuse roots for callers without an instance,
 * and movement passes through unchanged.
 */
package glue;

import app.canvas.factory.MovableCanvasObject;
import app.canvas.factory.PlacementStrategy;
import app.canvas.factory.TrivialStrategy;
import locus.LocusObject;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.helpers.rasterizing.Locus;
import rus.sketchpad.model.GlueFactory;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class LineLocusGlue extends MovableCanvasObject<PointObject> implements IntersectionGlue<PointObject>, IMovableGlue<PointObject> {
    /**
     * Shared empty result kept by roots when the line's range misses the locus bounds.
     */
    private static final Vector2D[] noRoots = GeometryHelper.EMPTY_POINTS;

    public LineLocusGlue(final ILineObject line, final LocusObject locus, final int index) {
        super("point-glue:line-locus-intersection");
        addParent(line);
        addParent(locus);
        this.line = line;
        this.locus = locus;
        this.index = index;
    }

    public LineLocusGlue(final StorageReadNode node) throws StorageException {
        super(node, "point-glue:line-locus-intersection");
        line = (ILineObject) node.getChild("line").getObject();
        locus = (LocusObject) node.getChild("locus").getObject();
        // A stored "root-number" takes precedence over "index"; with neither, index keeps its
        // initializer value 0, while save writes only "index".
        if (node.getChild("root-number").hasValue()) {
            index = node.getChild("root-number").getInt(index);
        } else {
            index = node.getChild("index").getInt(index);
        }
        // With no stored strategy the TrivialStrategy from the field initializer is kept.
        choiceStrategy = (PlacementStrategy) node.getChild("choice-strategy").getObjectOrDefault(choiceStrategy);
        // Parents are added in the order line then locus, matching the indices getParentType,
        // setLine and setLocus use.
        addParent(line);
        addParent(locus);
    }

    @Override
    public void attach(final PointObject owner) {
        super.attach(owner);
        // The strategy is tied to this glue here and again whenever setChoiceStrategy replaces it.
        choiceStrategy.attach(this);
        final DependencyTracker ownerTracker = owner.getDependencyTracker();
        final DependencyTracker lineTracker = line.getDependencyTracker();
        final DependencyTracker locusTracker = locus.getDependencyTracker();
        ownerTracker.addDependency(DependencyType.SMART, lineTracker);
        ownerTracker.addDependency(DependencyType.SMART, locusTracker);
    }

    @Override
    public void detach() {
        final DependencyTracker ownerTracker = getOwner().getDependencyTracker();
        final DependencyTracker lineTracker = line.getDependencyTracker();
        final DependencyTracker locusTracker = locus.getDependencyTracker();
        ownerTracker.removeDependency(DependencyType.SMART, lineTracker);
        ownerTracker.removeDependency(DependencyType.SMART, locusTracker);
        super.detach();
    }

    public ILineObject getLine() {
        return line;
    }

    public LocusObject getLocus() {
        return locus;
    }

    public void setLine(final ILineObject line) {
        setParent(0, line);
    }

    public void setLocus(final LocusObject locus) {
        setParent(1, locus);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(final int index) {
        this.index = index;
        invalidate();
    }

    @Override
    public Class getParentType(final int index) {
        if (index == 0) {
            return ILineObject.class;
        }

        if (index == 1) {
            return LocusObject.class;
        }
        throw new IllegalArgumentException("Only indexes 0 (line), 1 (locus) allowed, but " + index + " given");
    }

    @Override
    public void validate(final InvalidationFlags flags) {
        final PointObject owner = getOwner();

        final Vector2D[] vector2Ds = roots(locus, line);
        // Both a null and an empty result from roots count as no intersection.
        if (vector2Ds == null || vector2Ds.length <= 0) {
            owner.markInvalid();
            return;
        }

        // The strategy maps the stored index against the current roots, and its answer is
        // range-checked again: with 2 roots only 0 and 1 are accepted.
        final int checkedIndex = choiceStrategy.checkIndex(vector2Ds, index);
        if (checkedIndex < 0 || vector2Ds.length <= checkedIndex) {
            owner.markInvalid();
            return;
        }

        owner.setVector(vector2Ds[checkedIndex]);
    }

    public static Vector2D[] roots(final LocusObject locus, final ILineObject line) {
        final Locus curve = locus.getCurve();
        final LineVariant variant = line.getLineVariant();
        Vector2D[] vector2DS = noRoots;
        // For a segment the search runs from the origin to the point at parameter 1.
        if (variant == LineVariant.SEGMENT) {
            vector2DS = locus.roots(line.getOrigin(), line.toCoordinate(1));
        } else {
            // parameter range of the line inside the slightly inflated curve bounds
            final Range originalRange = GeometryHelper.rayRectRange(GeometryHelper.inflated(curve.getBounds(), 1e-5), line.getOrigin(), line.tangent());
            // A null range means the line misses the bounds, inflated by 1e-5 so intersections on
            // their edges stay inside, and noRoots is returned.
            if (originalRange != null) {
                // clip extra range of rays
                final Range clipped = originalRange.union(variant.getRangeLower(), variant.getRangeUpper());
                // When combining with the variant's own range yields null, noRoots is kept.
                if (clipped != null) {
                    vector2DS = locus.roots(line.toCoordinate(clipped.getLower()), line.toCoordinate(clipped.getUpper()));
                }
            }
        }
        return vector2DS;
    }

    public static int rootsCount(final ILineObject line, final LocusObject locus) {
        return roots(locus, line).length;
    }

    public static int nearestRootIndex(final ILineObject line, final LocusObject locus, final Vector2D location) {
        final Vector2D[] roots = roots(locus, line);
        // Picks among the same roots validate uses, so the returned index lines up with the
        // owner's index.
        return GlueFactory.nearestRootIndex(roots, location);
    }

    @Override
    public boolean isParentsValid() {
        return line.isValid() && locus.isValid();
    }

    @Override
    public boolean doesStrictlyDependsOn(final ICanvasObject parent) {
        return parent == line || parent == locus ||
                line.doesStrictlyDependOn(parent) || locus.doesStrictlyDependOn(parent);
    }

    @Override
    public void visitParents(final IHierarchyVisitor visitor) {
        visitor.visit(line);
        visitor.visit(locus);
    }

    @Override
    public Vector2D transferMovement(final int index, final Vector2D parentMovement) {
        // Parent movement passes through unchanged for every index.
        return parentMovement;
    }

    @Override
    public Vector2D move(final Vector2D movement) {
        // the movement is passed through unchanged
        return movement;
    }

    @Override
    public boolean substitute(final ICanvasObject oldParent, final ICanvasObject newParent) throws SubstituteException {
        if (!substituteParent(oldParent, newParent)) {
            return false;
        }
        // A new parent of the wrong type surfaces here as ClassCastException and is rethrown
        // wrapped in SubstituteException.
        try {
            line = (ILineObject) getParents().get(0);
            locus = (LocusObject) getParents().get(1);

            final PointObject point = getOwner();
            // Here the owner is notified before the dependencies are swapped, the reverse of
            // setParent.
            point.parentReplaced(oldParent, newParent);

            //update dependencies
            final DependencyTracker ownerTracker = point.getDependencyTracker();
            final DependencyTracker newTracker = newParent.getDependencyTracker();
            final DependencyTracker oldTracker = oldParent.getDependencyTracker();
            ownerTracker.removeDependency(DependencyType.SMART, oldTracker);
            ownerTracker.addDependency(DependencyType.SMART, newTracker);
            return true;
        } catch (final ClassCastException ex) {
            throw new SubstituteException((ICanvasObject) this, oldParent, newParent, ex);
        }
    }

    @Override
    public void setParent(final int index, final ICanvasObject parent) throws SubstituteException {
        final ICanvasObject previous = getParents().get(index);
        super.replaceParent(index, parent);
        // Unlike substitute, a wrong parent type here escapes as a bare ClassCastException.
        line = (ILineObject) getParents().get(0);
        locus = (LocusObject) getParents().get(1);

        //update dependencies
        final DependencyTracker ownerTracker = getOwner().getDependencyTracker();
        final DependencyTracker oldTracker = previous.getDependencyTracker();
        final DependencyTracker newTracker = parent.getDependencyTracker();
        ownerTracker.removeDependency(DependencyType.SMART, oldTracker);
        ownerTracker.addDependency(DependencyType.SMART, newTracker);
        getOwner().parentReplaced(previous, parent);
    }

    public PlacementStrategy getChoiceStrategy() {
        return choiceStrategy;
    }

    public void setChoiceStrategy(final PlacementStrategy choiceStrategy) {
        this.choiceStrategy = choiceStrategy;
        // The new strategy is attached before invalidate(), as attach does for the initial one.
        this.choiceStrategy.attach(this);
        invalidate();
    }

    @Override
    public void save(final StorageWriteNode node) throws StorageException {
        super.save(node);
        node.createChild("line").put(line);
        node.createChild("locus").put(locus);
        // Written only as "index"; the storage constructor also accepts "root-number" for reading.
        node.createChild("index").setInt(index);
        node.createChild("choice-strategy").put(choiceStrategy);
    }
    private ILineObject line;
    private LocusObject locus;
    private int index = 0;
    /**
     * Defaults to TrivialStrategy until storage or setChoiceStrategy replaces it.
     */
    private PlacementStrategy choiceStrategy = new TrivialStrategy();
}
