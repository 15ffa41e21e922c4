/*
 * Places a point at one crossing of two locus curves. roots has two ways to find the crossings.
 * When both loci are graphs y = f(x) built from rational expressions, it cross-multiplies the two
 * fractions, solves the polynomial for x, and drops values that are zeros of either denominator.
 * Otherwise it walks locus 1 segment by segment and asks locus 2 for its crossings with each
 * segment. validate passes the resulting array and the stored index to the placement strategy.
 * attach, detach and setParent keep the owning point's SMART dependencies on both loci current.
 * Locus 1 is parent slot 0 and locus 2 is slot 1.
 */
package glue;

import gnu.trove.TDoubleArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jscience.mathematics.function.Polynomial;
import org.jscience.mathematics.function.Variable;

import app.canvas.factory.MovableCanvasObject;
import app.canvas.factory.PlacementStrategy;
import app.canvas.factory.TrivialStrategy;
import app.math.interval.Interval;
import locus.LocusObject;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.ParametricCurve;
import rus.sketchpad.helpers.expressions.ExpressionFunction;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.Polynomials;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.Rational;
import rus.sketchpad.helpers.rasterizing.Locus;
import rus.sketchpad.helpers.rasterizing.LocusNode;
import rus.sketchpad.model.GlueFactory;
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

public class LocusIntersectionGlue extends MovableCanvasObject<PointObject> implements IntersectionGlue<PointObject>, IMovableGlue<PointObject> {
  /**
   * Locus #1 for which we intersect it with locus #2.
   */
  private LocusObject locus1;
  /**
   * Locus #2 for which we intersect it with locus #1.
   */
  private LocusObject locus2;
  /**
   * Index of root in the array of all roots.
   */
  private int index;

  private PlacementStrategy choiceStrategy = new TrivialStrategy();

  public LocusIntersectionGlue(LocusObject locus1, LocusObject locus2, int index) {
    super("point-glue:locuses-intersection");
    addParent(locus1);
    addParent(locus2);
    this.locus1 = locus1;
    this.locus2 = locus2;
    this.index = index;
  }

  /**
   * Reading prefers the "root-number" child when it has a value, but save only writes "index", so
   * a stored glue saved by this class comes back through the "index" branch.
   */
  public LocusIntersectionGlue(StorageReadNode node) throws StorageException {
    super(node, "point-glue:locuses-intersection");
    locus1 = (LocusObject) node.getChild("curve1").getObject();
    locus2 = (LocusObject) node.getChild("curve2").getObject();
    // The index may be stored under "root-number" or under "index".
    if (node.getChild("root-number").hasValue())
      index = node.getChild("root-number").getInt(0);
    else
      index = node.getChild("index").getInt(0);
    choiceStrategy = (PlacementStrategy) node.getChild("choice-strategy").getObjectOrDefault(choiceStrategy);
    addParent(locus1);
    addParent(locus2);
  }

  /**
   * The owning point gets a SMART dependency on each locus's tracker, so it is revalidated when
   * either curve changes.
   */
  public void attach(PointObject pt) {
    super.attach(pt);
    choiceStrategy.attach(this);
    DependencyTracker vis = pt.getDependencyTracker();
    DependencyTracker d1 = locus1.getDependencyTracker();
    DependencyTracker d2 = locus2.getDependencyTracker();
    vis.addDependency(DependencyType.SMART, d1);
		vis.addDependency(DependencyType.SMART, d2);
  }

  /**
   * Removes exactly the two dependencies added by attach.
   */
  public void detach() {
    DependencyTracker vis = getOwner().getDependencyTracker();
    DependencyTracker d1 = locus1.getDependencyTracker();
    DependencyTracker d2 = locus2.getDependencyTracker();
    vis.removeDependency(DependencyType.SMART, d1);
		vis.removeDependency(DependencyType.SMART, d2);
    super.detach();
  }

  public PlacementStrategy getChoiceStrategy() {
    return choiceStrategy;
  }

  /**
   * Attaches and invalidates, so that the next validate uses the new strategy.
   */
  public void setChoiceStrategy(PlacementStrategy strategy) {
    choiceStrategy = strategy;
    choiceStrategy.attach(this);
    invalidate();
  }

  /**
   * Get the locus #1 for which we intersect it with {@link #getLocus2()}.
   *
   * @return Locus #1.
   */
  public LocusObject getLocus1() {
    return locus1;
  }

  /**
   * Get the locus #2 for which we intersect it with {@link #getLocus1()}.
   *
   * @return Locus #2.
   */
  public LocusObject getLocus2() {
    return locus2;
  }

