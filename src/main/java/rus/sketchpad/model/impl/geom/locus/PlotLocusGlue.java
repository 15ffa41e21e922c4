/*
 * Plots y=f(x) for a single FunctionObject parent as a locus. The x and y limits live on the glue
 * and are saved and restored with it, and each setter invalidates the controlled LocusObject so
 * that the next validate re-plots. validate clips the limits to space when space is set,
 * rasterizes PlotLocusFunction over that box and installs the result; a failure while plotting
 * leaves the object with no curve and marked invalid.
 */
package rus.sketchpad.model.impl.geom.locus;

import java.awt.geom.Rectangle2D;

import rus.sketchpad.helpers.rasterizing.RasterizedCurve;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.functions.FunctionObject;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.ViewHelpers;

/**
 * This glue defines locus which is the result of plotting the function like y=f(x)
 * 
 * @serialData
 * <pre>
 * [<i>num:IGenericGlue:</i>] attributes
 * function
 * minX, maxX, minY, maxY
 * </pre>
 * */
public class PlotLocusGlue extends AbstractLocusGlue {
	FunctionObject function;

    public PlotLocusGlue(FunctionObject function){
		super("locus-glue:plot");
		
		addParent(function);
		
		this.function = function;
		// The field initializers below run before this line, so these ±1000 limits replace their 0
		// and 1 values for newly built plots.
		minX = -1000;
		minY = -1000;
		maxX = 1000;
		maxY = 1000;
	}
	
	public PlotLocusGlue(StorageReadNode in) throws StorageException {
		super(in,"locus-glue:plot");
		
		function = (FunctionObject)in.subNode(P_FUNCTIONNAME).getObject();
		addParent(function);
		
	    // Here the initializers 0 and 1 are still in place, so those are the values handed to
	    // getDouble for each limit.
	    minX = in.subNode(P_MINXNAME).getDouble(minX);
	    maxX = in.subNode(P_MAXXNAME).getDouble(maxX);
	    minY = in.subNode(P_MINYNAME).getDouble(minY);
	    maxY = in.subNode(P_MAXYNAME).getDouble(maxY);
	}

    private double minX = 0;
    private double maxX = 1;
    private double minY = 0;
    private double maxY = 1;
    
    public double getMinX() {	return minX; }
	public void setMinX(double minX) { this.minX  = minX; ((LocusObject)getControlledObject()).invalidate(); }
	public double getMinY() { return minY; }
	public void setMinY(double minY) { this.minY = minY; ((LocusObject)getControlledObject()).invalidate(); }
	public double getMaxX() { return maxX; }
	public void setMaxX(double maxX) { this.maxX = maxX; ((LocusObject)getControlledObject()).invalidate(); }
	public double getMaxY() { return maxY; }
	public void setMaxY(double maxY) { this.maxY = maxY; ((LocusObject)getControlledObject()).invalidate(); }

	public Class<?> getParentType(int index) {
		if (index==0) return FunctionObject.class;
		throw new IllegalArgumentException("Index can be 0 (FunctionObject) but got "+index);
	}

	/** 
	 * Creates rasterized locus model with settings specified
	 * in the params  of this glue */
	public void validate() {
		super.validate();
	
		Rectangle2D cl = new Rectangle2D.Double();
		// setFrameFromDiagonal orders the corners, so a minX greater than maxX still yields a
		// rectangle of positive width.
		cl.setFrameFromDiagonal(minX, minY, maxX, maxY);
		// Example: limits with x in [-1000, 1000] and a space frame spanning x from -5 to 5 leave
		// x in [-5, 5] to plot.
		if (space!=null) Rectangle2D.intersect(cl, space.getFrame(), cl);
		
		LocusObject obj = (LocusObject)getControlledObject();
		
		try{
			// The clipped x range is passed both as the parameter range and as the x bounds, since
			// PlotLocusFunction uses x itself as the parameter.
			obj.setCurve(RasterizedCurve.rasterize(
					new PlotLocusFunction(this),
					cl.getMinX(),cl.getMaxX(),
					cl.getMinY(),cl.getMaxY(),
					cl.getMinX(),cl.getMaxX(),
					getResolution(),getSmoothness(),getStartPoints(),1e-05,1000,false));
		}catch(Throwable th){
			// Any Throwable raised while plotting ends here: the curve is dropped, the object is
			// marked invalid and the error is reported.
			obj.setCurve(null);
			obj.markInvalid();
			ViewHelpers.showScriptError("",th);
		}
	}

	public boolean isParentsValid() {
		return function.isValid();
	}

	public boolean isDepends(ICanvasObject object) {
		return function==object || function.isDepends(object);
	}

	public Vector2D transferMovement(ICanvasObject object, Vector2D delta) {
		return Vector2D.ZERO;
	}

	public boolean substitute(ICanvasObject previousParent, ICanvasObject newParent) {
		if (!replaceParent(previousParent, newParent)) return false; 
		
		// The function is the only parent, so after a successful replacement it is in slot 0.
		function = (FunctionObject)getParentsInternal().get(0);
		((LocusObject)getControlledObject()).parentReplaced(previousParent,newParent);
		return true;
	}

	private static final String P_FUNCTIONNAME = "function";
	private static final String P_MINXNAME = "minX";
	private static final String P_MAXXNAME = "maxX";
	private static final String P_MINYNAME = "minY";
	private static final String P_MAXYNAME = "maxY";

	public void save(StorageWriteNode out) throws StorageException {
		super.save(out);

		out.subNode(P_FUNCTIONNAME).put(function);

		out.subNode(P_MINXNAME).put(minX);
		out.subNode(P_MAXXNAME).put(maxX);
		out.subNode(P_MINYNAME).put(minY);
		out.subNode(P_MAXYNAME).put(maxY);
	}

}
