/*
 * Lets the user drag a rectangle with the left button. The rectangle is shown live and pushed as
 * the step's result on release. A press with any other button clears the start, so the drag and
 * the release that follow are ignored.
 */
package rus.sketchpad.control.impl.sandbox.steps;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.control.impl.sandbox.AbstractFSMStep;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.IViewCanvas;

/**
 * allows the user to draw the selection rectangle
 */
public class SelectRectangleStep extends AbstractFSMStep {
    private Point start;

	public SelectRectangleStep(String aName, String aTitle, String aDescription) {
        super(aName, aTitle, aDescription);
    }

	public void start() {
		super.start();
		// Cleared so that a release arriving before any press in this run pushes nothing.
		start = null;
	}

    public void mousePressed(MouseEvent e) {
        if (MouseEventUtils.isLeftClick(e)) {
            start = e.getPoint();
        }
	    else {
	        start = null;
	    }
    }

    public void mouseDragged(MouseEvent e) {
        if (start != null) {
            Point end = e.getPoint();
            getViewCanvas().setSelectionRect(createRectangle(end));
        }
    }

    private Rectangle createRectangle(Point end) {
        // The corners are normalized: start (50,40) and end (10,70) give x=10, y=40, w=40, h=30.
        int x = Math.min(start.x, end.x);
        int y = Math.min(start.y, end.y);
        int w = Math.abs(start.x - end.x);
        int h = Math.abs(start.y - end.y);
        return new Rectangle(x, y, w, h);
    }

    public void mouseReleased(MouseEvent e) {
        if (start != null) {
            pushArgument(createRectangle(e.getPoint()));
            changeState(COMPLETED);
        }
    }

    /**
     * Objects are ignored; only a dragged rectangle completes this step.
     */
    public void tryObject(ICanvasObject object) {
    }

    public void end() {
    	super.end();
    	IViewCanvas canvas = getViewCanvas();
    	// The live rectangle is removed whether the step completed or was left early.
    	canvas.clearSelectionRect();
    }
}
