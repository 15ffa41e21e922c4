/*
 * Holds a locus as a rasterized curve that its glue computes and installs through setCurve, and
 * answers the parametric curve queries by delegating to that curve. Each query calls validate()
 * first and only then reads the curve field.
 */
package rus.sketchpad.model.impl.geom.locus;

import rus.sketchpad.helpers.rasterizing.IRasterizedCurve;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.common.CurveLabelGlue;
import rus.sketchpad.model.impl.geom.AbstractGeomObject;
import rus.sketchpad.model.impl.geom.lines.AbstractGeomObjectFactory;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.IModelRestriction;
import rus.sketchpad.view.styles.CurveStyle;

/**
 * Locus curve; its rasterized shape is supplied by the controlling glue.
 * */
public class LocusObject extends AbstractGeomObject implements IParametricCurveObject {
	public LocusObject(AbstractGeomObjectFactory objectFactory,String name, String file, CurveStyle style, IModelRestriction restrictions) {
		super(objectFactory,"locus","Locus",name, file, style, restrictions);
	}

	public LocusObject(ICanvasObjectFactory objectFactory,StorageReadNode in)	throws StorageException {
		super(objectFactory,"locus","Locus",in);
	}
	
	/**
	 * coord is converted to a curve parameter with toParametric, so the label is tied to that
	 * parameter rather than to the raw coordinate.
	 */
	public void stickLabel(ILabelObject label, Vector2D coord,double dist) {
		double x = toParametric(coord);
		label.setGlue(new CurveLabelGlue(this,x,dist,true));
	}

    
    /**
     * Transient and filled only by setCurve, so the shape is rebuilt by the glue rather than
     * stored; PlotLocusGlue sets it to null when plotting fails.
     */
    private transient IRasterizedCurve curve;

	public IRasterizedCurve getCurve() {
		validate();
		return curve;
	}

	public int getType() {
		validate();
		return curve.getType();
	}

	/**
	 * Same as toCoordinate, including its validate() call.
	 */
	public Vector2D eval(double s) {
		return toCoordinate(s);
	}

	/**
	 * Package-private, so only code in this package, such as the locus glues, can install a shape;
	 * the object is invalidated after each new curve.
	 */
	void setCurve(IRasterizedCurve curve){
		this.curve = curve;
		invalidate();
	}

	public Vector2D toCoordinate(double s) {
		validate();
		return curve.eval(s);
	}

	public double toParametric(Vector2D aPoint) {
		validate();
		return curve.toParametric(aPoint);
	}

	public double getRangeUpper() {
		validate();
		return curve.getRangeUpper();
	}

	public double getRangeLower() {
		validate();
		return curve.getRangeLower();
	}

	public boolean isParameterValid(double s) {
		validate();
		return curve.isParameterValid(s);
	}

	public Vector2D tangent(double s) {
		validate();
		return curve.tangent(s);
	}

	public boolean contains(Vector2D pInModelSpace) {
		validate();
		return curve.contains(pInModelSpace);
	}
	
}
