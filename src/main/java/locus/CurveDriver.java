/*
 * Turns the dependency chain between a driver point and a pen point into a ParametricCurve. For
 * each parameter value it writes the value into the driver's analytics and re-evaluates every
 * analytics on the way up to the pen. The constructor builds a tree of AnalyticsNode objects
 * rooted at the pen by following glue parents that depend on the driver. Nodes are cached per
 * object by identity, so an object reached along several paths shares one node and the driver has
 * exactly one. vector evaluates the root and turns any failure into null.
 */
package locus;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.helpers.ParametricCurve;
import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;

/**
 * Parametric curve traced by the pen point while the driver point moves.
 * It evaluates the analytics of every object between the driver and the pen.
 */
public final class CurveDriver implements ParametricCurve {
    private static final Log log = LogFactory.getLog(CurveDriver.class);
    
    private IPointObject driver;
    private IPointObject pen;
    /**
     * Node of the pen; evaluating it pulls values through the whole tree.
     */
    private final AnalyticsNode rootNode;
      
    // cache map for nodes    
    private final Map nodes = new IdentityHashMap();
    
    public CurveDriver(IPointObject driver, IPointObject pen) {
        this.driver = driver;
        this.pen = pen;
        
        // Without this dependency there is no path from driver to pen to link.
        if (!pen.doesStrictlyDependOn(driver))
            throw new IllegalStateException("Pen does not depend on driver!");
        
        rootNode = nodeFor(pen);
        
        linkParents(pen, rootNode);
    }
    
    /**
     * Recursively fills node.children with nodes of parents that are the driver or depend on it.
     * It returns false without linking when the object itself does not depend on the driver, and
     * both callers ignore the result.
     */
    private boolean linkParents(ICanvasObject object, AnalyticsNode node) {
        if (!object.doesStrictlyDependOn(driver))
            return false;
        
        IGlue glue = object.getGlue();
                
        IAnalytics analytics = node.analytics;
        
        List parents = glue.getParents();
        
        // only as many parents as the analytics takes arguments
        int count = Math.min(analytics.getArity(), parents.size());
        // Only as many parents as the analytics takes are linked. With arity 2 and three parents
        // the third is skipped; with fewer parents than arity the remaining slots stay null.
        for (int i = 0; i < count; ++i) {
            ICanvasObject parent = (ICanvasObject)parents.get(i);

            // The driver is a leaf and is not recursed into, since its node has no children array.
            if (parent == driver) {
                AnalyticsNode parentNode = nodeFor(parent);
                node.children[i] = parentNode;
            } else 
            if (parent.doesStrictlyDependOn(driver)) {
                // An object reached by a second path gets the cached node and is linked again,
                // writing the same children into the same slots.
                AnalyticsNode parentNode = nodeFor(parent);
                linkParents(parent, parentNode);
                node.children[i] = parentNode;
            } else node.children[i] = null;
            
        }
        
        return true;
    }

    private AnalyticsNode nodeFor(ICanvasObject parent) {        
        if (nodes.containsKey(parent))
            return (AnalyticsNode)nodes.get(parent);
        
        // isDriver is decided by reference, and the AnalyticsNode constructor rejects a driver
        // whose analytics does not take exactly two arguments.
        AnalyticsNode node = new AnalyticsNode(parent.commonAnalytics(), parent == driver);
        nodes.put(parent, node);
        return node;
    }

    public Iterable getIncludedObjects() {
        // Keys are the pen, the driver and every intermediate object linked; the view is
        // read-only.
        return Collections.unmodifiableCollection(nodes.keySet());
    }
    
    public Type type() {
        return Type.GENERAL;
    }
    
    public Vector2D vector(double param) {
        try {
            // The pen's analytics result is cast to Vector2D.
            return (Vector2D)rootNode.evaluate(param);
        } catch (StopProcessingException spe) {
            // expected, logged without a stack trace
            log.debug(spe.getMessage());
            return null;
        } catch (Throwable th) {
            // Other failures are logged at error level; both paths return null instead of
            // propagating.
            log.error(th);
            return null;
        }
    }
    
    public final static class AnalyticsNode {
        private final IAnalytics analytics;
        private final AnalyticsNode [] children;
        private final boolean isDriver;
        
        public AnalyticsNode(IAnalytics analytics, boolean isDriver) {
            // evaluate writes the parameter into argument 1 of the driver analytics, so the arity
            // must be two.
            if (isDriver && analytics.getArity() != 2)
                throw new IllegalArgumentException("Unappropriate driver node analytics:" + analytics.getClass()); 
            this.analytics = analytics;
            this.isDriver = isDriver;
            if (isDriver) 
                this.children = null;
            else this.children = new AnalyticsNode[analytics.getArity()];
        }
        
        /**
         * Works bottom-up: each non-null child is evaluated first and its result set as the
         * matching argument, then this analytics is evaluated. A shared node is evaluated again on
         * every path that reaches it.
         */
        public Object evaluate(Object param) throws StopProcessingException {
            if (isDriver) {
                // Only argument 1 is replaced; argument 0 keeps whatever value it already holds.
                analytics.setArgument(1, param);
            } else 
            for (int i = 0; i<children.length; ++i) {
                final AnalyticsNode node = children[i];
                if (node!=null) {
                    analytics.setArgument(i, node.evaluate(param));
                }
            }
            
            return analytics.eval();
        }
        
        @Override
        public String toString() {
            String clazz = IoUtils.classNameOf(analytics.getClass()); 
            if (isDriver) 
                return clazz + "[driver]"; 
            else {
                // For arity 2 with children [driver node, null] this builds "A{B[driver], , " and
                // then trims the trailing separator to "A{B[driver], }".
                StringBuilder sb = new StringBuilder();
                sb.append(clazz).append("{");
                final int count = analytics.getArity();
                for (int i = 0; i < count; i++) {
                    final AnalyticsNode node = children[i];
                    if (node!=null) {
                        sb.append(node);        
                    }
                    sb.append(", ");
                }
                if (sb.length() > 0) sb.setLength(sb.length()-", ".length());
                sb.append("}");
                return sb.toString();                    
            }
        }
    }    
}
