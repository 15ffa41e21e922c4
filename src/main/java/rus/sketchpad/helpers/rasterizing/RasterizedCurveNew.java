/*
 * Approximates a parametric curve by a linked chain of CurveNode samples and answers point,
 * tangent and parameter queries from that chain. rasterize creates the two end nodes and hands
 * them to split, which seeds evenly spaced nodes and then has detalize recursively insert
 * midpoints and probe points until the chain follows the curve within a distance threshold. The
 * private constructor then flags nodes outside the vertical range, copies the chain into parallel
 * value and parameter arrays, and measures their bounds. Queries use the IGridFunction when one
 * was kept and otherwise interpolate over those arrays, which rely on parameters ascending along
 * the chain for the binary searches.
 */
package rus.sketchpad.helpers.rasterizing;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.IGridFunction;
import rus.sketchpad.helpers.IVectorFunction;
import rus.sketchpad.helpers.Utils;
import rus.sketchpad.model.Vector2D;

public final class RasterizedCurveNew implements IRasterizedCurve {
  private static final Log LOG = LogFactory.getLog(RasterizedCurveNew.class);
  /**
   * One rectangle shared by every empty curve; getBounds hands it out directly.
   */
  private static final Rectangle2D EMPTY_BOUNDS = new Rectangle2D.Double(0, 0, 0, 0);
  private final CurveNode firstNode;
  private final CurveNode lastNode;
  private final Rectangle2D bounds;
  /**
   * Chain vectors in list order; an entry is null where the curve had no value at that parameter.
   */
  private final Vector2D[] values;
  /**
   * Node parameters aligned index by index with values; Arrays.binarySearch on it needs the
   * ascending order that split and detalize keep.
   */
  private final double[] parameters;

  /**
   * Поле, в которое сохраняется исходная кривая (если она была по сеткам) либо
   * null, если исходная кривая не по сеткам, тогда результат вычисляется методами
   * данного класса.
   */
  private final IGridFunction grid;
  private final int state = 0; // TODO: норм хранить состояние

  /**
   * Walks the chain three times: to flag vertical outliers, to count nodes, and to fill the arrays
   * and bounds. firstNode must lead the list, because the counting and copy loops run to the
   * list's end rather than stopping at lastNode.
   */
  private RasterizedCurveNew(CurveNode firstNode, CurveNode lastNode, double goyRangeLower, double goyRangeUpper,
                          double userLowerboundX, double userUpperboundX, double h, double l,
                          IGridFunction grid) {
    this.grid = grid;
    // если надо будет хранить исходную кривую: гибкость, свойства и пр.
    final Object initialCurve = null; // TODO: надо будет обдумать, а реально ли надо хранить?

    this.firstNode = firstNode;
    this.lastNode = lastNode;

    // The walk stops before lastNode, so lastNode never receives a status. Status 1 marks a y
    // above goyRangeUpper and status 2 marks a y below goyRangeLower.
    CurveNode node = this.firstNode;
    // Check if the out of bounds state happens!
    while (node != null && node != lastNode) {
      if (!node.isEmpty()) {
        if (node.getVector().y > goyRangeUpper) {
          node.setOutboundStatus(1);
        }
        if (node.getVector().y < goyRangeLower) {
          node.setOutboundStatus(2);
        }
      }
      node = node.nextNode();
    }

    int curveSize = 0;
    node = this.firstNode;
    while (node != null) {
      node = node.nextNode();
      curveSize++;
    }

    // Seeds are reversed extremes so the first non-null vector replaces all four. If every vector
    // is null, they stay at ±Double.MAX_VALUE.
    double boundRight = -Double.MAX_VALUE;
    double boundLeft = Double.MAX_VALUE;
    double boundTop = -Double.MAX_VALUE;
    double boundBottom = Double.MAX_VALUE;

    int index = 0;
    this.values = new Vector2D[curveSize];
    this.parameters = new double[curveSize];
    node = this.firstNode;
    while (node != null) {
      final Vector2D vector = node.getVector();
      this.values[index] = vector;
      this.parameters[index] = node.getParameter();
      if (vector != null) {
        if (vector.x > boundRight) boundRight = vector.x;
        if (vector.x < boundLeft) boundLeft = vector.x;
        if (vector.y > boundTop) boundTop = vector.y;
        if (vector.y < boundBottom) boundBottom = vector.y;
      }
      node = node.nextNode();
      index++;
    }
    if (isEmpty()) {
      this.bounds = EMPTY_BOUNDS;
    } else {
      this.bounds = new Rectangle2D.Double(0, 0, 0, 0);
      this.bounds.setFrameFromDiagonal(boundLeft, boundBottom, boundRight, boundTop);

      if (Utils.isRectangleInfinite(this.bounds)) {
        LOG.error("Locus bounds are infinite:" + this.bounds);
      }
    }
  }

