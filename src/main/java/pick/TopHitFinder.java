package pick;

import java.awt.Point;

import filter.Filter;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.view.ViewCanvas;

/**
 * Keeps only the single best hit while visiting, using the same ordering as HitCollector without
 * storing every match.
 */
public class TopHitFinder implements HitVisitor {

	private ICanvasObject best = null;
	private ProximityDistance bestKey = null;
	/**
	 * Only read once bestKey is set, so its start value never decides a comparison.
	 */
	private int bestZOrder = Integer.MAX_VALUE;
	private final Filter filter;
	private final Point point;
	private final ISheet sheet;
	private final ViewCanvas canvas;
	private final double tolerance;

	public TopHitFinder(ISheet sheet, ViewCanvas canvas,
			Filter filter, Point point, int tolerance) {
		this.filter = filter;
		this.point = point;
		this.sheet = sheet;
		this.canvas = canvas;
		this.tolerance = tolerance;
	}

	/**
	 * Returns the closest ICanvasObject within the given tolerance of the
	 * given Point that satisfies the given Filter, or <code>null</code> if
	 * there is none.
	 */
	public ICanvasObject getResult() {
		return best;
	}

	public void visit(ICanvasObject object) {
		if (!object.isValid() || !filter.evaluate(object)) {
			return;
		}
		ProximityDistance key = computeKey(object);		
		if (key.compareDistance(tolerance) <= 0) {
			// a closer hit wins; on equal proximity the higher z-order wins
			int compare;
			// The assignment to compare happens inside the condition; it is only evaluated when
			// bestKey is non-null, and the tie test reads it after that.
			if ((bestKey == null)
					|| ((compare=bestKey.compareTo(key)) > 0)
					|| (compare == 0 && object.getZOrder() > bestZOrder)) {
				bestKey = key;
				bestZOrder = object.getZOrder();
				best = object;
			}
		}
	}

	protected ProximityDistance computeKey(ICanvasObject object) {
		return object.getController().proximity(sheet, canvas, point);
	}

}
