/*
 * Glue that plots x(t), y(t) from two function parents. validate rasterizes the parameter interval
 * [minT, maxT] inside the actual borders and hands the resulting Locus to the owning LocusObject.
 * Rasterizer settings come from PlotBase and the region from BoundedPlot.getActualBorders. The
 * inner ParametricSampler evaluates both functions and drops non-finite points. On an empty region
 * or any failure the owner's curve is cleared and the owner marked invalid. setParent keeps
 * functionX and functionY matched to parents 0 and 1.
 */
package locus;

import java.awt.geom.Rectangle2D;

import rus.sketchpad.helpers.ParametricCurve;
import rus.sketchpad.helpers.rasterizing.CurveFactory;
import rus.sketchpad.helpers.rasterizing.Locus;
import rus.sketchpad.helpers.rasterizing.Rasterizer;
import rus.sketchpad.helpers.scripting.ScriptException;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFunction1DObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.ErrorReporter;

/**
 * 
 *   Parametric curve to plot based on two
 *   function objects - IF1D
 * 
 */
public class ParametricPlot extends BoundedPlot {
    /**
     * Added as parent 0, with functionY as parent 1; setParent and getParentType rely on that
     * order.
     */
    private IFunction1DObject functionX;
    private IFunction1DObject functionY;
                
    /**
     * These 0..1 defaults apply only when storage lacks the keys; the direct constructor sets
     * -10..10.
     */
    private double minT = 0;
    private double maxT = 1;
    
    public ParametricPlot(IFunction1DObject functionX, IFunction1DObject functionY) {
        super("locus-glue:plot-parametric");
        
        this.functionX = functionX;
        this.functionY = functionY;
        addParent(functionX);
        addParent(functionY);
        
        minX = -10;
        maxX = 10;
        minY = -10;
        maxY = 10;
        
        minT = -10;
        maxT = 10;
    }
    
    public ParametricPlot(StorageReadNode node) throws StorageException {
        super(node, "locus-glue:plot-parametric");
        // Stored as object references; the casts assume both are function objects.
        functionX = (IFunction1DObject)node.getChild("function-x").getObject();
        functionY = (IFunction1DObject)node.getChild("function-y").getObject();        
        addParent(functionX);
        addParent(functionY);
        minT = node.getChild("min-t").getDoubleOrDefault(minT);
        maxT = node.getChild("max-t").getDoubleOrDefault(maxT);        
    }
    
    public double getMinT() {
        return minT;
    }
    
    public void setMinT(double minT) {
        // Notifies listeners through fireChanged.
        this.minT = minT;
        fireChanged();
    }
    
    public double getMaxT() {
        return maxT;    
    }
    
    public void setMaxT(double maxT) {
        this.maxT = maxT;
        fireChanged();
    }
        
    public Class getParentType(int index) {
        // Only indexes 0 and 1 exist, and both must be function objects.
        if (index!=0 && index!=1) throw new IllegalArgumentException("Index can be 0,1 (FunctionObject) but got " + index);
        return IFunction1DObject.class;
    }
            
    // method that realizes calculation of curve using functions and ranges
    @Override
    public void validate(InvalidationFlags flags) {
        // Passes ALL whatever flags it was given. With autotune on and a space attached, the base
        // call goes through setResolution, so it marks the plot dirty and the curve is rebuilt on
        // every validate.
        super.validate(InvalidationFlags.ALL);                
        
        final Rectangle2D actualBorders = getActualBorders(); 
        // The owner must be a LocusObject, since the curve is handed to it.
        LocusObject owner = (LocusObject)getOwner();

        if (dirty) {                      
            // isEmpty is true for zero or negative width or height, including the result of
            // clipping bounds that miss the frame.
            if (!actualBorders.isEmpty()) {            
                Locus locus;
                try {                    
                    Rasterizer rasterizer = CurveFactory.create(                                
                            actualBorders.getMinX(), 
                            actualBorders.getMaxX(),
                            actualBorders.getMinY(),
                            actualBorders.getMaxY(),
                            getResolution(),
                            getMinStep(),
                            getMaxPoints(),
                            getMaxDeviation(),
                            false,
                            isAdaptiveGrid());                
                    // The whole interval is one segment in parameter space.
                    rasterizer.addSegment(minT, maxT);                
                    locus = rasterizer.rasterize(new ParametricSampler(), getStartPoints());
                    // A rasterizer error does not discard the result: the owner is marked invalid
                    // and the message reported, and the partial locus is still set below.
                    Exception ex = rasterizer.getError();
                    if (ex!=null) {
                        owner.markInvalid();
                        ErrorReporter.reportMessage(ex.getMessage(), true, true, "too-many-nodes");
                    }
                    owner.setCurve(locus);
                    
                } catch (ScriptException se) {
                    owner.setCurve(null);
                    owner.markInvalid();                
                    ErrorReporter.reportError(se.getMessage(), true);
                } catch (Throwable e) {
                    owner.setCurve(null);
                    owner.markInvalid();
                    ErrorReporter.reportException(e, true);
                }
            } else {
                // the region to plot in is empty
                owner.setCurve(null);
                owner.markInvalid();                                
            }
        }
    }
    
    public boolean isParentsValid() {
        // Valid only if both functions are valid.
        return functionX.isValid() && functionY.isValid();
    }
    
    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        // True for either function itself or for anything either function depends on.
        return functionX == object || functionY == object 
        	|| functionX.doesStrictlyDependOn(object)
        	|| functionY.doesStrictlyDependOn(object);        	
    }
    
    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(functionX);
        visitor.visit(functionY);
    }
    
    public Vector2D transferMovement(int i, Vector2D delta) {
        // doesn't matter, if parents are moving the curve is just recalculated
        return Vector2D.ZERO;
    }
    
    public IFunction1DObject getFunctionX() {
        return functionX;
    }
    
    public IFunction1DObject getFunctionY() {
        return functionY;
    }
    
    @Override
    public void setParent(int index, ICanvasObject newParent) throws SubstituteException {
        // The old parent is captured before replacement so the owner can be told what was swapped
        // out.
        final ICanvasObject oldFunction = parentList().get(index);
        super.replaceParent(index, newParent);    
        
        // Both fields are re-read because either index may have changed.
        functionX = (IFunction1DObject)parentList().get(0);
        functionY = (IFunction1DObject)parentList().get(1);        
        
        LocusObject locus = (LocusObject)getOwner();
        locus.parentReplaced(oldFunction, newParent);
    }    

    
    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        
        node.createChild("function-x").put(functionX);
        node.createChild("function-y").put(functionY);
        
        // The interval is saved after the function references and the BoundedPlot and PlotBase
        // settings.
        node.createChild("min-t").setDouble(minT);
        node.createChild("max-t").setDouble(maxT);
    }    
    
    private final class ParametricSampler implements ParametricCurve {
        public Type type() {
            return Type.GENERAL;        
        }    
        
        public Vector2D vector(double param) {
            // For x(t)=t and y(t)=1/t, t=0 gives y=Infinity, so null is returned and the curve has
            // no point there.
            double x = functionX.eval(param);
            double y = functionY.eval(param);
            
            if (Double.isNaN(y) || Double.isInfinite(y) || Double.isNaN(x) || Double.isInfinite(x))
                return null;
            
            return new Vector2D(x, y);
        }
    }
    
    @Override
    public void setParent(int index, Object newParent) throws SubstituteException {
        // Bridges the untyped call to the typed overload; a non-canvas object fails the cast.
        setParent(index, (ICanvasObject) newParent);
    }        
}