  // @return true - there are no points on the rasterized curve
  public boolean isEmpty() {
    return firstNode == null && lastNode == null;
  }

  public Vector2D[] getValues() {
    return this.values;
  }

  public int getSize() {
    return this.values.length;
  }

  /**
   * Minimum distance from v to the polyline. Each pair of consecutive non-null points is treated
   * as a segment, and a non-null point that follows a null is measured as an isolated point. With
   * fewer than two values the loop never runs and Double.MAX_VALUE is returned.
   */
  public double ldistance(final Vector2D v) {
    double distance = Double.MAX_VALUE;
    for (int i = 1; i < this.values.length; i++) {
      final Vector2D vi = this.values[i];
      final Vector2D vim1 = this.values[i - 1];
      if (vi != null && vim1 != null) {
        final double newDistance = Utils.distanceToSegment(v, vim1, vi);
        if (newDistance < distance) {
          distance = newDistance;
        }
      }
      if (vim1 == null && vi != null) {
        final double newDistance = vi.ldistance(v);
        if (newDistance < distance) {
          distance = newDistance;
        }
      }
    }
    return distance;
  }

  public Rectangle2D getBounds() {
    return this.bounds;
  }

  public ICurveNode first() {
    return this.firstNode;
  }

  public ICurveNode last() {
    return this.lastNode;
  }

  public int getType() {
    return 0;
  }

  public Vector2D eval(double t) {
    // FIXME should never be null _or_ there should be rasterized curve instead
    if (this.grid != null) {
      return this.grid.eval(t);
    } else {
      return getValue(t);
    }
  }

  public IGridFunction getFunc() {
    return this.grid;
  }

  /**
   * The rasterized result is an unnormalised difference of neighbouring points. The numeric
   * fallback returns a unit vector instead.
   */
  public Vector2D tangent(double t) {
    // 1. получить нужный эппроксимированный вектор
    Vector2D result = rasterizeTangent(t);
    // 2. но если результат нулевой, то считаем производную от евалюэйта
    if (result == null && this.grid != null) {
      // FIXME есть 3 варианта - дифференциировать по сеткам,
      // по разности точек и по базисным функциям.
      Vector2D v1 = this.grid.eval(t);
      if (v1 != null) {
        double delta = 0.01;
        Vector2D prev = null;
        // Starting from the zero vector as prev keeps the first unit-length estimate from passing
        // the 1e-6 test, since its squared distance from zero is 1. The step halves from 0.01
        // until two successive directions agree or delta drops below 1e-10, which takes about 27
        // halvings.
        result = new Vector2D(0, 0);
        do {
          prev = result;
          Vector2D v2 = this.grid.eval(t + delta);
          if (v2 != null) {
            result = v2.diff(v1).norm();
          } else {
            result = null;
          }
          delta /= 2;
        } while (delta > 1e-10 && !(result != null && prev != null && result.distance2(prev) < 1e-6));
      }
    }
    return result;
  }

  // Tangent direction as the difference of neighbouring rasterized points.
  private Vector2D rasterizeTangent(double t) {
    // The range check guarantees that a missed binarySearch lands strictly between two stored
    // parameters, so both neighbour indices used below are in bounds.
    if (this.values.length == 0 || t < getRasterizeRangeLower() || t > getRasterizeRangeUpper()) {
      return null;
    }
    int index = Arrays.binarySearch(this.parameters, t);
    // the key found
    if (index >= 0) {
      // check if the point is not null

      Vector2D v = this.values[index];
      if (v == null) {
        return null;
      }
      // check previous
      if (index > 0 && this.values[index - 1] != null) {
        Vector2D prev = this.values[index - 1];
        return v.diff(prev);
      } else if (index < this.values.length - 1 && this.values[index + 1] != null) {
        Vector2D next = this.values[index + 1];
        return next.diff(v);
      } else {
        return null;
      }
    }

    // binarySearch returns -(insertion point) - 1. For parameters [0, 0.5, 1] and t = 0.7 it
    // returns -3, giving lowerIndex 1 and upperIndex 2.
    int lowerIndex = -index - 2;
    int upperIndex = -index - 1;

    Vector2D v1 = this.values[lowerIndex];
    Vector2D v2 = this.values[upperIndex];

    if (v1 == null || v2 == null) {
      return null;
    } else {
      return v2.diff(v1);
    }

  }

