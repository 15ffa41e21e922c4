/*
 * Turns a parametric vector function into a chain of curve nodes whose density adapts to how
 * sharply the curve bends. rasterize runs split, which first places evenly spaced nodes between
 * the two given nodes and then walks each adjacent pair through detalize. detalize bisects a pair
 * recursively. It measures how far midpoints and two probe points lie from the straight chords,
 * and it stops once that deviation is within minReducedStep. correctMiddle moves each bisection
 * point toward the half that bends more, so detail gathers where the curve turns.
 */
package rus.sketchpad.helpers.rasterizing;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.IVectorFunction;
import rus.sketchpad.helpers.Utils;

//==================================================================================================
/**
 * Curves rasterizer.
 */
public class SimpleRasterizer implements IRasterizer {
    //----------------------------------------------------------------------------------------------
    private static final Log LOG = LogFactory.getLog(SimpleRasterizer.class);

    /**
     * Vertical bounds: detalize does not refine a segment when both of its ends lie above maxY or
     * both lie below minY.
     */
    private final double minY;
    private final double maxY;
    private final double minX;
    private final double maxX;
    /**
     * Number of equal parameter steps used for the initial split.
     */
    private final int precision;
    /**
     * Tolerance for a point's distance from a chord, and, divided by ten, the smallest parameter
     * gap that is still bisected.
     */
    private final double minReducedStep;
    private final double minPrecision;
    private final double maxLength;
    private final int partitions;

