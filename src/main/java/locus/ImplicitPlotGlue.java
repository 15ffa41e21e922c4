/*
 * Traces the curve f(x, y) = 0 of its single function parent inside the plot's actual borders and
 * gives the joined polylines to the owning locus, or marks the locus invalid when there is nothing
 * to draw. Attaching sets up two routes to a redraw: a presentation dependency on the function and
 * a listener on the locus style. Detaching removes both. Tracing runs only while the dirty flag is
 * set, and the flag is cleared only after a successful trace, so a failed or empty trace is tried
 * again on the next validation.
 */
package locus;

import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import app.numeric.CurveSegmentJoiner;
import expr.Group;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.helpers.expressions.parser.ExpressionParser;
import rus.sketchpad.helpers.rasterizing.NodeChainBuilder;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.impl.decorative.components.functions.TwoVariableScalarFunction;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.styles.LocusStyle;

/**
 * Plots the zero set of a two-variable function, f(x, y) = 0, inside the plot's bounds: the
 * curve is traced as polylines, whose pieces are chained into one locus.
 */
public class ImplicitPlotGlue extends BoundedPlot {
    /**
     * Iterations of the leaf finder per segment, and its two thresholds and the joining angle
     * tolerance, as the plot tool uses them.
     */
    private static final int ITERATIONS = 2;
    private static final double LINEAR_THRESHOLD = 0.0001;
    private static final double QUADRATIC_THRESHOLD = 0.001;
    private static final double JOIN_ANGLE_TOLERANCE = 0.05;

    /**
     * One parser is shared by all plots; it is static, so no glue builds its own.
     */
    private static final ExpressionParser PARSER = new ExpressionParser();

    /**
     * This is always the parent at index 0: the constructors add it, and setParent reads it back
     * from the parent list.
     */
    private TwoVariableScalarFunction function;

    /**
     * Style changes reach the locus as a PRESENTATION invalidation, the same kind that the
     * function dependency carries.
     */
    private final ChangeListener presentationListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            ((LocusObject) getOwner()).getDependencyTracker().propagateInvalidation(DependencyType.PRESENTATION, null);
        }
    };

    /**
     * New plots start with a frame of -1000..1000 on both axes; the plot tool narrows it to the
     * target frame.
     */
    public ImplicitPlotGlue(TwoVariableScalarFunction function) {
        super(LocusFactory.IMPLICIT_CURVES_BUNDLE_GLUE_TYPE_ID);
        addParent(function);
        this.function = function;
        minX = -1000;
        minY = -1000;
        maxX = 1000;
        maxY = 1000;
    }

    /**
     * The function is read under "function", the key that save writes, and is added as parent
     * after the base has read its part of the node.
     */
    public ImplicitPlotGlue(StorageReadNode node) throws StorageException {
        super(node, LocusFactory.IMPLICIT_CURVES_BUNDLE_GLUE_TYPE_ID);
        function = (TwoVariableScalarFunction) node.getChild("function").getObject();
        addParent(function);
    }

    public Class getParentType(int index) {
        if (index == 0)
            return TwoVariableScalarFunction.class;
        throw new IllegalArgumentException("Index can be 0 only (function) but got " + index);
    }

    @Override
    public void attach(LocusObject owner) {
        super.attach(owner);
        // This dependency and the style listener are removed again in reverse order by detach,
        // before the base detach runs.
        owner.getDependencyTracker().addDependency(DependencyType.PRESENTATION, function.getDependencyTracker());
        ((LocusStyle) owner.getStyle()).addChangeListener(presentationListener);
    }

    @Override
    public void detach() {
        LocusObject owner = (LocusObject) getOwner();
        ((LocusStyle) owner.getStyle()).removeChangeListener(presentationListener);
        owner.getDependencyTracker().removeDependency(DependencyType.PRESENTATION, function.getDependencyTracker());
        super.detach();
    }

    @Override
    public void validate(InvalidationFlags lastChangeFlags) {
        super.validate(lastChangeFlags);

        Rectangle2D border = getActualBorders();
        LocusObject owner = (LocusObject) getOwner();
        // A clean plot keeps its current curve; only a dirty one is cleared and traced again.
        if (!dirty) return;
        // The old curve is dropped first, so every failure path below leaves the locus with no
        // curve rather than a stale one.
        owner.setCurve(null);
        // An empty border, such as one whose width or height is zero or negative, leaves no area
        // to trace in.
        if (border.isEmpty()) {
            owner.markInvalid();
            return;
        }

        try {
            Group group = PARSER.parseCached(function.getFormula());
            if (group == null) {
                owner.markInvalid();
                return;
            }
            // The x range comes first, then y. For a border equal to the initial frame, both run
            // from -1000 to 1000.
            Range[] bounds = new Range[] {
                    new Range(border.getMinX(), border.getMaxX()),
                    new Range(border.getMinY(), border.getMaxY())
            };
            CurveSegmentJoiner joiner = new CurveSegmentJoiner(group, function.getScriptingContext().getRuntime(),
                    function.getVariableNames(), bounds, ITERATIONS, LINEAR_THRESHOLD, QUADRATIC_THRESHOLD,
                    JOIN_ANGLE_TOLERANCE);
            List polylines = joiner.traceCurves(getResolution());
            if (polylines.isEmpty()) {
                owner.markInvalid();
                return;
            }
            owner.setCurve(NodeChainBuilder.build(polylines));
            // The flag is cleared only here, so any early return or exception keeps the plot dirty
            // and the next validation retries the trace.
            dirty = false;
        } catch (Throwable t) {
            owner.markInvalid();
            ErrorReporter.showException(t, true);
        }
    }

    public TwoVariableScalarFunction getFunction() {
        return function;
    }

    public boolean isParentsValid() {
        return function.isValid();
    }

    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        return function == object || function.doesStrictlyDependOn(object);
    }

    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(function);
    }

    /**
     * Moving the plot never moves its function.
     */
    public Vector2D transferMovement(int index, Vector2D offset) {
        return Vector2D.ZERO;
    }

    @Override
    public void setParent(int index, ICanvasObject parent) throws SubstituteException {
        // The old parent is read before replacement so its dependency can be removed and the owner
        // told both parents.
        ICanvasObject oldParent = getParents().get(index);
        super.setParentAt(index, parent);
        function = (TwoVariableScalarFunction) getParents().get(0);

        DependencyTracker tracker = ((LocusObject) getOwner()).getDependencyTracker();
        tracker.removeDependency(DependencyType.PRESENTATION, oldParent.getDependencyTracker());
        tracker.addDependency(DependencyType.PRESENTATION, parent.getDependencyTracker());

        ((LocusObject) getOwner()).parentReplaced(oldParent, parent);
    }

    /**
     * A MATH change of the function traces the curve again.
     */
    @Override
    public void objectChanged(ICanvasObject object, InvalidationFlags flags) {
        // Changes without the MATH flag are ignored here, and a MATH change calls the inherited
        // invalidateMath.
        if (flags.intersects(InvalidationFlags.MATH)) {
            invalidateMath();
        }
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.createChild("function").put(function);
    }
}
