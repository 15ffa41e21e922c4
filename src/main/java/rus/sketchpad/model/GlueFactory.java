/*
 * Builds the "glue" objects that tie a point to an intersection of two curves, choosing a glue
 * class by the concrete types of the curves: line, arc, locus, or any other parametric curve.
 * applyGlue stores a glue on an existing point and picks the intersection branch on the side of a
 * given nearest position. applyIntersection computes that intersection once and passes the
 * position to SheetObjects.glueToFreePosition. createIntersectionPoints makes fresh points on a
 * sheet, one per possible intersection, each with its own glue. Mirrored pairs such as arc-line
 * and line-arc are reordered so the helper methods always receive the same argument order.
 */
package rus.sketchpad.model;

import glue.CurveLineIntersectionGlue;
import glue.LineLocusGlue;
import glue.LinesIntersectionGlue;
import glue.ArcLocusIntersectionGlue;
import glue.ArcsIntersectionGlue;
import glue.CurvesIntersectionGlue;
import glue.LocusIntersectionGlue;
import glue.NearestPointStrategy;

import locus.LocusObject;

import gnu.trove.THashSet;

import java.util.Set;

import rus.sketchpad.global.ISheet;

/**
 * Glue factory
 */
public final class GlueFactory {
    public interface Intersector {
    }

    /**
     * Not instantiable; every member is static.
     */
    private GlueFactory() {
    }

    /**
     * The instanceof chain is tested in order, so a curve matching several interfaces takes the
     * first branch that fits. Any pair not listed, for example an arc with a generic parametric
     * curve, falls through to the generic CurvesIntersectionGlue, which takes no nearest position.
     */
    public static void applyGlue(IPointObject pointObject, IParametricCurveObject firstCurve,
                                 IParametricCurveObject secondCurve, Vector2D nearestPosition) {
        //line-line
        if (firstCurve instanceof ILineObject &&
                secondCurve instanceof ILineObject) {
            ILineObject firstLine = (ILineObject) firstCurve;
            ILineObject secondLine = (ILineObject) secondCurve;
            pointObject.setGlue(createLineLineGlue(firstLine,
                    secondLine));
        }
        //line-arc
        else if (firstCurve instanceof ILineObject &&
                secondCurve instanceof IArcObject) {
            ILineObject line = (ILineObject) firstCurve;
            IArcObject arc = (IArcObject) secondCurve;
            // Both line-arc and arc-line pass the line first, so the glue is the same whichever
            // curve the caller gave first.
            pointObject.setGlue(createLineArcGlue(line, arc, nearestPosition));
        }
        //arc-line
        else if (firstCurve instanceof IArcObject &&
                secondCurve instanceof ILineObject) {
            ILineObject line = (ILineObject) secondCurve;
            IArcObject arc = (IArcObject) firstCurve;
            pointObject.setGlue(createLineArcGlue(line, arc, nearestPosition));
        }
        //arc-arc
        else if (firstCurve instanceof IArcObject &&
                secondCurve instanceof IArcObject) {
            IArcObject firstArc = (IArcObject) firstCurve;
            IArcObject secondArc = (IArcObject) secondCurve;
            pointObject.setGlue(createArcArcGlue(firstArc, secondArc, nearestPosition));
        }
        //line-locus
        else if (firstCurve instanceof ILineObject &&
                secondCurve instanceof LocusObject) {
            ILineObject line = (ILineObject) firstCurve;
            LocusObject locus = (LocusObject) secondCurve;
            // Both locus-line orders go through createPolyLineGlue with the locus first; the
            // helper then swaps them for the glue constructor.
            pointObject.setGlue(createPolyLineGlue(locus, line, nearestPosition));
        }
        //locus-line
        else if (secondCurve instanceof ILineObject &&
                firstCurve instanceof LocusObject) {
            ILineObject line = (ILineObject) secondCurve;
            LocusObject locus = (LocusObject) firstCurve;
            pointObject.setGlue(createPolyLineGlue(locus, line, nearestPosition));
        }
        //arc-locus
        else if (firstCurve instanceof IArcObject &&
                secondCurve instanceof LocusObject) {
            IArcObject arc = (IArcObject) firstCurve;
            LocusObject locus = (LocusObject) secondCurve;
            pointObject.setGlue(createPolyArcGlue(locus, arc, nearestPosition));
        }
        //locus-arc
        else if (secondCurve instanceof IArcObject &&
                firstCurve instanceof LocusObject) {
            IArcObject arc = (IArcObject) secondCurve;
            LocusObject locus = (LocusObject) firstCurve;
            pointObject.setGlue(createPolyArcGlue(locus, arc, nearestPosition));
        }
        //locus-locus
        else if (firstCurve instanceof LocusObject &&
                secondCurve instanceof LocusObject) {
            LocusObject firstLocus = (LocusObject) firstCurve;
            LocusObject secondLocus = (LocusObject) secondCurve;
            pointObject.setGlue(createPolyPolyGlue(firstLocus, secondLocus, nearestPosition));
        }
        //generic
        else {
            // No branch choice is made here: nearestPosition is ignored for unrecognised curve
            // pairs.
            pointObject.setGlue(createGlue(firstCurve, secondCurve));
        }
    }