  public double toParametric(Vector2D pos) {
    // приоритет за предварительно растеризованной кривой
    // COMMENT можно просто эппроксимировать по группе точек.
    double result = toParametricRasterize(pos);
    if (this.grid != null) {
      result = this.grid.param(pos);
    }
    return result;
  }

  private double toParametricRasterize(Vector2D pos) {
    if (isEmpty()) {
      return Double.NaN;
    }
    int index = -1;
    double distance = Double.MAX_VALUE;
    // Finds the segment nearest to pos and records its end index. Because i starts at 1, any
    // segment found gives index ≥ 1, so index stays -1 only when no two consecutive points are
    // both non-null.
    for (int i = 1; i < this.values.length; i++) {
      Vector2D vi = this.values[i];
      Vector2D vim1 = this.values[i - 1];
      if (vi != null && vim1 != null) {
        double d = Line2D.ptSegDist(vim1.x, vim1.y, vi.x, vi.y, pos.x, pos.y);
        if (d < distance) {
          index = i;
          distance = d;
        }
      }
    }
    if (index > 0) {
      final double range1 = this.parameters[index - 1];
      final double range2 = this.parameters[index];
      final Vector2D v1 = this.values[index - 1];
      final Vector2D v2 = this.values[index];
      LOG.info("p1=" + range1 + " p2=" + range2 + " v1=" + v1 + " v2=" + v2);
      double param = Utils.pointToLineParametric(pos, v1, v2);
      // clamp it to the segment
      param = Math.min(Math.max(param, 0), 1);
      LOG.info("factor=" + param);

      // Maps the clamped projection factor onto the segment's parameter span. For parameters 0.2
      // and 0.4 with factor 0.25 the result is 0.25.
      return range1 + (range2 - range1) * param;
    } else {
      return Double.NaN;
    }
  }

  private double getRasterizeRangeUpper() {
    if (this.lastNode == null) {
      return Double.NaN;
    }
    return this.lastNode.getParameter();
  }

  public double getRangeLower() {
    // A grid-backed curve advertises an unbounded parameter range and leaves validity to grid.eval
    // returning non-null.
    if (this.grid != null) {
      return Double.NEGATIVE_INFINITY;
    } else {
      return getRasterizeRangeLower();
    }
  }

  public double getRangeUpper() {
    if (this.grid != null) {
      return Double.POSITIVE_INFINITY;
    } else {
      return getRasterizeRangeUpper();
    }
  }

  private double getRasterizeRangeLower() {
    if (this.firstNode == null) {
      return Double.NaN;
    }
    return firstNode.getParameter();
  }

  public boolean isParameterValid(double param) {
    return eval(param) != null;
  }

  /**
   * Like rasterizeTangent, it depends on the range check for valid neighbour indices. An exact hit
   * may return a null vector.
   */
  private Vector2D getValue(final double t) {
    if (this.values.length == 0 || t < getRasterizeRangeLower() || t > getRasterizeRangeUpper()) {
      return null;
    }

    int index = Arrays.binarySearch(this.parameters, t);

    // the key found
    if (index >= 0) {
      return this.values[index];
    }

    int lowerIndex = -index - 2;
    int upperIndex = -index - 1;

    Vector2D v1 = this.values[lowerIndex];
    Vector2D v2 = this.values[upperIndex];

    // In each branch that returns here at least one neighbour is null, so the result is null
    // whenever either neighbour is missing.
    if (v1 == null && v2 == null) {
      return null;
    } else if (v1 == null) {
      return v1;
    } else if (v2 == null) {
      return v2;
    }

    double t1 = this.parameters[lowerIndex];
    double t2 = this.parameters[upperIndex];

    final Vector2D diff = v2.diff(v1);

    // linear interpolation between the neighbouring points
    double parameter1 = (t - t1) / (t2 - t1);
    return new Vector2D(v1.x + diff.x * parameter1,
                        v1.y + diff.y * parameter1);
  }

  public boolean contains(Vector2D p) {
    // The result depends only on whether toParametricRasterize finds a segment with both ends
    // present; the distance from p is not compared with anything.
    return !Double.isNaN(toParametricRasterize(p));
  }

