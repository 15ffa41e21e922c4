/*
 * Picks the single valid, filter-accepted object closest to a point, within the amplitude after
 * the space scales it to logical units. Distance ties go to the higher z-order. Each visit
 * compares the candidate only with the best kept so far.
 */
package rus.sketchpad.helpers.visitors;

import java.awt.Point;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.IViewCanvas;

public class CollectTopInSpotVisitor implements IObjectVisitor {
	private static final Log LOG = LogFactory.getLog(CollectTopInSpotVisitor.class);
	
	private ICanvasObject bestObject = null;
	private ProximityDistance bestDistance = null;
	/**
	 * The starting value is never compared, because the first reachable object is taken while
	 * bestDistance is still null.
	 */
	private int bestZOrder = Integer.MIN_VALUE;
	private final IBooleanObjectFilter filter;
	private final Point point;
	private final ISheet sheet;
	private final IViewCanvas canvas;
	private final double maxDistance;
	
	public CollectTopInSpotVisitor(ISheet sheet, IViewCanvas canvas, ISpace space, IBooleanObjectFilter filter, Point point, int amplitude) {
		this.filter = filter;
		this.point = point;
		this.sheet = sheet;
		this.canvas = canvas;
		this.maxDistance = space.scaleToLogical(amplitude);
	}
	
	/**
	 * Null when no visited object was within reach.
	 */
	public ICanvasObject getResult() {
		return bestObject;
	}
	
	public void visit(ICanvasObject object) {
		if (object.isValid() && filter.evaluate(object)) {
			ProximityDistance proximity = object.getController().proximity(sheet, canvas, point);
			if (proximity.compareTo(maxDistance) <= 0) {
				if (bestDistance == null) {
					bestDistance = proximity;
					bestZOrder = object.getZOrder();
					bestObject = object;
				} else {
					// With equal distances and z-orders 1 then 5, the later object wins; with 5
					// then 1, or 5 and 5, the earlier one stays.
					int dist = bestDistance.compareTo(proximity);
					// The best is replaced when it compares above the new proximity, and the
					// z-order memory is updated with it.
					if (dist > 0) {
						bestDistance = proximity;
						bestZOrder = object.getZOrder();
						bestObject = object;
					} else if (dist == 0 && bestZOrder < object.getZOrder()) {
						// equal distance: prefer the object with higher z-order
						bestZOrder = object.getZOrder();
						bestObject = object;
					}
				}
			}
		}
	}
}