    public static CurvesIntersectionGlue createGlue(IParametricCurveObject firstCurve,
                                                    IParametricCurveObject secondCurve) {
        // Generic fallback glue for curve pairs that have no specialised intersection class.
        return new CurvesIntersectionGlue(firstCurve, secondCurve);
    }

    public static LinesIntersectionGlue createLineLineGlue(ILineObject firstLine, ILineObject secondLine) {
        LinesIntersectionGlue glue = new LinesIntersectionGlue(firstLine, secondLine);

        return glue;
    }

    public static CurveLineIntersectionGlue createLineArcGlue(ILineObject line,
                                                              IArcObject arc, Vector2D nearestPosition) {
        // The line parameter of the arc centre splits the line into two halves, one for each of
        // the two intersection points. If the parameter of nearestPosition is below it, reversed
        // is true. Example: centre at parameter 2.0 and position at 1.5 gives true; a position at
        // exactly 2.0 gives false. applyIntersection shows that reversed selects intersection
        // index 0 and false selects index 1.
        double center = line.toParametric(arc.getCenter());
        boolean reversed = line.toParametric(nearestPosition) < center;

        CurveLineIntersectionGlue glue = new CurveLineIntersectionGlue(line, arc, reversed);

        return glue;
    }

    public static ArcsIntersectionGlue createArcArcGlue(IArcObject firstArc, IArcObject secondArc,
                                                        Vector2D nearestPosition) {
        Vector2D center = firstArc.getCenter();
        // Both differences start from the first centre, so the sign of their cross product does
        // not depend on which way diff subtracts. Negating both vectors leaves the product
        // unchanged.
        Vector2D diff = center.diff(secondArc.getCenter());
        Vector2D diff2 = center.diff(nearestPosition);

        // The sign of the 2D cross product tells on which side of the line through the two centres
        // nearestPosition lies; the two circle intersections lie on opposite sides of that line.
        // Example: diff (1,0) and diff2 (0,1) give 1 ≥ 0, so reversed is true; a position on the
        // centre line (product 0) also counts as reversed.
        boolean reversed = (diff.x * diff2.y - diff.y * diff2.x) >= 0;

        // The second arc is passed first here, and applyIntersection uses the same order.
        // createIntersectionPoints passes the first arc first.
        ArcsIntersectionGlue glue = new ArcsIntersectionGlue(secondArc, firstArc, reversed);

        return glue;
    }

