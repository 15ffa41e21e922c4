/*
 * Builds a locus by sweeping the driver point's curve parameter over that curve's whole range and
 * recording where the pen point ends up, through LocusFunction. validate samples that path into a
 * rasterized curve, hands it to the controlled LocusObject, then puts the driver back where it
 * was. The driver and pen are the glue's two parents, added in that order, so the driver is parent
 * 0 and the pen is parent 1; substitute relies on that order when it reads the new parent back
 * from the list.
 */
package rus.sketchpad.model.impl.geom.locus;

import rus.sketchpad.helpers.rasterizing.RasterizedCurve;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.points.CurvePointGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;

/**
 * Locus is traced by the pen point while the driver point runs along its curve.
 * 
 * @serialData
 * <pre>
 * [<i>num:IGenericGlue:</i>] attributes
 * driver
 * pen    
 * </pre>
 * */
public class LocusGlue extends AbstractLocusGlue implements IMovableGlue {
    /**
     * The driver must be glued to a curve: validate and LocusFunction both cast its glue to
     * CurvePointGlue.
     */
    IPointObject driver;
    IPointObject pen;

    public LocusGlue(IPointObject driver, IPointObject pen){
		super("locus-glue:locus");
		
		addParent(driver);
		addParent(pen);
		
		this.driver = driver;
		this.pen = pen;
	}
	
	/**
	 * Parents are added driver first, then pen, as in the other constructor, so substitute can
	 * read them back by index.
	 */
	public LocusGlue(StorageReadNode in) throws StorageException {
		super(in,"locus-glue:locus");

		driver = (IPointObject)in.subNode(P_DRIVERNAME).getObject();
		pen = (IPointObject)in.subNode(P_PENNAME).getObject();

		addParent(driver);
		addParent(pen);
	}
	

	public IPointObject getDriver(){ return driver; }
	
	public void setDriver(final IPointObject newDriver) {
		substitute(this.driver, newDriver);
	};
	
	public IPointObject getPen() { return pen; }

	public Class<?> getParentType(int index) {
		if (index<2) return IPointObject.class;
		throw new IllegalArgumentException("Index can be just 0,1 but got "+index);
	}

	/** 
	 * Creates rasterized locus model with settings specified
	 * in the params  of this glue */
	public void validate() {
		super.validate();
		CurvePointGlue driverGlue = (CurvePointGlue) driver.getGlue();
		// Sampling moves the driver through LocusFunction, so its parameter is saved here and
		// restored once rasterizing is done.
		double s = driverGlue.getParameter();
		double t0 = driverGlue.getCurve().getRangeLower();
		double t1 = driverGlue.getCurve().getRangeUpper();
		
		((LocusObject)getControlledObject()).setCurve(RasterizedCurve.rasterize(
				new LocusFunction(this),
				t0,t1,
				-Double.MAX_VALUE, Double.MAX_VALUE,
				-Double.MAX_VALUE, Double.MAX_VALUE,
				getResolution(),getSmoothness(),getStartPoints(),0,10000,true));
		driverGlue.setParameter(s);
	}

	public boolean isParentsValid() {
		return driver.isValid() && pen.isValid();
	}

	public boolean isDepends(ICanvasObject object) {
		return driver==object||driver.isDepends(object)||pen==object||pen.isDepends(object);
	}

	public Vector2D transferMovement(ICanvasObject object, Vector2D delta) {
		return Vector2D.ZERO;
	}

	public Vector2D move(Vector2D delta) {
		return Vector2D.ZERO;
	}

	public boolean substitute(ICanvasObject previousParent, ICanvasObject newParent) {
		// When the driver is not the replaced parent, the pen is taken to be the one replaced, and
		// its new value is read back from parent slot 1.
		if (replaceParent(previousParent, newParent)==false) return false;
		
		if (driver==previousParent){
			driver = (IPointObject)getParentsInternal().get(0);
		}else{
			pen = (IPointObject)getParentsInternal().get(1);
		}
		((LocusObject)getControlledObject()).parentReplaced(previousParent,newParent);
		return true;
	}

	private static final String P_DRIVERNAME = "driver";
	private static final String P_PENNAME = "pen";

	public void save(StorageWriteNode out) throws StorageException {
		super.save(out);

		out.subNode(P_DRIVERNAME).put(driver);
		out.subNode(P_PENNAME).put(pen);
	}

}
