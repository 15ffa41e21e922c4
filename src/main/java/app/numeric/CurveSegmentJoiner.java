/*
 * Post-processes curves from a finder built by LeafFinders. traceCurves takes the delegate's
 * polylines, discards those no longer than the precision, then greedily stitches the rest whose
 * ends lie within twice the precision. Stitching prefers pairs whose end tangents agree within
 * angleTolerance and falls back to end distance alone. Bounds and iteration settings go straight
 * to the delegate.
 */
package app.numeric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import expr.Group;
import geom.leaf.LeafFinders;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.helpers.runtime.Runtime;
import rus.sketchpad.model.Vector2D;

/**
 * Another implementation of the CurveFinder interface.
 * Отбрасывает слишком короткие сегменты другого CurveFinder и склеивает
 * сегменты с близкими концами.
 */
public class CurveSegmentJoiner implements CurveFinder {

    /**
     * Finder that does the actual tracing; both setters forward to it.
     */
    private final CurveFinder delegate;

    /**
     * Allowed difference between tangent angles for a join to count as smooth, compared against 0,
     * Math.PI and 2 * Math.PI.
     */
    private final double angleTolerance;

    /**
     * Constructor
     *
     * @param f            expression to be traced
     * @param leafFinderER leaf finderer
     * @param bounds       bounds
     * @param iterations   max. number of iterations
     * @param threshold1   linear threshold
     * @param threshold2   quadratic threshold
     * @param a            determines whether two segments can be joined
     */
    public CurveSegmentJoiner(Group f, Runtime leafFinderER, List warnings,
                              Range[] bounds, int iterations,
                              double threshold1, double threshold2, double a) {
        delegate = LeafFinders.createFinder(f, leafFinderER,
                warnings, bounds, iterations, threshold1, threshold2);
        angleTolerance = a;
    }

    /**
     * Sets the maximum number of iterations used by this CurveFinder.
     */
    public void setMaxmimumIterations(int iterations) {
        delegate.setMaxmimumIterations(iterations);
    }

    public void setBounds(Range[] bounds) {
        delegate.setBounds(bounds);
    }

    public List traceCurves(double precision) {
        List l = delegate.traceCurves(precision);
        // откинем слишком короткие
        List l2 = new ArrayList(l.size());
        for (Iterator it = l.iterator(); it.hasNext();) {
            Polyline polyline = (Polyline) it.next();
            // Strict comparison: with precision 0.01 a polyline of length exactly 0.01 is dropped,
            // and the survivors are joined with a gap tolerance of 0.02.
            if (polyline.length() > precision) {
                l2.add(polyline);
            }
        }
        // 'stitching' segments
        return joinSegments(l2, 2 * precision);
    }


    /**
     Склеивание всех возможных сегментов.
     */
    private List joinSegments(List l, double precision) {
        // Output list; l is the input and is consumed as segments are joined or moved over.
        ArrayList l2 = new ArrayList(l.size());
        boolean joined;
        // Each pass removes exactly one input segment, by a join or by moving it, so the loop runs
        // l.size() + 1 times. The first pass always moves l[0] because the output starts empty.
        // Input segments are only joined onto output segments, never output onto output.
        do {
            // сперва соединим совпадающие по углу
            joined = tryJoin(l, l2, precision);
            if (!joined) {
                // не вышло - соединим без проверки угла
                joined = tryJoinUnchecked(l, l2, precision);
            }
            // Only when neither kind of join is possible does a segment pass through unchanged and
            // start a new output chain.
            if (!joined && !l.isEmpty()) {
                // переносим сегмент как есть
                l2.add(l.remove(0));
                joined = true;
            }
        } while (joined);
        l2.trimToSize();
        return l2;
    }

    /**
     * Tries every input/output pair and performs the first join whose ends meet within precision
     * and whose tangents agree; the joined result goes to the output and both parts are removed.
     */
    private boolean tryJoin(List l, List l2, double precision) {
        for (Iterator it = l.iterator(); it.hasNext();) {
            Polyline polyline1 = (Polyline) it.next();
            for (Iterator iterator = l2.iterator(); iterator.hasNext();) {
                Polyline polyline2 = (Polyline) iterator.next();
                boolean joined = false;
                // четыре варианта стыковки концов
                if (precision >= MathUtils.distance(polyline2.getEnd(), polyline1.getStart())
                        && isAngleCompatible(polyline2, polyline1, 1, 0, precision)) {
                    l2.add(polyline2.append(polyline1));
                    joined = true;
                } else if (precision >= MathUtils.distance(polyline2.getEnd(), polyline1.getEnd())
                        && isAngleCompatible(polyline2, polyline1, 1, 1, precision)) {
                    l2.add(polyline2.append(polyline1.reverse()));
                    joined = true;
                } else if (precision >= MathUtils.distance(polyline2.getStart(), polyline1.getStart())
                        && isAngleCompatible(polyline2, polyline1, 0, 0, precision)) {
                    l2.add(polyline1.reverse().append(polyline2));
                    joined = true;
                } else if (precision >= MathUtils.distance(polyline2.getStart(), polyline1.getEnd())
                        && isAngleCompatible(polyline2, polyline1, 0, 1, precision)) {
                    l2.add(polyline1.append(polyline2));
                    joined = true;
                }
                if (joined) {
                    // удаляем склеенные сегменты
                    l2.remove(polyline2);
                    l.remove(polyline1);
                    // Returning at once matters: both lists were just modified, so neither
                    // iterator may be advanced again.
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Склеивание сегментов с близкими концами без проверки углов.
     */
    private boolean tryJoinUnchecked(List l, List l2, double precision) {
        for (Iterator it = l.iterator(); it.hasNext();) {
            Polyline currentArc = (Polyline) it.next();
            for (Iterator iterator = l2.iterator(); iterator.hasNext();) {
                Polyline polyline = (Polyline) iterator.next();
                boolean joined = false;
                if (precision >= MathUtils.distance(polyline.getEnd(), currentArc.getStart())) {
                    l2.add(polyline.append(currentArc));
                    joined = true;
                } else if (precision >= MathUtils.distance(polyline.getEnd(), currentArc.getEnd())) {
                    l2.add(polyline.append(currentArc.reverse()));
                    joined = true;
                } else if (precision >= MathUtils.distance(polyline.getStart(), currentArc.getStart())) {
                    l2.add(currentArc.reverse().append(polyline));
                    joined = true;
                } else if (precision >= MathUtils.distance(polyline.getStart(), currentArc.getEnd())) {
                    l2.add(currentArc.append(polyline));
                    joined = true;
                }
                if (joined) {
                    l2.remove(polyline);
                    l.remove(currentArc);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Проверка совпадения угла
     */
    private boolean isAngleCompatible(Polyline a1, Polyline a2, int from, int to, double precision) {
        double phi1 = Vector2D.phi(a1.tangentAt(a1.getParameterRange()[from], precision));
        double phi2 = Vector2D.phi(a2.tangentAt(a2.getParameterRange()[to], precision));
        double diff = Math.abs(phi1 - phi2);
        return diff <= angleTolerance
                || Math.abs(diff - Math.PI) <= angleTolerance
                || Math.abs(diff - 2 * Math.PI) <= angleTolerance;
    }

}