    public static ArcLocusIntersectionGlue createPolyArcGlue(LocusObject polyObject, IArcObject arc,
                                                             Vector2D nearestPosition) {
        // Loci can meet an arc any number of times, so the branch is a root index rather than a
        // flag. The index nearest to the position is fixed now, and the same position is also
        // stored on the glue through a NearestPointStrategy.
        int nearestRoot = ArcLocusIntersectionGlue.nearestRootIndex(arc, polyObject, nearestPosition);
        ArcLocusIntersectionGlue glue = new ArcLocusIntersectionGlue(arc, polyObject, nearestRoot);

        glue.setChoiceStrategy(new NearestPointStrategy(nearestPosition));

        return glue;
    }

    public static LineLocusGlue createPolyLineGlue(LocusObject polyObject, ILineObject line,
                                                   Vector2D nearestPosition) {
        // Same pattern as createPolyArcGlue. The parameters take the locus first, but the glue
        // constructor and nearestRootIndex take the line first.
        int nearestRoot = LineLocusGlue.nearestRootIndex(line, polyObject, nearestPosition);
        LineLocusGlue glue = new LineLocusGlue(line, polyObject, nearestRoot);

        glue.setChoiceStrategy(new NearestPointStrategy(nearestPosition));

        return glue;
    }

    public static LocusIntersectionGlue createPolyPolyGlue(LocusObject firstPoly,
                                                           LocusObject secondPoly, Vector2D nearestPosition) {
        // Same pattern for two loci: initial root index nearest to the position, plus a
        // NearestPointStrategy carrying that position.
        int nearestRoot = LocusIntersectionGlue.nearestRootIndex(firstPoly, secondPoly, nearestPosition);
        LocusIntersectionGlue glue = new LocusIntersectionGlue(firstPoly, secondPoly, nearestRoot);

        glue.setChoiceStrategy(new NearestPointStrategy(nearestPosition));

        return glue;
    }

