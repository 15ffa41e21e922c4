/*
 * Joins a list of Polyline objects into one node chain for a LocusImpl with no curve and the
 * GENERAL type. Each polyline becomes a run of nodes whose parameters are shifted to start at the
 * previous run's last parameter. Runs are separated by breakup nodes, and the locus y range is the
 * minimum and maximum over all points.
 */
package rus.sketchpad.helpers.rasterizing;

import java.util.Iterator;
import java.util.List;

import app.numeric.Polyline;
import rus.sketchpad.model.Vector2D;

public class NodeChainBuilder {

    private NodeChainBuilder(){
    }

    /**
     * The list must hold at least one polyline, or the first it.next() throws
     * NoSuchElementException. Example: params [2, 3, 5] then [10, 11] give nodes at 0, 1 and 3, a
     * breakup at 3, then nodes at 3 and 4.
     */
    public static LocusImpl build(List locii){
        final Iterator it = locii.iterator();
        RasterNode nodeHead;
        RasterNode nodeTail;
        {
            Polyline polyline = (Polyline) it.next();
            RasterNode[] ends = toNodes(polyline, 0d);
            nodeHead = ends[0];
            nodeTail = ends[1];
        }

        while (it.hasNext()) {
            final double croot = nodeTail.getParameter();
            Polyline polyline = (Polyline) it.next();
            RasterNode[] ends = toNodes(polyline, croot);
            RasterNode breakup = RasterNode.breakup(croot);
            nodeTail.linkNext(breakup);
            breakup.linkNext(ends[0]);
            nodeTail = ends[1];
        }
        double[] yrange = yRange(locii);
        return new LocusImpl(nodeHead, nodeTail, yrange[0], yrange[1], null, rus.sketchpad.helpers.ParametricCurve.Type.GENERAL);
    }

    private static RasterNode[] toNodes(Polyline polyline, double startParameter){
        RasterNode head = RasterNode.fromVector(new Vector2D(polyline.xs[0], polyline.ys[0]), startParameter);
        RasterNode tail = head;
        for(int i=1; i<polyline.xs.length; ++i){
            RasterNode node = RasterNode.fromVector(new Vector2D(polyline.xs[i], polyline.ys[i]), startParameter + polyline.params[i] - polyline.params[0]);
            tail.linkNext(node);
            tail = node;
        }
        return new RasterNode[] { head, tail };
    }

    private static double[] yRange(List locii) {
        double[] result = new double[]{ Double.MAX_VALUE, - Double.MAX_VALUE };
        for (Iterator it = locii.iterator(); it.hasNext();) {
            double[] ys = ((Polyline)it.next()).ys;
            for (int i = 0; i < ys.length; i++) {
                double y = ys[i];
                result[0] = Math.min(result[0], y);
                result[1] = Math.max(result[1], y);
            }
        }
        return result;
    }
}
