/*
 * Gathers the valid, filter-accepted objects whose controller-reported proximity to a point is
 * within the amplitude after the space scales it to logical units. Each object is kept paired with
 * its distance in two parallel lists. On the first getResult call the pairs are sorted by
 * distance, then trimmed to those whose proximity class is no greater than that of the first
 * entry. A flag stops this sorting and trimming from running again.
 */
package rus.sketchpad.helpers.visitors;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.IViewCanvas;

public class CollectAllInSpotVisitor implements IObjectVisitor {
	private static final Log LOG = LogFactory.getLog(CollectAllInSpotVisitor.class);
	
	private final List result = new ArrayList();
	/**
	 * Index i here always holds the distance of the object at index i in result; insert, swap and
	 * the removals in bestProximityClass change both lists together.
	 */
	private final List distances = new ArrayList();
	private final IBooleanObjectFilter filter;
	private final Point point;
	private final ISheet sheet;
	private final IViewCanvas canvas;
	private final double maxDistance;
	private boolean proximityResolved = false;
	
	public CollectAllInSpotVisitor(ISheet sheet, IViewCanvas canvas, ISpace space, IBooleanObjectFilter filter, Point point, int amplitude) {
		if (filter == null)
			throw new IllegalArgumentException("filter can't be null");
		if (point == null)
			throw new IllegalArgumentException("point can't be null");
		this.filter = filter;
		this.point = point;
		this.sheet = sheet;
		this.canvas = canvas;
		this.maxDistance = space.scaleToLogical(amplitude);
	}
	
	public List getResult() {
		bestProximityClass();
		return result;
	}

	/**
	 * For objects a, b, c whose distances rank 3, 1, 2, the passes leave them ordered b, c, a,
	 * with the distances moved alongside.
	 */
	private final void sort() {
		int size = result.size();
		for (int i = 0; i < size; i++) {
			int j = i;
			// This is an insertion sort that moves an entry left while its left neighbour compares
			// higher, so distances end up ascending by compareTo.
			while ((j > 0) && ((Comparable)distances.get(j-1)).compareTo(distances.get(j)) > 0) {
				swap(j, j-1);
				j--;
			}			
		}
	}

	private void bestProximityClass() {
		if (!proximityResolved) {
			sort();
			int size = result.size();
			if (size > 0) {
				int bestClass = ((ProximityDistance)distances.get(0)).getProximityClass();
				// Walking from the end lets remove(i) drop entries without shifting indexes still
				// to be checked; for example, classes 0, 1, 0 after sorting keep entries 0 and 2.
				for (int i = size-1; i >= 0; i--) {
					if (((ProximityDistance)distances.get(i)).getProximityClass() > bestClass) {
						result.remove(i);
						distances.remove(i);
					}
				}
			}
			proximityResolved = true;
		}
	}
	
	private void swap(int i, int j) {
		Object tmp = distances.get(i);
		distances.set(i, distances.get(j));
		distances.set(j, tmp);
		tmp = result.get(i);
		result.set(i, result.get(j));
		result.set(j, tmp);
	}

	public void visit(ICanvasObject object) {
		if (object.isValid() && filter.evaluate(object)) {
			ProximityDistance proximity = object.getController().proximity(sheet, canvas, point);
			if (proximity.compareTo(maxDistance) <= 0) {
				// if proximity is reachable then save object
				insert(object, proximity);
			}
		}
	}

	private void insert(final ICanvasObject object, final ProximityDistance distance) {
		result.add(object);
		distances.add(distance);
	}
}
