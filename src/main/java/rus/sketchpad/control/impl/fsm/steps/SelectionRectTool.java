/*
 * Provides rubber-band selection on top of the filtered picking tool. A press records the anchor
 * point, and each drag redraws a normalized rectangle. The drag also collects the target frame's
 * objects that pass the actual filter and intersect the rectangle, skipping those already held as
 * controller arguments. On release each collected object is submitted on its own; with nothing
 * collected, the inherited release handling runs.
 */
package rus.sketchpad.control.impl.fsm.steps;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import filter.AndFilter;
import filter.Filter;
import filter.IntersectsFilter;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.ViewCanvas;

/**
 * Шаг-инструмент, может ограничиваться неким фильтром.
 */
public class SelectionRectTool extends FilteredTool {
	private static final Log	log	= LogFactory
														.getLog(SelectionRectTool.class);

	private boolean				selecting;
	/**
	 * Result of the latest drag; refilled on each drag event, cleared on press and in end().
	 */
	private List				selectedObjects;
	/**
	 * Null until a press, so drags before any press are ignored.
	 */
	private Point				pressPoint;

	public SelectionRectTool(String name, String targetTypeName,
			String commandHint, Class filterType) {
		super(name, targetTypeName, commandHint, filterType);
		this.selecting = false;
		this.selectedObjects = new ArrayList();
	}

	@Override
	public void start() {
		super.start();
		selecting = false;
		pressPoint = null;
	}

	@Override
	public void end() {
		super.end();
		selectedObjects.clear();
		getViewCanvas().clearSelectionRect();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// The inherited press still runs, so a plain click can pick a single object as in
		// FilteredTool.
		super.mousePressed(e);
		pressPoint = e.getPoint();
		selectedObjects.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void mouseDragged(MouseEvent e) {
		if (pressPoint != null) {
			ViewCanvas canvas = getViewCanvas();
			ISheet sheet = getSheet();

			Point p2 = e.getPoint();

			// Normalizes the two corners, e.g. press (50,40), drag to (20,90) gives x=20, y=40,
			// width 30, height 50.
			Rectangle rect =
					new Rectangle(Math.min(pressPoint.x, p2.x), Math.min(
							pressPoint.y, p2.y), Math.max(pressPoint.x,
							p2.x)
							- Math.min(pressPoint.x, p2.x), Math.max(
							pressPoint.y, p2.y)
							- Math.min(pressPoint.y, p2.y));
			canvas.setSelectionRect(rect);

			IntersectsFilter intersectFilt =
					new IntersectsFilter(sheet, canvas, rect);
			Filter actualFilter = getActualFilter();
			List list =
					ModelHelpers.findObjects(getTargetFrame().getObjects(),
							new AndFilter(actualFilter, intersectFilt));
			selectedObjects.clear();
			canvas.clearHighlight();
			for (Object item : list)
				if (!getController().containsArgument((ICanvasObject) item)) {
					canvas.highlight((ICanvasObject) item);
					selectedObjects.add((ICanvasObject) item);
				}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		getViewCanvas().clearSelectionRect();
		if (!selectedObjects.isEmpty()) {
			// Each object goes through submitObject, so each one posts its own COMPLETED_EVENT.
			for (Object obj : selectedObjects) {
				submitObject((ICanvasObject) obj);
			}
		} else {
			super.mouseReleased(e);
		}
	}
}
