package rus.sketchpad.model;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.impl.geom.lines.LineVariant;

/**
 * Older name of the SheetObjects construction helpers: creates points, lines and circles and
 * glues points to positions, curves and intersections.
 */
public final class Geom {
	private Geom() {
	}

	public static IPointObject createPoint(ISheet sheet) {
		return SheetObjects.createEmptyPoint(sheet);
	}

	public static ILineObject createLine(ISheet sheet, LineVariant variant) {
		return SheetObjects.createLine(sheet, variant);
	}

	public static ICircleObject createCircle(ISheet sheet) {
		return SheetObjects.createCircle(sheet);
	}

	/** makes the point free, at the position */
	public static void attachPoint(IPointObject point, Vector2D position) {
		SheetObjects.glueToFreePosition(point, position);
	}

	/** glues the point onto the curve, near the position */
	public static void attachPoint(IPointObject point, IParametricCurveObject curve, Vector2D position) {
		// position only picks the nearest place on the curve; it need not lie on the curve.
		SheetObjects.glueToCurve(point, curve, position);
	}

	/** glues the point to the intersection of the curves nearest to the position */
	public static void attachPoint(IPointObject point, IParametricCurveObject curve1, IParametricCurveObject curve2,
			Vector2D position) {
		// The intersection nearest to position is taken, so position chooses among several, as
		// when a line crosses a circle twice.
		SheetObjects.glueToIntersection(point, curve1, curve2, position);
	}

	/**
	 * @return true when the curves run in the same direction at the position (collinear lines,
	 *         equal circles), so that they have no single intersection there
	 */
	public static boolean isCollinear(IParametricCurveObject curve1, IParametricCurveObject curve2, Vector2D position) {
		// Check this before gluing to an intersection: parallel tangents at the position leave no
		// single intersection.
		return SheetObjects.tangentsParallel(curve1, curve2, position);
	}
}