    /**
     * Applies intersection glue
     *
     * @param pointObject    point object
     * @param firstCurve     first curve
     * @param secondCurve    second curve
     * @param nearestPosition   nearest point
     */
    public static void applyIntersection(IPointObject pointObject, IParametricCurveObject firstCurve,
                                         IParametricCurveObject secondCurve, Vector2D nearestPosition) {
        //line-line
        if (firstCurve instanceof ILineObject &&
                secondCurve instanceof ILineObject) {
            ILineObject firstLine = (ILineObject) firstCurve;
            ILineObject secondLine = (ILineObject) secondCurve;
            // Unlike applyGlue, no glue object is built in any of the recognised branches; the
            // intersection position is computed here and handed to
            // SheetObjects.glueToFreePosition.
            SheetObjects.glueToFreePosition( pointObject, LinesIntersectionGlue.intersection(firstLine, secondLine));
        }
        //line-arc
        else if (firstCurve instanceof ILineObject &&
                secondCurve instanceof IArcObject) {
            ILineObject line = (ILineObject) firstCurve;
            IArcObject arc = (IArcObject) secondCurve;

            double center = line.toParametric(arc.getCenter());
            // Same side test as createLineArcGlue: a position below the centre's line parameter
            // maps to intersection index 0, otherwise to index 1.
            boolean reversed = line.toParametric(nearestPosition) < center;

            SheetObjects.glueToFreePosition( pointObject,
                    CurveLineIntersectionGlue.intersection(line, arc, reversed ? 0 : 1));
        }
        //arc-line
        else if (firstCurve instanceof IArcObject &&
                secondCurve instanceof ILineObject) {
            ILineObject line = (ILineObject) secondCurve;
            IArcObject arc = (IArcObject) firstCurve;

            double parametric = line.toParametric(arc.getCenter());

            // Same test as the line-arc branch, with the curves swapped so that
            // CurveLineIntersectionGlue always gets the line first.
            boolean reversed = line.toParametric(nearestPosition) < parametric;

            SheetObjects.glueToFreePosition( pointObject, CurveLineIntersectionGlue.intersection((ILineObject) secondCurve,
                    (IArcObject) firstCurve, reversed ? 0 : 1));
        }
        //arc-arc
        else if (firstCurve instanceof IArcObject &&
                secondCurve instanceof IArcObject) {
            IArcObject firstArc = (IArcObject) firstCurve;
            IArcObject secondArc = (IArcObject) secondCurve;

            Vector2D center = firstArc.getCenter();
            Vector2D diff = center.diff(secondArc.getCenter());
            Vector2D diff2 = center.diff(nearestPosition);

            // Same cross-product side test as createArcArcGlue; a zero product (position on the
            // centre line) maps to index 0.
            boolean reversed = (diff.x * diff2.y - diff.y * diff2.x) >= 0;

            SheetObjects.glueToFreePosition( pointObject, ArcsIntersectionGlue.intersection(secondArc, firstArc, reversed ? 0 : 1));
        }
        //line-locus
        else if (firstCurve instanceof ILineObject &&
                secondCurve instanceof LocusObject) {
            ILineObject line = (ILineObject) firstCurve;
            LocusObject locus = (LocusObject) secondCurve;
            // All roots are computed and the one nearest the position is used; the line branches
            // pass the locus first to LineLocusGlue.roots.
            Vector2D[] roots = LineLocusGlue.roots(locus, line);
            int nearestRoot = nearestRootIndex(roots, nearestPosition);

            // nearestRootIndex returns -1 only for an empty roots array, i.e. the curves do not
            // meet; a null position is then passed on.
            if (nearestRoot < 0) {
                // The cast fixes the type of the null argument so the call binds to the
                // glueToFreePosition that takes a Vector2D.
                SheetObjects.glueToFreePosition( pointObject, (Vector2D) null);
            }
            else {
                SheetObjects.glueToFreePosition( pointObject, roots[nearestRoot]);
            }
        }
        //locus-line
        else if (secondCurve instanceof ILineObject &&
                firstCurve instanceof LocusObject) {
            ILineObject line = (ILineObject) secondCurve;
            LocusObject locus = (LocusObject) firstCurve;
            Vector2D[] roots = LineLocusGlue.roots(locus, line);
            int nearestRoot = nearestRootIndex(roots, nearestPosition);

            if (nearestRoot < 0) {
                SheetObjects.glueToFreePosition( pointObject, (Vector2D) null);
            }
            else {
                SheetObjects.glueToFreePosition( pointObject, roots[nearestRoot]);
            }
        }
        //arc-locus
        else if (firstCurve instanceof IArcObject &&
                secondCurve instanceof LocusObject) {
            IArcObject arc = (IArcObject) firstCurve;
            LocusObject locus = (LocusObject) secondCurve;
            // Arc-locus roots, with the locus as first argument; the nearest one is chosen the
            // same way as in the line branches.
            Vector2D[] roots = ArcLocusIntersectionGlue.roots(locus, arc);
            int nearestRoot = nearestRootIndex(roots, nearestPosition);

            if (nearestRoot < 0) {
                SheetObjects.glueToFreePosition( pointObject, (Vector2D) null);
            }
            else {
                SheetObjects.glueToFreePosition( pointObject, roots[nearestRoot]);
            }
        }
        //locus-arc
        else if (secondCurve instanceof IArcObject &&
                firstCurve instanceof LocusObject) {
            IArcObject arc = (IArcObject) secondCurve;
            LocusObject locus = (LocusObject) firstCurve;
            Vector2D[] roots = ArcLocusIntersectionGlue.roots(locus, arc);
            int nearestRoot = nearestRootIndex(roots, nearestPosition);

            if (nearestRoot < 0) {
                SheetObjects.glueToFreePosition( pointObject, (Vector2D) null);
            }
            else {
                SheetObjects.glueToFreePosition( pointObject, roots[nearestRoot]);
            }
        }
        //locus-locus
        else if (firstCurve instanceof LocusObject &&
                secondCurve instanceof LocusObject) {
            LocusObject locus = (LocusObject) firstCurve;
            LocusObject locus1 = (LocusObject) secondCurve;
            // Both loci are passed in the caller's order; an empty result again leads to a null
            // position.
            Vector2D[] roots = LocusIntersectionGlue.roots(locus, locus1);
            int nearestRoot = nearestRootIndex(roots, nearestPosition);

            if (nearestRoot < 0) {
                SheetObjects.glueToFreePosition( pointObject, (Vector2D) null);
            }
            else {
                SheetObjects.glueToFreePosition( pointObject, roots[nearestRoot]);
            }
        }
        //generic
        else {
            // Unrecognised pairs get a live generic glue instead of a computed position, matching
            // the fallback in applyGlue.
            pointObject.setGlue(createGlue(firstCurve, secondCurve));
        }
    }

