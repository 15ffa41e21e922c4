/*
 * Collects, over a visit of canvas objects, every valid object that the filter accepts and whose
 * controller reports an intersection with the given rectangle, in the order they are visited.
 */
package rus.sketchpad.helpers.visitors;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.IViewCanvas;

public class CollectAllInRectVisitor implements IObjectVisitor {
	private static final Log LOG = LogFactory.getLog(CollectAllInRectVisitor.class);
	
	/**
	 * Objects are appended in visit order with no duplicate check, so an object visited twice is
	 * listed twice.
	 */
	private final List result = new ArrayList();
	private final IBooleanObjectFilter filter;
	private final Rectangle rect;
	private final ISheet sheet;
	private final IViewCanvas canvas;
	
	public CollectAllInRectVisitor(ISheet sheet, IViewCanvas canvas, IBooleanObjectFilter filter, Rectangle rect) {
		this.filter = filter;
		this.rect = rect;
		this.sheet = sheet;
		this.canvas = canvas;
	}
	
	/**
	 * Returns the list itself, so visits made after this call keep adding to what the caller
	 * holds.
	 */
	public List getResult() {
		return result;
	}

	public void visit(ICanvasObject object) {
		if (object.isValid() && filter.evaluate(object)) {
			if (object.getController().intersects(sheet, canvas, rect)) {
				// if object intersects the rectangle then save it
				insert(object);
			}
		}
	}

	private void insert(final ICanvasObject object) {
		result.add(object);
	}
}
