/*
 * Turns a LocusGlue into a vector function: eval sets the argument as the driver's curve parameter
 * and returns the pen's resulting position, or null while the pen is invalid.
 */
package rus.sketchpad.model.impl.geom.locus;

import rus.sketchpad.helpers.IVectorFunction;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.points.CurvePointGlue;

final class LocusFunction implements IVectorFunction {
	final LocusGlue glue;

	LocusFunction(LocusGlue glue) {
		this.glue = glue;
	}

	public int getType() {
		return 0;
	}

	public Vector2D eval(double arg) {
		CurvePointGlue driverGlue = (CurvePointGlue) glue.driver.getGlue();
		driverGlue.setParameter(arg);
		if (glue.pen.isValid())
			return glue.pen.getVector();
		else
			return null;
	}
}
