/*
 * Rasterizes a parametric curve into a node chain by plain uniform sampling, with no refinement,
 * node limit or extrema marking. Each range added with addSegment gets a share of the requested
 * count in proportion to its length. The range is sampled at equal steps between its two end nodes
 * and joined to the previous range through a breakup node.
 */
package rus.sketchpad.helpers.rasterizing;

import gnu.trove.TObjectIdentityHashingStrategy;
import gnu.trove.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.Range;

public class UniformRasterizer implements Rasterizer {
    private static final Log log = LogFactory.getLog(UniformRasterizer.class);
    private final double minY;
    private final double maxY;
    private final double minX;
    private final double maxX;
    private final boolean keepDomain;
    /**
     * Parameter ranges in insertion order, kept across rasterize calls.
     */
    private List segments = new ArrayList();

    public UniformRasterizer(double minX, double maxX, double minY, double maxY, boolean keepDomain) {
        super();
        this.minY = minY;
        this.maxY = maxY;
        this.minX = minX;
        this.maxX = maxX;
        this.keepDomain = keepDomain;
    }

    /**
     * With no segments the loops do nothing and the locus gets null ends.
     */
    public Locus rasterize(rus.sketchpad.helpers.ParametricCurve curve, int n) {
        double totalLen = 0;
        for(Iterator it = this.segments.iterator(); it.hasNext();){
            Range interval = (Range)it.next();
            totalLen += interval.length();
        }

        TObjectIntHashMap segmentToNodesCount = new TObjectIntHashMap(new TObjectIdentityHashingStrategy());
        for(Iterator it = this.segments.iterator(); it.hasNext();){
            Range interval = (Range)it.next();
            // Length share of n plus one, at least 2: for one segment [0, 2] and n = 10 that is
            // 11, a step of 2/11, giving 10 interior samples and 12 nodes.
            segmentToNodesCount.put(interval, Math.max((int)(interval.length() / totalLen * n) + 1, 2));
        }

        RasterNode head = null;
        RasterNode tail = null;
        for(Iterator it = this.segments.iterator(); it.hasNext();){
            Range segment = (Range)it.next();
            int nodesCount = segmentToNodesCount.get(segment);

            RasterNode from = createNode(curve, segment.getLower());
            RasterNode to = createNode(curve, segment.getUpper());
            from.linkNext(to);

            // A zero-length segment gives a step of 0, and sampleRange then adds nothing, since
            // its first parameter is not below r - 1e-10.
            double len = segment.length() / nodesCount;
            sampleRange(from, segment.getLower(), len, segment.getUpper(), curve, 2);

            if(head == null){
                head = from;
            } else {
                // A breakup node at the mean of the neighbouring parameters marks the gap between
                // segments.
                RasterNode breakup = createBreakupNode((tail.getParameter() + from.getParameter()) / 2);
                tail.linkNext(breakup);
                breakup.linkNext(from);
            }
            tail = to; // progres each step ...
        }

        return new LocusImpl(head, tail, this.minY, this.maxY, this.keepDomain ? null : curve, curve.type());
    }

    public void addSegment(double start, double end) {
        this.segments.add(new Range(start, end));
    }

    /**
     * Uniform sampling records no failure, so this is always null.
     */
    public Exception getError() {
        return null;
    }

    /**
     * Inserts samples after parent at steps of dp, skipping parameters where the curve gives no
     * point; the 1e-10 margin keeps the last step from duplicating the end node.
     */
    private int sampleRange(RasterNode parent, double l, double dp, double r, rus.sketchpad.helpers.ParametricCurve curve, int count) {
        double nodeParameter = l + dp;
        RasterNode current = parent;
        while(nodeParameter < r - 1e-10){
            if(curve.vector(nodeParameter) != null){
                RasterNode nextNode = createNode(curve, nodeParameter);
                current.linkNext(nextNode);
                current = nextNode;
                count++;
            }
            nodeParameter += dp;
        }
        return count;
    }


    private RasterNode createNode(rus.sketchpad.helpers.ParametricCurve curve, double l) {
        return RasterNode.fromCurve(curve, l);
    }

    private RasterNode createBreakupNode(double parameter) {
        return RasterNode.breakup(parameter);
    }
}
