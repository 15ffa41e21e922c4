/*
 * Turns a parametric curve into a linked chain of RasterNode points over the parameter ranges
 * added with addSegment, then wraps the chain in a LocusImpl. rasterize gives each range a share
 * of the requested sample count and samples it uniformly. It then hands each pair of neighbouring
 * samples to refine, which recursively bisects spans whose points stray more than precision from
 * the chord, closes in on where the curve becomes undefined, and skips spans lying wholly above
 * maxY or below minY. Ranges are joined by breakup nodes, and a last pass marks local maxima and
 * minima of y. Nodes are created through counting factories, so refine can stop once maxNodes is
 * exceeded.
 */
package rus.sketchpad.helpers.rasterizing;

import gnu.trove.TObjectIdentityHashingStrategy;
import gnu.trove.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.model.Vector2D;

public class AdaptiveRasterizer implements Rasterizer {
    private static final Log log = LogFactory.getLog(AdaptiveRasterizer.class);

    /**
     * Nodes created during the current rasterize call, including probes that never join the chain;
     * reset at the start of each call and checked against maxNodes by refine.
     */
    private int nodeCount;
    private final double minY;
    private final double maxY;
    private final double minX;
    private final double maxX;

    /**
     * Largest allowed distance from a sampled point to the chord of its span before refine
     * subdivides it; also the tolerance handed to the golden-section search in markExtrema.
     */
    private final double precision;
    /**
     * Parameter span length below which refine stops subdividing.
     */
    private final double segmentTolerance;
    /**
     * Point distance above which the four sub-spans of an accepted span are refined again.
     */
    private final double splitTolerance;

    /**
     * Node budget; refine throws TooManyNodesException once nodeCount goes over it.
     */
    private final int maxNodes;

    /**
     * When set, rasterize passes null instead of the curve to LocusImpl.
     */
    private final boolean keepDomain;

    /**
     * Parameter ranges in insertion order, kept across rasterize calls; each becomes one stretch
     * of the chain.
     */
    private final List segments = new ArrayList();

    /**
     * Orders Range objects by lower bound, then by upper bound.
     */
    private final static Comparator segmentComparator = new Comparator(){
        int compareRanges(Range r1, Range r2){
            int dlower = Double.compare(r1.getLower(), r2.getLower());
            return (dlower == 0) ? Double.compare(r1.getUpper(), r2.getUpper()) : dlower;
        }
        public int compare(Object o1, Object o2) {
            return compareRanges((Range) o1, (Range)o2);
        }
    };

    /**
     * Exception from the latest rasterize call, or null when that call finished within the node
     * budget.
     */
    private Exception error;