    public SimpleRasterizer(double minY, double maxY, double minX, double maxX,
            int precision, double minReducedStep, double minPrecision, double maxLength,
            int partitions) {
        this.minY = minY;
        this.maxY = maxY;
        this.minX = minX;
        this.maxX = maxX;
        this.precision = precision;
        this.minReducedStep = minReducedStep;
        this.minPrecision = minPrecision;
        this.maxLength = maxLength;
        this.partitions = partitions;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public void rasterize(IVectorFunction function, AbstractCurveNode first, AbstractCurveNode last) {
        // Fills in nodes between first and last by linking them into the list after first.
        split(function, first, last);
    }

    /**
     * Splits the range between the nodes regularly, then details every segment.
     *
     * @param fun function that constructs locus
     * @param curve_node1 first node
     * @param curve_node2 last node
     */
    private void split(IVectorFunction fun, AbstractCurveNode curve_node1, AbstractCurveNode curve_node2) {

        // initial split
        final double t1 = curve_node1.getParameter();
        final double t2 = curve_node2.getParameter();
        // For example, parameters 0 and 1 with precision 4 give a step of 0.25, so the initial
        // split tries t = 0.25, 0.5 and 0.75.
        final double lambda = (t2 - t1) / (double) (precision);
        if (lambda == 0) {
            // Equal parameters at both ends give a zero step, which is rejected here.
            throw new IllegalArgumentException("Can't operate with 0 step!!");
        }

        // Adds a node only where fun.eval returns non-null. The count it returns is not used.
        splitInitial(curve_node1, t1, lambda, t2, fun, 2);

        AbstractCurveNode curve_node0 = curve_node1;
        AbstractCurveNode curve_node2_new;
        while (curve_node0.next() != null) {
                  
            // The following node is captured before detalize runs. Nodes that detalize inserts
            // between the pair are therefore skipped by this walk, and each original segment is
            // refined exactly once.
            curve_node2_new = curve_node0.nextNode();            
            detalize(fun, curve_node0, curve_node2_new);
            curve_node0 = curve_node2_new;
        }
    }

    /**
     * Inserts refinement nodes after curve_node1 and before curve_node2 by recursive bisection,
     * working in place on the node list.
     */
    public void detalize(IVectorFunction fun, AbstractCurveNode curve_node1, AbstractCurveNode curve_node2) {

        double t1, t2, t3, t4, t5, y1, y2;
        t1 = curve_node1.getParameter();
        t2 = curve_node2.getParameter();
        
        // check for step too little
        if (Math.abs(t2 - t1) < minReducedStep / 10) {
            // A gap below minReducedStep / 10 ends the recursion. This also bounds the splitting
            // near empty nodes, where no distance test applies.
            return;
        }
        
        // preserve from details out of bounds
        if (!curve_node1.isEmpty() && !curve_node2.isEmpty()) {
            y1 = curve_node1.getVector().y;
            y2 = curve_node2.getVector().y;
            // Both ends are off-screen on the same side, so the segment is left as a single step.
            if (y1 > maxY && y2 > maxY || y1 < minY && y2 < minY) {
                return;
            }
        } 

        // create middle node   
        t3 = (t1 + t2) / 2d;
        AbstractCurveNode curve_node3 = createCurveNode(fun, t3); 
        // The midpoint is linked in right away, so the empty-node branch below recurses on real
        // neighbours.
        curve_node1.insertAfter(curve_node3);
        
        // trivial case: at least 1 of 3 nodes is empty
        if (curve_node1.isEmpty() && curve_node3.isEmpty() && curve_node2.isEmpty()) {
            return;
        } else if (curve_node1.isEmpty() || curve_node3.isEmpty() || curve_node2.isEmpty()) {
            detalize(fun, curve_node1, curve_node3);
            detalize(fun, curve_node3, curve_node2);
            return;
        }        
        
        // create additional nodes for check precision
        final double kk = 2.1d;
        // For 0 and 1: t3 = 0.5, t4 = 0.5 / 2.1 ≈ 0.238, t5 ≈ 0.762. The probes sit just short of
        // the quarter points.
        t4 = t1 + (t3 - t1) / kk;
        t5 = t2 - (t2 - t3) / kk;
        AbstractCurveNode curve_node1_a = createCurveNode(fun, t4);
        AbstractCurveNode curve_node2_a = createCurveNode(fun, t5);
             
        // correct middle point, estimate distances to segments
        double distance_short = Utils.distanceToSegment(curve_node3.getVector(), curve_node1.getVector(), curve_node2.getVector());        
        double distance_A = Utils.distanceToSegment(curve_node1_a.getVector(), curve_node1.getVector(), curve_node3.getVector());
        double distance_B = Utils.distanceToSegment(curve_node2_a.getVector(), curve_node3.getVector(), curve_node2.getVector());
        // The two half-deviations are combined as sqrt(A² + B²) / 2. For example, A = 3 and B = 4
        // give 2.5.
        double distance_C =  Math.sqrt(distance_B * distance_B + distance_A * distance_A) / 2d;
        AbstractCurveNode curve_node3_correct = correctMiddle(fun, distance_A, distance_B, t1, t2, curve_node3);
        // The tentative midpoint is swapped for the corrected one, which becomes the split point
        // for the recursion below.
        curve_node3.delete();
        curve_node1.insertAfter(curve_node3_correct);        
                
        // decisions
        if (distance_short > minReducedStep) {
            // The midpoint is too far from the whole chord, so both halves are refined.
            detalize(fun, curve_node1, curve_node3_correct);
            detalize(fun, curve_node3_correct, curve_node2);
        } else if (distance_C <= minReducedStep) {
            // Both halves are flat enough, so the already computed probes are kept as final points
            // and no new evaluations are needed.
            curve_node1.insertAfter(curve_node1_a);
            curve_node3_correct.insertAfter(curve_node2_a);
        } else {
            // Each half is judged on its own: a flat half keeps its probe and a bent half is
            // bisected again.
            if (distance_A < minReducedStep) {
                curve_node1.insertAfter(curve_node1_a);                
            } else {
                detalize(fun, curve_node1, curve_node3_correct);
            }
            
            if (distance_B < minReducedStep) {
                curve_node2.insertBefore(curve_node2_a);
            } else {
                detalize(fun, curve_node3_correct, curve_node2);
            }
        }
        
    }

    /**
     * Shifts the middle point towards the half with the bigger deflection.
     *
     * @param fun function that constructs locus
     * @param distance_A deflection in the first half
     * @param distance_B deflection in the second half
     * @param t1 start parameter
     * @param t2 end parameter
     * @param middle_node current middle node
     * @return corrected middle node
     */
    private static AbstractCurveNode correctMiddle(IVectorFunction fun, double distance_A, double distance_B, double t1, double t2, 
            AbstractCurveNode middle_node) {
        // With no deflection in either half, the original midpoint is kept. This also avoids
        // dividing by zero below.
        if (Utils.isZero(distance_A) && Utils.isZero(distance_B)) {
            // return node's value
            return middle_node;
        }
        
        double t3;
        double m;        
        if (distance_B > distance_A) {
            // m lies in [-1, 1], and its sign points toward the larger deflection. For example, A
            // = 1 and B = 2 give m = -0.5.
            m = -(1.0d - distance_A / distance_B);
        } else {
            m = 1.0d - distance_B / distance_A;
        }
        
        assert m <= 1.0d && m >= -1.0d;
        double d = 0.8d;                
        // The shift is at most 0.2 of the range. For 0 and 1 with m = -0.5: t3 = 0.5 +
        // (-0.5)(0.8)(-0.5)/2 = 0.6. Any m keeps t3 within [0.3, 0.7].
        t3 = (t2 + t1) / 2d + (t1 - t2) / 2d * d * m / 2d;
        
        if (distance_A > distance_B) {
            assert t3 <= (t1 + t2) / 2d;
        } else {
            assert t3 >= (t1 + t2) / 2d;
        }
        return createCurveNode(fun, t3);
    }

    /**
     * Splits range between node and t2 using function.
     */
    private int splitInitial(AbstractCurveNode node, final double t1, final double dt, final double t2, IVectorFunction fun,
            int allPoints) {
        AbstractCurveNode curve_node = node;
        // The loop stops one step short of t2, so the node for t2 is not created here.
        for (double t = t1 + dt; t <= t2 - dt; t += dt) {
            if (fun.eval(t) != null) {
                AbstractCurveNode curve_node_new = createCurveNode(fun, t);
                curve_node.insertAfter(curve_node_new);
                curve_node = curve_node_new;
                allPoints++;
            }
        }
        return allPoints;
    }

    /*
     * Utils
     */
    private static AbstractCurveNode createCurveNode(IVectorFunction fun, double t) {
        return null;
    }

}
// ------
//======================================== EOF =====================================================
