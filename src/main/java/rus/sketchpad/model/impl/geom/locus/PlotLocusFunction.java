/*
 * Feeds y=f(x) to the rasterizer: eval returns (x, f(x)) from the glue's function, or null where f
 * is NaN or infinite, and param maps a point back to its x.
 */
package rus.sketchpad.model.impl.geom.locus;

import rus.sketchpad.helpers.IGridFunction;
import rus.sketchpad.model.Vector2D;

final class PlotLocusFunction implements IGridFunction {
	final PlotLocusGlue glue;

	PlotLocusFunction(PlotLocusGlue glue) {
		this.glue = glue;
	}

	public double param(Vector2D v) {
		return v.x;
	}

	public int getType() {
		return 1;
	}

	public Vector2D eval(double x) {
		double y = glue.function.eval(x);
		if (Double.isNaN(y)||Double.isInfinite(y)) return null; else return new Vector2D(x,y);
	}
}