  /**
   * Goes through setParent, which also refreshes locus1 and moves the owner's dependency.
   */
  public void setLocus1(LocusObject l1) {
    setParent(0, l1);
  }

  public void setLocus2(LocusObject l2) {
    setParent(1, l2);
  }

  /**
   * Index of root in the array of all roots.
   *
   * @return An index.
   */
  public int getIndex() {
    return index;
  }

  /**
   * Set the index of a root in the array of all roots.
   *
   * @param index Root number.
   */
  public void setIndex(int index) {
    this.index = index;
    invalidate();
  }

  /**
   * Count the roots of an intersection.
   *
   * @param c1 Locus #1.
   * @param c2 Locus #2.
   * @return The number of roots.
   */
  public static int rootsNumber(LocusObject c1, LocusObject c2) {
    // The count always comes from the segment walk, using Locus.roots. It can therefore differ
    // from roots(c1, c2).length whenever roots takes the algebraic branch.
    Locus l1 = c1.getCurve();
    Locus l2 = c2.getCurve();
    LocusNode prev = null;
    int number = 0;
    for (LocusNode node = l1.getFirstNode(); node != null; node = node.getNext()) {
      // An empty node breaks the chain, so no segment spans a gap in locus 1.
      if (prev != null && !prev.isEmpty() && !node.isEmpty()) {
        final Vector2D[] roots = l2.roots(prev.getPoint(), node.getPoint());
        number += roots.length;
      }
      prev = node;
    }
    return number;
  }

  /**
   * Build an array of roots.
   *
   * @param lo1 Locus #1.
   * @param lo2 Locus #2.
   * @return The array of all roots.
   */
  public static Vector2D[] roots(LocusObject lo1, LocusObject lo2) {
    Locus l1 = lo1.getCurve();
    Locus l2 = lo2.getCurve();
    // The algebraic path is taken only when both curves are Y_FROM_X and both functions are
    // ExpressionFunction instances; any other combination falls through to the segment walk.
    if (l1.type() == ParametricCurve.Type.Y_FROM_X && l2.type() == ParametricCurve.Type.Y_FROM_X) {
      final ParametricCurve im1 = l1.getFunction();
      final ParametricCurve im2 = l2.getFunction();
      if (im1 instanceof ExpressionFunction && im2 instanceof ExpressionFunction) {
        final ExpressionFunction e1 = (ExpressionFunction) im1;
        final ExpressionFunction e2 = (ExpressionFunction) im2;
        final Rational r1 = e1.getRational();
        final Rational r2 = e2.getRational();
        List<Variable> vars1 = r1.getVariables();
        List<Variable> vars2 = r2.getVariables();
        // Parallel straight lines have no isolated crossing, so no points are returned for them.
        if (vars1.isEmpty() && vars2.isEmpty()) {
          // Loci are parallel straight lines
          // TODO: Parallel straight lines
          return GeometryHelper.EMPTY_POINTS;
        }
        Polynomial poly;
        // Writing r1 = p1/q1 and r2 = p2/q2 over the same variable, the code builds p1·q2 − p2·q1,
        // which is zero where the two curves meet. For y = x and y = 2 − x this is x − (2 − x) =
        // 2x − 2, with root x = 1.
        if (!vars1.isEmpty()) {
          Rational r22 = Rational.substitute(r2, vars1.get(0));
          poly = r1.getDevidend().times(r22.getDevisor()).minus(
                  r22.getDevidend().times(r1.getDevisor()));
        } else {
          Rational r11 = Rational.substitute(r1, vars2.get(0));
          poly = r2.getDevidend().times(r11.getDevisor()).minus(
                  r11.getDevidend().times(r2.getDevisor()));
        }
        // The real roots are searched over an unbounded interval, so crossings anywhere on the x
        // axis are found, not only those inside the visible part.
        final double[] coeffs = Polynomials.toCoefficients(poly);
        final Interval interval = Interval.unbounded();
        final double[] roots = Polynomials.realRootsIn(coeffs, interval);
        if (roots.length == 0)
          return GeometryHelper.EMPTY_POINTS;
        // Cross-multiplying can also vanish where a denominator is zero and a curve is undefined,
        // so the real zeros of q1 and q2 are removed. indexOf compares exact doubles and removes
        // one match per denominator zero, so only roots exactly equal to a pole are dropped.
        double[] divisorCoeffs1 = Polynomials.toCoefficients(r1.getDevisor());
        final double[] divisorCoeffs2 = Polynomials.toCoefficients(r2.getDevisor());
        final double[] d1 = Polynomials.realRootsIn(divisorCoeffs1, interval);
        final double[] d2 = Polynomials.realRootsIn(divisorCoeffs2, interval);
        final TDoubleArrayList almostRoots = new TDoubleArrayList(roots);
        for (int i = 0; i < d1.length; i++) {
          int index = almostRoots.indexOf(d1[i]);
          if (index >= 0)
            almostRoots.remove(index);
        }
        for (int i = 0; i < d2.length; i++) {
          int index = almostRoots.indexOf(d2[i]);
          if (index >= 0)
            almostRoots.remove(index);
        }
        // Each remaining x is turned into the point of locus 1 at that x. The array keeps the
        // order returned by realRootsIn minus the removed values.
        final Vector2D[] whoCares = new Vector2D[almostRoots.size()];
        for (int i = 0; i < whoCares.length; i++) {
          final double x = almostRoots.get(i);
          whoCares[i] = im1.vector(x);
        }
        return whoCares;
      }
    }
    // Fallback path. Each consecutive non-empty node pair of locus 1 is intersected with locus 2
    // through the LocusObject, and the hits are appended in walk order.
    LocusNode prev = null;
    final List<Vector2D> roots = new ArrayList<Vector2D>();
    for (LocusNode node = l1.getFirstNode(); node != null; node = node.getNext()) {
      if (prev != null && !prev.isEmpty() && !node.isEmpty()) {
        final Vector2D[] locusIntersections = lo2.roots(prev.getPoint(), node.getPoint());
        roots.addAll(Arrays.asList(locusIntersections));
      }
      prev = node;
    }
    return roots.toArray(new Vector2D[roots.size()]);
  }

