/*
 * Canvas curve object that holds a rasterized Locus set through setCurve and answers every curve
 * query from it. Each query calls validate first and then delegates to the current curve. roots
 * first gives a glue that implements IntersectionSource a chance to answer, and falls back to the
 * locus when the glue returns null. The storage constructor replaces a stored plain CurveStyle
 * with a LocusStyle of the same color and line type.
 */
package locus;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.ParametricCurve;
import rus.sketchpad.helpers.rasterizing.Locus;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.CurveStyle;
import rus.sketchpad.view.styles.LocusStyle;
import richtext.RichText;
import sketchpad.elements.CurveLabelGlue;
import canvas.CanvasObjectBase;

/**
 * 
 *   Curve object whose geometry is a rasterized locus
 *   supplied by its glue. All curve queries are delegated
 *   to that locus.
 * 
 */
@TypeDescription(description = "/rus/sketchpad/model/impl/geom/locus/LocusObject.xml")
public class LocusObject extends CanvasObjectBase implements IParametricCurveObject {    
    /**
     * ParametricPlot sets this to null when the plot region is empty or rasterizing fails.
     */
    private transient Locus curve;
    
	public LocusObject(LocusFactory factory, String guid, LocusStyle style, CanvasView textView) {
		super(factory, "locus", "Locus", guid, RichText.EMPTY, style, textView);
	}
	
	public LocusObject(LocusFactory factory, StorageReadNode readNode) throws StorageException {
		super(factory, "locus", "Locus", readNode);        
        CurveStyle style = (CurveStyle)getStyle();
        // An exact class check: LocusStyle and any other subclass are kept, and only a plain
        // CurveStyle is converted.
        if (style.getClass() == CurveStyle.class) 
        {
            setStyle(new LocusStyle(style.getColor(), style.getLineType()));
        }
	}
	
    public void stickLabel(ILabelObject labelObject, Vector2D intersectedPoint, double clickDistance) {
        double param;
        // With no clicked point, a range of -10..10 gives 0. A range of 0..+infinity gives
        // infinity, and -infinity..+infinity gives NaN, and both of those fall back to 0.
        if (intersectedPoint == null) {
        	// without a point, use the middle of the parameter range,
        	// or 0 when that is not finite
            param = (getRangeUpper() + getRangeLower()) / 2;
            if (Double.isInfinite(param) || Double.isNaN(param)) {
            	param = 0;
            }
        }
        else
            param = toParametric(intersectedPoint);
        
        labelObject.setGlue(new CurveLabelGlue(this, param, clickDistance, true));
    }    
    
    public Locus getCurve() {
    	validate();
    	return curve;
    }
    
    /**
     * Validates first, like the other accessors, so the glue has built the curve.
     */
    public ParametricCurve.Type type() {
    	validate();
    	return curve.type();
    }
    
    public Vector2D vector(double param) {
    	// Same result as toCoordinate, which does the validation.
    	return toCoordinate(param);
    }
    
    public void setCurve(Locus curve) {
    	this.curve = curve;
        // Invalidating after the swap lets dependants pick up the new curve.
        invalidate();     
    };    
    
    public Vector2D toCoordinate(double param) {
    	validate();
        return curve.vector(param);        
    }
            
    public double toParametric(Vector2D coord) {
        validate();
        return curve.toParametric(coord);                
    }
    
    public double getRangeUpper() {
        validate();
        return curve.getRangeUpper();        
    }
    
    public double getRangeLower() {
        validate();
        return curve.getRangeLower();
    }
    
    public boolean doesParameterWrap() {
        validate();
        return curve.doesParameterWrap();        
    }
    
    public boolean isParameterValid(double param) {
        validate();
        return curve.isParameterValid(param);
    }
    
    public Vector2D tangent(double arg) {
    	validate();
        return curve.tangent(arg);
    }
    
    public boolean contains(Vector2D vector) {
        validate();
        return curve.contains(vector);        
    }
    
    public Vector2D[] roots(Vector2D base, Vector2D dir) {
        validate();
        IGlue glue = getGlue();
        // PlotBase.intersection returns null, so plots derived from it always fall through to
        // curve.roots; only a glue that overrides it and returns an array short-circuits the
        // search.
        if (glue instanceof IntersectionSource) {
            Vector2D [] res = ((IntersectionSource) glue).intersection(base, dir);
            if (res!=null) return res; 
        }
        return curve.roots(base, dir);                
    }
}
