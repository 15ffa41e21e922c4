/*
 * Matches valid canvas objects whose controller reports that they intersect the stored rectangle
 * on the stored sheet and canvas. An invalid object is rejected without its controller being
 * asked. The sheet, canvas and rectangle are fixed at construction and reused for every
 * evaluation.
 */
package filter;

import java.awt.Rectangle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.ViewCanvas;

public class IntersectsFilter implements Filter {

	private static final Log log = LogFactory.getLog(IntersectsFilter.class);
	
	private final Rectangle rect;
	private final ISheet sheet;
	private final ViewCanvas canvas;	

	/**
	 * @param rect -
	 *            the basis by which intersection is tested
	 */
	public IntersectsFilter(ISheet sheet, ViewCanvas canvas, Rectangle rect) {
		this.sheet = sheet;
		this.canvas = canvas;
		this.rect = rect;
	}

	public boolean evaluate(ICanvasObject object) {
		if (object.isValid()) {
			return object.getController().intersects(sheet, canvas, rect);
		}
		return false;
	}

}