  //////////
  public static IRasterizedCurve rasterize(IVectorFunction initialCurve, double initialParam1, double initialParam2,
      double goyMin, double goyMax,
      double userMinX, double userMinY, double h, double l,
      int forcedSteps, double distX, int forcedModel, boolean forceNoRasterize) {
    // Две соответствующие точки стыка.
    CurveNode firstNode = createCurveNode(initialCurve, initialParam1);
    // insertAfter links the two end nodes so split can fill the chain between them.
    CurveNode lastNode = createCurveNode(initialCurve, initialParam2);
    firstNode.insertAfter(lastNode);
    // Установит их соединение.

    split(initialCurve, firstNode, lastNode, goyMin, goyMax, forcedSteps, h, l, distX, forcedModel);
    // решим сразу - будет ли эта кривая по сеткам либо алгоритмом
    final IGridFunction grid = forceNoRasterize ? null : (IGridFunction) initialCurve;
    // userMinX and userMinY arrive in the constructor's userLowerboundX and userUpperboundX slots.
    return new RasterizedCurveNew(firstNode, lastNode, goyMin, goyMax, userMinX, userMinY, h, l, grid);
  }

  //////////
  private static void split(IVectorFunction initialCurve,
      CurveNode firstNode, CurveNode lastNode,
      double goyRangeLower, double goyRangeUpper,
      int forcedSteps,
      double distX, double distX2, double distX3, int forcedModel) {
    // split receives rasterize's h, l and distX as distX, distX2 and distX3. Here distX2 feeds
    // detalize's distanceX2 and distX becomes its threshold.
    double from = firstNode.getParameter();
    double to = lastNode.getParameter();
    double step = (to - from) / forcedSteps;
    // step is zero only when both end parameters are equal. A forcedSteps of 0 gives an infinite
    // or NaN step instead, not this exception.
    if (step == 0) throw new IllegalArgumentException("Can't operate with 0 step!!");
    // Построит все соединенные линии.
    splitInitial(firstNode, from, step, to, initialCurve, 2);

    CurveNode node = firstNode;
    // next is captured before detalize runs, because detalize inserts nodes after node. Advancing
    // to the saved next therefore skips the freshly inserted ones and refines each seeded interval
    // exactly once.
    while (node.next() != null) {
      final CurveNode next = node.nextNode();
      detalize(initialCurve, node, next, goyRangeLower, goyRangeUpper, distX2, distX);
      node = next;
    }
  }

  private static void detalize(IVectorFunction initialCurve, CurveNode node1,
      CurveNode node2, final double goyRangeLower, final double goyRangeUpper, final double distanceX2, final double threshold) {
    // Recursion ends when the parameter interval is shorter than threshold/10, or when both ends
    // lie on the same side outside [goyRangeLower, goyRangeUpper].
    double initialLeft = node1.getParameter();
    double initialRight = node2.getParameter();
    // Если проваливаемся слишком глубоко, выходим.
    if (Math.abs(initialRight - initialLeft) < threshold/10) {
      return;
    }
    // Checking the outbounds
    if (!(node1.isEmpty() || node2.isEmpty())) {
      final double yLocus1 = node1.getVector().y;
      final double yLocus2 = node2.getVector().y;
      if ((yLocus1 > goyRangeUpper && yLocus2 > goyRangeUpper) || (yLocus1 < goyRangeLower && yLocus2 < goyRangeLower)) {
        return;
      }
    }

    double middleParameter = (initialLeft + initialRight) / 2;
    CurveNode middleNode = createCurveNode(initialCurve, middleParameter);
    node1.insertAfter(middleNode);
    // When any of the three samples is missing there is no chord to measure, so both halves are
    // split blindly until the interval limit ends the recursion.
    if (node1.isEmpty() || middleNode.isEmpty() || node2.isEmpty()) {
      // Add more detailization before giving it up.
      detalize(initialCurve, node1, middleNode, goyRangeLower, goyRangeUpper, distanceX2, threshold);
      detalize(initialCurve, middleNode, node2, goyRangeLower, goyRangeUpper, distanceX2, threshold);
      return;
    }

    // Dividing the half-interval by 2.1 rather than 2 puts the probes strictly inside range/4 of
    // each end. For [0,1] they land near 0.238 and 0.762, outside the [0.25, 0.75] band where
    // correctMiddle can place the new middle, so inserting them keeps the chain's parameters
    // ascending.
    final double CONST_DEVIATION_FACTOR = 2.1;

    // Now split the deficient pieces and correct the linear node.
    Vector2D vVector = middleNode.getVector();
    Vector2D v1Vector = node1.getVector();
    Vector2D v2Vector = node2.getVector();
    double distanceX = Utils.distanceToSegment(vVector, v1Vector, v2Vector);

    // p1,p2 - это левая и правая пробные точки.
    double p1mid = middleParameter - initialLeft;
    double p2mid = initialRight - middleParameter;
    double dev1 = p1mid / CONST_DEVIATION_FACTOR;
    double dev2 = p2mid / CONST_DEVIATION_FACTOR;
    double p1 = initialLeft + dev1;
    double p2 = initialRight - dev2;

    // Режем слева и справа и проверяем отклонение от хорды.
    CurveNode leftNode = createCurveNode(initialCurve, p1);
    CurveNode rightNode = createCurveNode(initialCurve, p2);
    double distanceXLeft = Utils.distanceToSegment(leftNode.getVector(), node1.getVector(), middleNode.getVector());
    double distanceXRight = Utils.distanceToSegment(rightNode.getVector(), middleNode.getVector(), node2.getVector());
    // Root of the summed squares of the two probe deviations, halved, used to judge both halves
    // together.
    double distanceXIntegral = Math.sqrt(distanceXLeft * distanceXLeft + distanceXRight * distanceXRight) / 2;
    CurveNode newMiddleNode = correctMiddle(initialCurve, distanceXLeft, distanceXRight, initialLeft,
                                            initialRight, middleNode);

    // The replacement middle is inserted after node1 just as the old one was, so later insertions
    // see node1, newMiddleNode, node2 in order.
    middleNode.delete();
    node1.insertAfter(newMiddleNode);
    // A middle far from the chord refines both halves. If the halves together deviate little, both
    // probes are accepted as nodes. Otherwise each half either takes its probe or is refined on
    // its own.
    if (distanceX > threshold) {
      // 1.
      detalize(initialCurve,
               node1, newMiddleNode, goyRangeLower, goyRangeUpper, distanceX2, threshold);
      // 2.
      detalize(initialCurve,
               newMiddleNode, node2, goyRangeLower, goyRangeUpper, distanceX2, threshold);
    } else if (distanceXIntegral <= threshold) {
      node1.insertAfter(leftNode);
      newMiddleNode.insertAfter(rightNode);
    } else {
      // Для каждой половины либо добавляем пробную точку, либо разбиваем дальше.
      if (distanceXLeft < threshold) {
        node1.insertAfter(leftNode);
      } else {
        detalize(initialCurve,
                 node1, newMiddleNode, goyRangeLower, goyRangeUpper, distanceX2, threshold);
      }
      if (distanceXRight < threshold) {
        node2.insertBefore(rightNode);
      } else {
        detalize(initialCurve,
                 newMiddleNode, node2, goyRangeLower, goyRangeUpper, distanceX2, threshold);
      }
    }
  }