    /**
     * Creates points with distinct labels
     *
     * @param sheet sheet
     * @param count count
     * @return points
     */
    private static IPointObject[] create(ISheet sheet, int count) {
        // A count of 0 yields an empty array and creates no points.
        IPointObject[] points = new IPointObject[count];
        Set exist = new THashSet(count);

        for (int i = 0; i < count; ++i) {
            // createPoint receives the labels already used in this batch, and each new label is
            // added right after, so every later point in the loop gets a label distinct from the
            // earlier ones.
            points[i] = SheetObjects.createPoint(sheet, exist);
            exist.add(points[i].getLabel());
        }

        return points;
    }

    /**
     * Creates intersection points
     *
     * @param sheet          sheet
     * @param firstCurve     first curve
     * @param secondCurve    second curve
     * @return points
     */
    public static IPointObject[] createIntersectionPoints(ISheet sheet,
                                                          IParametricCurveObject firstCurve, IParametricCurveObject secondCurve) {
        //line-line
        if (firstCurve instanceof ILineObject &&
                secondCurve instanceof ILineObject) {
            ILineObject firstLine = (ILineObject) firstCurve;
            ILineObject secondLine = (ILineObject) secondCurve;
            // Two lines have at most one intersection, so a single point is made, unlabelled, via
            // createEmptyPoint.
            IPointObject[] points = new IPointObject[1];
            points[0] = SheetObjects.createEmptyPoint(sheet);
            points[0].setGlue((createLineLineGlue(firstLine, secondLine)));
            return points;
        }
        //line-arc
        else if (firstCurve instanceof ILineObject &&
                secondCurve instanceof IArcObject) {
            ILineObject line = (ILineObject) firstCurve;
            IArcObject arc = (IArcObject) secondCurve;

            IPointObject[] points = create(sheet, 2);

            // Two points are always created, one per branch (true and false), whether or not the
            // line actually meets the arc.
            points[0].setGlue(new CurveLineIntersectionGlue(line, arc, true));
            points[1].setGlue(new CurveLineIntersectionGlue(line, arc, false));

            return points;
        }
        //arc-line
        else if (firstCurve instanceof IArcObject &&
                secondCurve instanceof ILineObject) {
            ILineObject line = (ILineObject) secondCurve;
            IArcObject arc = (IArcObject) firstCurve;

            IPointObject[] points = create(sheet, 2);

            points[0].setGlue(new CurveLineIntersectionGlue(line, arc, true));
            points[1].setGlue(new CurveLineIntersectionGlue(line, arc, false));

            return points;
        }
        //arc-arc
        else if (firstCurve instanceof IArcObject &&
                secondCurve instanceof IArcObject) {
            IArcObject firstArc = (IArcObject) firstCurve;
            IArcObject secondArc = (IArcObject) secondCurve;

            IPointObject[] points = create(sheet, 2);

            // Both intersection branches of the two arcs get a point; here the arcs keep the
            // caller's order.
            points[0].setGlue(new ArcsIntersectionGlue(firstArc, secondArc, true));
            points[1].setGlue(new ArcsIntersectionGlue(firstArc, secondArc, false));

            return points;
        }
        //line-locus
        else if (firstCurve instanceof ILineObject &&
                secondCurve instanceof LocusObject) {
            ILineObject line = (ILineObject) firstCurve;
            LocusObject locus = (LocusObject) secondCurve;

            // The number of points equals the current number of line-locus roots. Each point is
            // glued to a fixed root index 0 to roots-1, and no roots means an empty array.
            int roots = LineLocusGlue.rootsCount(line, locus);
            IPointObject[] points = create(sheet, roots);

            for (int i = 0; i < roots; ++i) {
                points[i].setGlue(new LineLocusGlue(line, locus, i));
            }

            return points;
        }
        //locus-line
        else if (secondCurve instanceof ILineObject &&
                firstCurve instanceof LocusObject) {
            ILineObject line = (ILineObject) secondCurve;
            LocusObject locus = (LocusObject) firstCurve;

            int roots = LineLocusGlue.rootsCount(line, locus);
            IPointObject[] points = create(sheet, roots);

            for (int i = 0; i < roots; ++i) {
                points[i].setGlue(new LineLocusGlue(line, locus, i));
            }

            return points;
        }
        //arc-locus
        else if (firstCurve instanceof IArcObject &&
                secondCurve instanceof LocusObject) {
            IArcObject arc = (IArcObject) firstCurve;
            LocusObject locus = (LocusObject) secondCurve;

            // Same per-root construction for an arc and a locus, with the arc first in both the
            // count and the glue.
            int roots = ArcLocusIntersectionGlue.rootsCount(arc, locus);
            IPointObject[] points = create(sheet, roots);

            for (int i = 0; i < roots; ++i) {
                points[i].setGlue(new ArcLocusIntersectionGlue(arc, locus, i));
            }

            return points;
        }
        //locus-arc
        else if (secondCurve instanceof IArcObject &&
                firstCurve instanceof LocusObject) {
            IArcObject arc = (IArcObject) secondCurve;
            LocusObject locus = (LocusObject) firstCurve;

            int roots = ArcLocusIntersectionGlue.rootsCount(arc, locus);
            IPointObject[] points = create(sheet, roots);

            for (int i = 0; i < roots; ++i) {
                points[i].setGlue(new ArcLocusIntersectionGlue(arc, locus, i));
            }

            return points;
        }
        //locus-locus
        else if (firstCurve instanceof LocusObject &&
                secondCurve instanceof LocusObject) {
            LocusObject locus = (LocusObject) firstCurve;
            LocusObject locus1 = (LocusObject) secondCurve;

            // The locus-locus count comes from rootsNumber. Each point gets its own root index in
            // the caller's curve order.
            int roots = LocusIntersectionGlue.rootsNumber(locus, locus1);
            IPointObject[] points = create(sheet, roots);

            for (int i = 0; i < roots; ++i) {
                points[i].setGlue(new LocusIntersectionGlue(locus, locus1, i));
            }

            return points;
        }
        //generic
        else {
            // Fallback: one unlabelled point carrying the generic curves glue.
            IPointObject[] points = new IPointObject[1];
            points[0] = SheetObjects.createEmptyPoint(sheet);
            points[0].setGlue((createGlue(firstCurve, secondCurve)));
            return points;
        }
    }

    /**
     * Returns index of the nearest root, or -1 if roots list is empty
     *
     * @param roots            roots list
     * @param nearestPosition nearest point
     * @return nearest root
     */
    public static int nearestRootIndex(Vector2D[] roots, Vector2D nearestPosition) {
        // Starting at MAX_VALUE means the first finite distance always wins; position stays -1 if
        // the array is empty.
        double distance = Double.MAX_VALUE;
        int position = -1;

        for (int i = 0; i < roots.length; i++) {
            //get distance
            double pointDistance = nearestPosition.distance2(roots[i]);

            //compare with the smallest
            if (pointDistance < distance) {
                // The strict comparison keeps the earlier index when two roots are equally near.
                distance = pointDistance;
                position = i;
            }
        }

        return position;
    }
}
