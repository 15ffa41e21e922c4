/*
 * Turns every dirty request, whether an area, an object or a full-canvas request, into one repaint
 * of the whole canvas. repaintQueued drops further requests until afterRepaint or detach clears
 * it, so each burst of requests produces one canvas.repaint call. The sheet and render context are
 * stored but never read here.
 */
package rus.sketchpad.view.impl;

import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.ViewCanvas;

public class RepaintRequester implements ObjectRepaintState {

	private static final Log log = LogFactory.getLog(RepaintRequester.class);

	private final ISheet sheet;
	private final ViewCanvas renderContext;
	private JComponent canvas;
	private boolean repaintQueued = false;

	public RepaintRequester(ISheet sheet, ViewCanvas renderContext) {
		this.sheet = sheet;
		this.renderContext = renderContext;
	}

	public void attach(JComponent canvas) {
		this.canvas = canvas;
		addFullCanvasDirty();
	}

	public void addFullCanvasDirty() {
		if (isAttached() && !repaintQueued) {
			repaintQueued = true;
			// The whole canvas is repainted, so the flag suppresses repeat requests that would
			// redraw the same area.
			canvas.repaint();
			log.info("full repaint queried:" + StackTraces.getCallerStackTrace());
		}
	}

	public void addDirtyArea(Rectangle2D dirty) {
		if (isAttached()) {
			addFullCanvasDirty();
		}
	}

	public void detach() {
		this.canvas = null;
		// a repaint queued for the canvas just left would never call afterRepaint here
		this.repaintQueued = false;
	}

	public void addDirtyObject(ICanvasObject canvas) {
		if (isAttached()) {
			addFullCanvasDirty();
		}
	}

	public void afterRepaint() {
		this.repaintQueued = false;
	}

	public boolean isAttached() {
		return this.canvas != null;
	}

}