  /**
   * Moves the middle parameter toward the half whose probe deviated more. The result is left +
   * range/4 + range/2 × dR/(dL + dR), which stays within [left + range/4, left + 3·range/4]. For
   * [0,1] with dL = 3 and dR = 1 the factor is 0.25, giving 0.375, left of the midpoint.
   */
  private static CurveNode correctMiddle(IVectorFunction initialCurve,
      final double distanceXLeft, final double distanceXRight, final double initialLeft, final double initialRight,
      CurveNode middleNode) {
    if (Utils.isZero(distanceXLeft) && Utils.isZero(distanceXRight)) {
      // Nothing to change.
      return middleNode;
    }
    double deltaRightFromMiddle = (initialRight - initialLeft) * 0.5;
    double deltaRight = (initialRight - initialLeft) * 0.25;
    double deltaLeftOffset = deltaRight;
    double factor = (distanceXRight / (distanceXLeft + distanceXRight));
    double resultParam = initialLeft + deltaLeftOffset + deltaRightFromMiddle * factor;
    if (distanceXLeft > distanceXRight) {
      assert (resultParam < (initialLeft + initialRight) / 2);
    } else {
      assert (resultParam > (initialLeft + initialRight) / 2);
    }
    return createCurveNode(initialCurve, resultParam);
  }

  /**
   * Inserts a node at each step strictly inside the end parameters, skipping parameters where eval
   * returns null. For 0 to 1 in 4 steps it adds 0.25, 0.5 and 0.75. It returns subgroupCount plus
   * the number of nodes added.
   */
  private static int splitInitial(CurveNode firstNode, double initialParam1, double step, double initialParam2,
      IVectorFunction initialCurve,
      int subgroupCount) {
    CurveNode nowNode = firstNode;
    double t = initialParam1 + step;
    while (t <= initialParam2 - step) {
      if (initialCurve.eval(t) != null) {
        CurveNode currentNode = createCurveNode(initialCurve, t);
        nowNode.insertAfter(currentNode);
        nowNode = currentNode;
        subgroupCount++;
      }
      t += step;
    }
    return subgroupCount;
  }

  /**
   * Samples the curve once at t. The stored vector may be null.
   */
  private static CurveNode createCurveNode(IVectorFunction initialCurve, final double t) {
    return new CurveNode(initialCurve.eval(t), t);
  }

}