    public AdaptiveRasterizer(double minX, double maxX,
                              double minY, double maxY,
                              double precision,
                              double segmentTolerance,
                              int maxNodes,
                              double splitTolerance, boolean keepDomain) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        this.precision = precision;
        this.segmentTolerance = segmentTolerance;
        this.splitTolerance = splitTolerance;
        this.maxNodes = maxNodes;
        this.keepDomain = keepDomain;
    }

    /**
     * Converting parametrized curve to vector form, limited by locus rectangle.
     */
    public Locus rasterize(rus.sketchpad.helpers.ParametricCurve curve, int n) {
        // State is reset on each call, so getError and the node limit describe only this run.
        error = null;
        nodeCount = 0;

        // Total parameter length of all segments, the denominator of each segment's share; with no
        // segments it stays 0, the loops below do nothing and the locus gets null ends.
        double totalLen = 0;
        for(Iterator it = segments.iterator(); it.hasNext();){
            Range interval = (Range)it.next();
            totalLen += interval.length();
        }


        // Identity hashing keeps two segments with equal bounds as separate keys.
        TObjectIntHashMap segmentToNodesCount = new TObjectIntHashMap(new TObjectIdentityHashingStrategy());
        for(Iterator it = segments.iterator(); it.hasNext();){
            Range interval = (Range)it.next();
            // Share of n plus one, at least 2: with n = 100 and segments of length 3 and 1, they
            // get 76 and 26 nodes.
            segmentToNodesCount.put(interval, Math.max((int)(interval.length() / totalLen * n) + 1, 2));
        }

        RasterNode head = null;
        RasterNode tail = null;

        try {
            for(Iterator it = segments.iterator(); it.hasNext();){
                Range segment = (Range)it.next();
                int nodesCount = segmentToNodesCount.get(segment);
                // Both ends are evaluated even where the curve has no point; such nodes are empty.
                RasterNode from = createNode(curve, segment.getLower());
                RasterNode to = createNode(curve, segment.getUpper());
                from.linkNext(to);

                // A zero-length segment makes refineSpan throw IllegalArgumentException, which the
                // catch below does not handle.
                refineSpan(curve, from, to, nodesCount);
                if(head == null){
                    head = from; // setting first segment
                } else {
                    // The gap between segments is a breakup node at the mean of the neighbouring
                    // parameters, e.g. 1.5 between a tail at 1.0 and a head at 2.0.
                    RasterNode breakup = createBreakupNode((tail.getParameter() + from.getParameter()) / 2);
                    tail.linkNext(breakup);
                    breakup.linkNext(from);
                }
                tail = to; // progres each step ...
            }
        } catch(TooManyNodesException e){
            log.info("TooManyNodes (max:"+maxNodes+")", e);
            error = e;

        }
        // Extrema are marked after all segments are joined, so the empty breakup nodes keep
        // windows from spanning two segments.
        markExtrema(head, curve);
        if(log.isInfoEnabled()) log.info("resterized -> " + nodeCount + " nodes");
        return new LocusImpl(head, tail, minY, maxY, keepDomain ? null : curve, curve.type());
    }

    /**
     * Returns the exception from the last rasterize call, or null.
     */
    public Exception getError() {
        return error;
    }

    /**
     * Ranges are stored as given; no order or overlap check is made.
     */
    public void addSegment(double start, double end) {
        segments.add(new Range(start, end));
    }

    /**
     * Fills the chain between start and end with uniform samples at a step of (b - a) /
     * nodesCount, then refines every adjacent pair; for a = 0, b = 1 and nodesCount = 4 the
     * samples sit at 0.25, 0.5 and 0.75. start must be linked directly to end, and end must be the
     * last node, since the loop runs until next is null.
     */
    private void refineSpan(rus.sketchpad.helpers.ParametricCurve curve, RasterNode start, RasterNode end, int nodesCount) {
        double a = start.getParameter();
        double b = end.getParameter();
        double dp = (b - a) / nodesCount;
        if(dp == 0) throw new IllegalArgumentException("Can't operate with 0 step!!");
        sampleRange(start, a, dp, b, curve, 2);
        for(RasterNode current = start, next; current.getNext() != null; current = next){
            // next is taken before refine inserts nodes after current, so the loop jumps past
            // them; the recursion has already handled them.
            next = current.getNext2();
            refine(curve, current, next);
        }
    }

    /**
     * Recursively subdivides the span between start and end, which must be adjacent in the chain,
     * inserting new nodes between them. Each call checks the node budget, stops on spans shorter
     * than segmentTolerance or lying wholly outside the y range, and otherwise evaluates the
     * midpoint and two probes to decide where and how deep to split.
     */
    private void refine(rus.sketchpad.helpers.ParametricCurve curve, RasterNode start, RasterNode end) {
        if(nodeCount > maxNodes) throw new TooManyNodesException(nodeCount, maxNodes);
        double l = start.getParameter();
        double r = end.getParameter();
        // Once the span is shorter than segmentTolerance refinement ends; if both ends have
        // points, a breakup node goes between them, so the line is drawn broken there.
        if(Math.abs(r - l) < segmentTolerance){
            if(!start.isEmpty() && !end.isEmpty()){
                RasterNode middle = createBreakupNode((l + r) / 2);
                start.linkNext(middle);
            } else {
                if(!start.isEmpty()){
                }
                if(!end.isEmpty()){
                }
            }
            return;
        }

        if(!start.isEmpty() && !end.isEmpty()){
            double y1 = start.getPoint().y;
            double y2 = end.getPoint().y;
            if((y1 > maxY && y2 > maxY) || (y1 < minY && y2 < minY)){ // line just expanding on top or bottom, nothing to see
                return;
            }
        }

        double mp = (l + r) / 2;

        // The midpoint is linked in at once; if all three nodes turn out empty it stays in the
        // chain as an empty node.
        RasterNode middle = createNode(curve, mp);
        start.linkNext(middle);

        if(!start.isEmpty() || !middle.isEmpty() || !end.isEmpty()){
            if(!start.isEmpty() && !middle.isEmpty() && !end.isEmpty()){

                double middleError = GeometryHelper.distanceToSegment(middle.getPoint(), start.getPoint(), end.getPoint());

                // Each probe sits about 40.5% of the way into its half: for l = 0 and r = 1 they
                // are at 0.2024 and 0.7976.
                double rp1 = l + (mp - l) / 2.47;
                double rp2 = r - (r - mp) / 2.47;
                RasterNode r1 = createNode(curve, rp1);
                RasterNode r2 = createNode(curve, rp2);
                // Each empty probe is linked in and the spans on both sides of it are refined to
                // locate the domain edge; a probe that has a point is dropped.
                if(r1.isEmpty() || r2.isEmpty()){
                    if(r1.isEmpty()){
                        start.linkNext(r1);
                        refine(curve, start, r1);
                        refine(curve, r1, middle);
                    }
                    if(r2.isEmpty()){
                        middle.linkNext(r2);
                        refine(curve, middle, r2);
                        refine(curve, r2, end);
                    }
                    return;
                }

                double r1Error = GeometryHelper.distanceToSegment(r1.getPoint(), start.getPoint(), middle.getPoint());
                double r2Error = GeometryHelper.distanceToSegment(r2.getPoint(), middle.getPoint(), end.getPoint());
                // Combined error of the two halves, e.g. r1Error 3 and r2Error 4 give 2.5.
                double subError = Math.sqrt(r1Error * r1Error + r2Error * r2Error) / 2;

                RasterNode p = splitPoint(curve, r1Error, r2Error, l, r, middle);
                // the split point takes the place of the middle node in the chain
                middle.unlink();

                // After unlink, start is linked directly to end again, so p goes between them.
                start.linkNext(p);

                // A midpoint far from the chord splits the span at p and refines both halves.
                if(middleError > precision){
                    refine(curve, start, p);
                    refine(curve, p, end);
                } else {
                    // The midpoint fits but the probes do not: a half whose probe fits keeps that
                    // probe as its only new node, and the other half is refined.
                    if(subError > precision){
                        if(r1Error < precision){
                            start.linkNext(r1);
                        } else {
                            refine(curve, start, p);
                        }
                        if(r2Error < precision){
                            // linkPrevious puts r2 between p and end.
                            end.linkPrevious(r2);
                        } else {
                            refine(curve, p, end);
                        }
                    } else {
                        // Everything fits within precision: both probes are kept, and a sub-span
                        // is refined only while its points are farther apart than splitTolerance.
                        start.linkNext(r1);
                        p.linkNext(r2);

                        if(distance(start, r1) > splitTolerance){
                            refine(curve, start, r1);
                        }

                        if(distance(r1, p) > splitTolerance){
                            refine(curve, r1, p);
                        }

                        if(distance(p, r2) > splitTolerance) {
                            refine(curve, p, r2);
                        }

                        if(distance(r2, end) > splitTolerance) {
                            refine(curve, r2, end);
                        }
                    }
                }
            } else {
                // Some but not all of the three nodes are empty: both halves are bisected down to
                // segmentTolerance, narrowing in on where the curve starts or stops having points.
                refine(curve, start, middle);
                refine(curve, middle, end);
            }
        }
    }

    private static double distance(RasterNode a, RasterNode b){
        // Infinite distance for an empty end makes the splitTolerance checks always refine such a
        // span.
        return (a.isEmpty() || b.isEmpty()) ? Double.MAX_VALUE : a.getPoint().ldistance(b.getPoint());
    }

    // Moves the split point toward the half with the larger error.
    private RasterNode splitPoint(rus.sketchpad.helpers.ParametricCurve curve, double r1Error, double r2Error, double l, double r, RasterNode middle) {
        // With both probes on their chords, the existing middle node is reused and no new
        // evaluation is made.
        if(GeometryHelper.isNearZero(r1Error) && GeometryHelper.isNearZero(r2Error)) return middle;
        double subsplit;
        // subsplit lies in [-1, 1] and is negative when the right half has the larger error:
        // r1Error 1 and r2Error 4 give -0.75.
        if(r2Error > r1Error){
            subsplit = -(1 - r1Error / r2Error);
        } else {
            subsplit = 1 - r2Error / r1Error;
        }
        assert subsplit <= 1 && subsplit >= -1;
        double splitPoint;
        if(Math.abs(subsplit) < 0.0001){
            splitPoint = (r + l) / 2;
        } else {
            // The shift is at most 0.2 of the span, so the split stays in the middle 40%; for l =
            // 0, r = 1 and subsplit -0.75 it lands at 0.65.
            splitPoint = (r + l) / 2 + ((l - r) / 2) * 0.8 * (subsplit / 2);
            if(r1Error > r2Error){
                assert Math.abs(splitPoint - r) >= Math.abs(splitPoint - l);
            } else {
                assert Math.abs(splitPoint - r) <= Math.abs(splitPoint - l);
            }
        }

        return createNode(curve, splitPoint);
    }

    /**
     * Inserts samples at l + dp, l + 2dp and so on below r, after left and before its old
     * successor, skipping parameters where the curve gives no point; returns count plus the
     * samples added. The 1e-10 margin keeps an accumulated step that lands just under r from
     * duplicating the end node.
     */
    private int sampleRange(RasterNode left, double l, double dp, double r, rus.sketchpad.helpers.ParametricCurve curve, int count) {
        double p = l + dp;
        RasterNode current = left;
        while(p < r - 1e-10){
            if(curve.vector(p) != null){
                RasterNode n = createNode(curve, p);
                current.linkNext(n);
                current = n;
                count++;
            }
            p += dp;
        }
        return count;
    }

    /**
     * Walks the chain with a window of three consecutive nodes and finds strict local maxima and
     * minima of y at the middle one; windows touching an empty node are skipped. With a curve, a
     * golden-section search between the outer parameters refines the position. If the refined
     * point is no more extreme than the sample, the sample itself is marked; otherwise the typed
     * refined node is inserted between current and node when extre > cl, or before current, which
     * keeps parameters in order.
     */
    private void markExtrema(RasterNode head, rus.sketchpad.helpers.ParametricCurve curve) {
        Vector2D previous = null, current = null;
        double pl = Double.NaN, cl = Double.NaN, nl = Double.NaN;
        RasterNode currentNode = null, previousNode;
        // Refined nodes are inserted before node, so the walk never revisits them and the window
        // keeps using the sampled nodes.
        for(RasterNode node = head; node != null; node = node.getNext2()){
            Vector2D v = node.getPoint();
            double l = node.getParameter();
            if(previous != null && current != null && v != null){
                if(current.y > previous.y && current.y > v.y){
                    RasterNode.NodeType type = RasterNode.NodeType.MAXIMUM;
                    if(curve == null){
                        currentNode.setType(type);
                    } else {
                        double extre = GeometryHelper.goldenSectionSearch(curve, pl, l, true, precision);
                        if(!Double.isNaN(extre)){
                            RasterNode refined = createTypedNode(curve, extre, type);
                            // A sample taken at the extremum itself (a vertex at x = 0 of a symmetric
                            // range) is marked; a refined node beside it would tie with it.
                            if(!refined.isEmpty() && refined.getPoint().y <= current.y){
                                currentNode.setType(type);
                            } else if(extre > cl){
                                node.linkPrevious(refined);
                            } else {
                                currentNode.linkPrevious(refined);
                            }
                        }
                    }
                } else if(current.y < previous.y && current.y < v.y){
                    // Minima mirror the maximum case with the comparisons reversed.
                    if(curve == null){
                        currentNode.setType(RasterNode.NodeType.MINUMUM);
                    } else {
                        double extre = GeometryHelper.goldenSectionSearch(curve, pl, l, false, precision);
                        if(!Double.isNaN(extre)){
                            RasterNode refined = createTypedNode(curve, extre, RasterNode.NodeType.MINUMUM);
                            if(!refined.isEmpty() && refined.getPoint().y >= current.y){
                                currentNode.setType(RasterNode.NodeType.MINUMUM);
                            } else if(extre > cl){
                                node.linkPrevious(refined);
                            } else {
                                currentNode.linkPrevious(refined);
                            }
                        }
                    }
                }
            }
            // Shift the window so that node becomes the middle of the next check.
            previous = current;
            pl = cl;
            previousNode = currentNode;

            current = node.getPoint();
            cl = node.getParameter();
            currentNode = node;
        }
    }

    /**
     * Every node goes through these factories so that nodeCount counts each creation.
     */
    private RasterNode createTypedNode(rus.sketchpad.helpers.ParametricCurve curve, double parameter, RasterNode.NodeType type) {
        nodeCount++;
        return RasterNode.fromCurveOfType(curve, parameter, type);
    }

    /**
     * If curve.vector(l) is null the node is empty and starts as BREAKUP.
     */
    private RasterNode createNode(rus.sketchpad.helpers.ParametricCurve curve, double l) {
        nodeCount++;
        return RasterNode.fromCurve(curve, l);
    }

    private RasterNode createBreakupNode(double parameter) {
        nodeCount++;
        return RasterNode.breakup(parameter);
    }

    /**
     * Unchecked, so it unwinds the refine recursion up to the catch in rasterize; the message
     * carries the actual count.
     */
    private static class TooManyNodesException extends RuntimeException {

        public TooManyNodesException(int actual, int max) {
            super(ResourceHelper.formatMessage("error.tasterizing.too-many-nodes", Integer.valueOf(actual)));
        }
    }
}
