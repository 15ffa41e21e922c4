/*
 * Acts as a hit visitor that gathers canvas objects near a point, then returns the closest group
 * ordered by proximity. A visited object is kept only if it is valid, passes the filter and lies
 * within the tolerance. Its ProximityDistance is computed by its controller against the point and
 * stored alongside it in two parallel lists. The first getResult call sorts the lists and keeps
 * only the objects whose proximity class is no greater than the top hit's; later calls return that
 * same list.
 */
package pick;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import filter.Filter;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.view.ViewCanvas;

public class HitCollector implements HitVisitor {

	private final List matches = new ArrayList();
	private final List matchKeys = new ArrayList();
	/**
	 * These are scratch arrays for sorting, and swap keeps them parallel to each other.
	 */
	private transient ICanvasObject[] sortedObjects;
	private transient ProximityDistance[] sortedKeys;
	private final Filter filter;
	private final Point point;
	private final ISheet sheet;
	private final ViewCanvas canvas;
	private final double tolerance;

	/**
	 * Once this is true, ensureSorted does nothing, so objects visited afterwards stay at the end
	 * of the list in arrival order.
	 */
	private boolean sorted = false;

	public HitCollector(ISheet sheet, ViewCanvas canvas,
			Filter filter, Point point, int tolerance) {
		// Both arguments are checked here, because visit and computeKey use them without a null
		// check.
		if (filter == null) {
			throw new IllegalArgumentException("filter can't be null");
		}
		if (point == null) {
			throw new IllegalArgumentException("point can't be null");
		}
		this.filter = filter;
		this.point = point;
		this.sheet = sheet;
		this.canvas = canvas;
		this.tolerance = tolerance;		
	}

	/**
	 * Returns a list of ICanvasObject whose distance is within the given
	 * tolerance of the given Point, that satisfy the given Filter instance
	 * sorted in proximity order.
	 */
	public List getResult() {
		ensureSorted();
		return this.matches;
	}

	// sort the matches by proximity; on equal proximity the higher z-order comes first

	private void sortMatches() {
		// insertion sort
		int size = matches.size();
		sortedObjects = (ICanvasObject[]) matches
				.toArray(new ICanvasObject[size]);
		sortedKeys = (ProximityDistance[]) matchKeys
				.toArray(new ProximityDistance[size]);
		for (int i = 0; i < size; i++) {
			// Each new element moves left until its predecessor is no greater. When keys are
			// equal, it swaps only if the right-hand object has the higher z-order, so at equal
			// distance an object with z-order 5 moves ahead of one with z-order 2.
			for (int j = i; j > 0; j--) {
				int compare = sortedKeys[j - 1].compareTo(sortedKeys[j]);
				if (compare > 0) {
					swap(j - 1, j);
				} else if (compare == 0) {
					if (sortedObjects[j - 1].getZOrder() < sortedObjects[j]
							.getZOrder()) {
						swap(j - 1, j);
					} else
						break;
				} else {
					break;
				}
			}
		}
	}

	private void ensureSorted() {
		if (!sorted) {
			sortMatches();
			int number = sortedObjects.length;
			// The lists are cleared and then refilled from the sorted arrays, so the list that
			// getResult hands out is the same object, now in sorted and trimmed form.
			matchKeys.clear();
			matches.clear();
			if (number > 0) {
				// only add those objects with the same proximity class as
				// the top-hit.
				int proximity = sortedKeys[0].getProximityClass();
				for (int i = 0; i < number; i++) {
					// For example, if the top hit has proximity class 1, objects of class 1 are
					// kept and objects of class 2 are dropped, even though both were within the
					// tolerance.
					if (sortedKeys[i].getProximityClass() <= proximity) {
						matches.add(sortedObjects[i]);
						matchKeys.add(sortedKeys[i]);
					}
				}
			}
			sorted = true;
		}
	}

	private void swap(int i, int j) {
		ProximityDistance key = sortedKeys[i];
		sortedKeys[i] = sortedKeys[j];
		sortedKeys[j] = key;
		ICanvasObject object = sortedObjects[i];
		sortedObjects[i] = sortedObjects[j];
		sortedObjects[j] = object;
	}

	public void visit(ICanvasObject object) {
		if (!object.isValid() || !filter.evaluate(object)) {
			return;
		}
		ProximityDistance proximity = computeKey(object);
		// Only objects whose distance compares at or below the tolerance are recorded.
		if (proximity.compareDistance(tolerance) <= 0) {
			addMatch(object, proximity);
		}
	}

	protected ProximityDistance computeKey(ICanvasObject object) {
		return object.getController().proximity(sheet, canvas, point);
	}

	private void addMatch(ICanvasObject object, ProximityDistance key) {
		matches.add(object);
		matchKeys.add(key);
	}

}