  /**
   * Find the index of the root nearest to the given point {@code p}.
   *
   * @param l1 Locus #1.
   * @param l2 Locus #2.
   * @param p  Given point.
   * @return The index of the root nearest to {@code p}.
   */
  public static int nearestRootIndex(LocusObject l1, LocusObject l2, Vector2D p) {
    // Uses the same roots method as validate, so the returned index refers to the same ordering.
    Vector2D[] roots = roots(l1, l2);
    return GlueFactory.nearestRootIndex(roots, p);
  }

  public boolean isParentsValid() {
    return locus1.isValid() && locus2.isValid();
  }

  public boolean doesStrictlyDependsOn(ICanvasObject object) {
    return object == locus1 || object == locus2 || locus1.doesStrictlyDependOn(object) || locus2.doesStrictlyDependOn(object);
  }

  public void visitParents(IHierarchyVisitor visitor) {
    visitor.visit(locus1);
    visitor.visit(locus2);
  }

  public Vector2D transferMovement(int parentIndex, Vector2D movement) {
    return movement;
  }

  public Vector2D move(Vector2D delta) {
    return delta;
  }

  /**
   * A non-negative result from the strategy is used directly as an array index. The strategy must
   * therefore return a negative value when roots is empty or when no root fits.
   */
  public void validate(InvalidationFlags flags) {
    final PointObject pObject = getOwner();
    final Vector2D[] roots = roots(locus1, locus2);
    final int rootIndex = choiceStrategy.checkIndex(roots, index);
    if (rootIndex >= 0) {
      pObject.setVector(roots[rootIndex]);
    } else {
      // Nothing to be computed -> hence we have no intersection
      pObject.markInvalid();
    }
  }

  /**
   * The previous parent is fetched first, so that its tracker can be removed from the owner's
   * dependencies after the slot is overwritten.
   */
  public void setParent(int anArgNo, ICanvasObject arg) throws SubstituteException {
		ICanvasObject prev = getParents().get(anArgNo);
		super.replaceParent(anArgNo, arg);
    locus1 = (LocusObject) getParents().get(0);
    locus2 = (LocusObject) getParents().get(1);
    DependencyTracker vis = getOwner().getDependencyTracker();
    DependencyTracker pr = prev.getDependencyTracker();
    DependencyTracker ar = arg.getDependencyTracker();
    vis.removeDependency(DependencyType.SMART, pr);
		vis.addDependency(DependencyType.SMART, ar);
		getOwner().parentReplaced(prev, arg);
  }

  public Class getParentType(int parentNumber) {
    if (parentNumber == 0 || parentNumber == 1) {
      return LocusObject.class;
    } else {
      throw new IllegalArgumentException("Only indexes 0,1 (locuses) allowed, but " + parentNumber + " given");
    }
  }

  /**
   * The index is always written under "index", which the storage constructor reads when
   * "root-number" has no value.
   */
  public void save(StorageWriteNode storageNode) throws StorageException {
    super.save(storageNode);
    storageNode.createChild("curve1").put(locus1);
    storageNode.createChild("curve2").put(locus2);
    storageNode.createChild("choice-strategy").put(choiceStrategy);
    storageNode.createChild("index").setInt(index);
  }
}
