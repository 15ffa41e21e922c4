/*
 * Places a point where two parametric curves cross, found numerically by a ProjectionSolver rather
 * than by a formula. validate builds the solver lazily, seeded at curve1's coordinate for the last
 * successful parameter, and runs it on both curves. On success it moves the owner to the result
 * and stores the new parameter; otherwise it marks the owner invalid. That parameter is saved and
 * reloaded, so the glue keeps following the same crossing between runs. Replacing a curve discards
 * the solver so the next validate rebuilds it, and attach, detach and parent replacement keep the
 * point's SMART dependencies on both curves in step.
 */
package glue;

import app.canvas.factory.MovableCanvasObject;
import app.numeric.ApproximationSolver;
import app.numeric.ProjectionSolver;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class CurvesIntersectionGlue extends MovableCanvasObject<PointObject> implements IntersectionGlue<PointObject>
{
    /**
     * Cached copies of parents 0 and 1, re-read from getParents() whenever a parent is replaced.
     */
    private IParametricCurveObject curve1;
    private IParametricCurveObject curve2;
    /**
     * Created on the first validate and reset to null when a curve is replaced, so the next
     * validate builds a fresh one.
     */
    private ApproximationSolver solver = null;
    /**
     * Curve1 parameter of the last crossing found. It seeds each new solver, so it decides which
     * crossing the search starts near; it starts at 0.
     */
    private double curve1Param = 0.;

    /**
     * Public, and also settable through setPrecision and setMaxSteps, but only the setters call
     * markChanged. Both values are pushed into an existing solver at the start of each validate.
     */
    public double precision = 0.0001;
    public int maxSteps = 25;

    public CurvesIntersectionGlue(IParametricCurveObject curve1, IParametricCurveObject curve2)
    {
        super("point-glue:curves-intersection");

        addParent(curve1);
        addParent(curve2);
        this.curve1 = curve1;
        this.curve2 = curve2;
    }

    public CurvesIntersectionGlue(StorageReadNode data) throws StorageException
    {
        super(data, "point-glue:curves-intersection");

        StorageReadNode child;

        child = data.getChild("curve1");
        curve1 = (IParametricCurveObject) child.getObject();

        child = data.getChild("curve2");
        curve2 = (IParametricCurveObject) child.getObject();

        child = data.getChild("precision");
        // Missing keys keep the defaults: precision 0.0001, 25 steps and parameter 0.
        precision = child.getDoubleOrDefault(precision);

        child = data.getChild("max-steps");
        maxSteps = child.getInt(maxSteps);

        child = data.getChild("curve1-param");
        curve1Param = child.getDoubleOrDefault(curve1Param);

        // Curves become parents 0 and 1 in this order, which substitute and setParent rely on when
        // they read them back.
        addParent(curve1);
        addParent(curve2);
    }

    public void attach(PointObject point)
    {
        super.attach(point);

        // Registers SMART dependencies on both curves; detach removes the same pair before
        // super.detach().
        DependencyTracker outerDependencies = point.getDependencyTracker();
        DependencyTracker first = curve1.getDependencyTracker();
        DependencyTracker second = curve2.getDependencyTracker();

        outerDependencies.addDependency(DependencyType.SMART, first);
        outerDependencies.addDependency(DependencyType.SMART, second);
    }

    @Override
    public void detach()
    {
        DependencyTracker outerDependencies = getOwner().getDependencyTracker();
        DependencyTracker first = curve1.getDependencyTracker();
        DependencyTracker second = curve2.getDependencyTracker();

        outerDependencies.removeDependency(DependencyType.SMART, first);
        outerDependencies.removeDependency(DependencyType.SMART, second);

        super.detach();
    }

    public IParametricCurveObject getCurve1()
    {
        return curve1;
    }

    public IParametricCurveObject getCurve2()
    {
        return curve2;
    }

    public void setCurve1(IParametricCurveObject curve1)
    {
        // Goes through setParent, so the solver is dropped and the dependencies are moved as for
        // any parent change.
        setParent(0, curve1);
    }

    public void setCurve2(IParametricCurveObject curve2)
    {
        setParent(1, curve2);
    }

    @Override
    public Class getParentType(int index)
    {
        if (index == 0 || index == 1) return IParametricCurveObject.class;

        throw new IllegalArgumentException("Only indexes 0,1 (curves) allowed," +
                                           " but " + index + " given");
    }

    @Override
    public void validate(InvalidationFlags flags)
    {
        PointObject owner = getOwner();

        if (solver == null)
        {
            // The first call builds the solver with the current settings. Later calls reuse it and
            // only refresh maxSteps and precision, because the seed point is passed only when the
            // solver is constructed.
            solver = createSolver();
        }
        else
        {
            solver.setMaxSteps(maxSteps);
            solver.setPrecision(precision);
        }

        solver.approximate(curve1, curve2);

        if (solver.isSucceeded())
        {
            owner.setVector(solver.getApproximation());
            // Keeping the parameter of this crossing makes any solver rebuilt later start from it.
            curve1Param = solver.getParameter();
        }
        else
        {
            // On failure the stored parameter stays as it was.
            owner.markInvalid();
        }
    }

    private ApproximationSolver createSolver()
    {
        // The seed is curve1's point at the last parameter. For a new glue that is parameter 0, so
        // the first crossing found is the one the solver reaches from curve1's point at 0.
        return new ProjectionSolver(precision, maxSteps, curve1.toCoordinate(curve1Param));
    }

    @Override
    public boolean isParentsValid()
    {
        return curve1.isValid() && curve2.isValid();
    }

    @Override
    public boolean doesStrictlyDependsOn(ICanvasObject object)
    {
        return object == curve1 || object == curve2 ||
               curve1.doesStrictlyDependOn(object) || curve2.doesStrictlyDependOn(object);
    }

    @Override
    public void visitParents(IHierarchyVisitor vs)
    {
        vs.visit(curve1);
        vs.visit(curve2);
    }

    @Override
    public Vector2D transferMovement(int parentIndex, Vector2D delta)
    {
        return delta;
    }

    @Override
    public boolean substitute(ICanvasObject oldObject, ICanvasObject newObject) throws SubstituteException
    {
        if (!canSubstitute(oldObject, newObject))
        {
            return false;
        }

        try
        {
            // Dropping the solver makes validate build one for the new curves. Each parent is cast
            // back to IParametricCurveObject, and a ClassCastException is rethrown as
            // SubstituteException.
            solver = null;
            curve1 = (IParametricCurveObject) getParents().get(0);
            curve2 = (IParametricCurveObject) getParents().get(1);

            getOwner().parentReplaced(oldObject, newObject);

            DependencyTracker outerDependencies = getOwner().getDependencyTracker();
            DependencyTracker newDependencies = newObject.getDependencyTracker();
            DependencyTracker oldDependencies = oldObject.getDependencyTracker();

            outerDependencies.removeDependency(DependencyType.SMART, oldDependencies);
            outerDependencies.addDependency(DependencyType.SMART, newDependencies);
            return true;
        }
        catch (ClassCastException cce)
        {
            throw new SubstituteException((ICanvasObject) this, oldObject, newObject, cce);
        }
    }

    @Override
    public void setParent(int index, ICanvasObject newParent) throws SubstituteException
    {
        // The solver is dropped before any other step, so it is discarded even if a later step
        // throws.
        solver = null;
        // if new parent is incompatible, most likely that exception will be thrown
        // in this method
        ICanvasObject oldParent = getParents().get(index);

        super.replaceParent(index, newParent);
        curve1 = (IParametricCurveObject) getParents().get(0);
        curve2 = (IParametricCurveObject) getParents().get(1);

        DependencyTracker outerDependencies = getOwner().getDependencyTracker();
        DependencyTracker oldDependencies = oldParent.getDependencyTracker();
        DependencyTracker newDependencies = newParent.getDependencyTracker();

        outerDependencies.removeDependency(DependencyType.SMART, oldDependencies);
        outerDependencies.addDependency(DependencyType.SMART, newDependencies);

        getOwner().parentReplaced(oldParent, newParent);
    }

    public double getPrecision()
    {
        return precision;
    }

    public void setPrecision(double precision)
    {
        // markChanged records the edit; the new value reaches the solver on the next validate.
        this.precision = precision;
        markChanged();
    }

    public int getMaxSteps()
    {
        return maxSteps;
    }

    public void setMaxSteps(int maxSteps)
    {
        this.maxSteps = maxSteps;
        markChanged();
    }

    @Override
    public void save(StorageWriteNode data) throws StorageException
    {
        super.save(data);

        StorageWriteNode child;

        child = data.createChild("curve1");
        child.put(curve1);

        // The last found parameter is saved so that a reloaded glue seeds its solver at the same
        // crossing.
        child = data.createChild("curve1-param");
        child.setDouble(curve1Param);

        child = data.createChild("curve2");
        child.put(curve2);

        child = data.createChild("precision");
        child.setDouble(precision);

        child = data.createChild("max-steps");
        child.setInt(maxSteps);
    }
}
