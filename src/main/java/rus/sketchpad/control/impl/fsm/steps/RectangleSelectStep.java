/*
 * Lets the user drag out a rectangle on the target frame and completes with its integer bounds. A
 * drag-button press stores a snapped start point. Each drag redraws the selection rectangle from
 * that start to the snapped pointer, and the release pushes the final rectangle and posts
 * COMPLETED_EVENT. A null start point means no drag is in progress, so drags and releases that
 * follow other buttons are ignored. The target frame must be a SketchFrameObject.
 */
package rus.sketchpad.control.impl.fsm.steps;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import frame.SketchFrameObject;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.SnapType;

/**
 * Rectangle selection step.
 */
public class RectangleSelectStep extends AbstractStep {
    private Point2D startPoint;

    public RectangleSelectStep(final String ID, final String name, final String description) {
        super(ID, name, description);
    }

    public void start() {
        super.start();
        startPoint = null;
    }

    public void mousePressed(final MouseEvent e) {
        if (MouseEventUtils.isDragButton(e)) {
            final SketchFrameObject frame = (SketchFrameObject) getController().getTargetFrame();
            // The frame's snap type is toggled while the modifier key is held. Drag and release
            // apply the same rule, so both corners snap alike.
            final SnapType st = frame.getSnapType().toggle(MouseEventUtils.isModifierDown(e));
            startPoint = st.snapPoint(e.getPoint(), frame);
        }
        else {
            startPoint = null;
        }
    }

    public void mouseDragged(final MouseEvent e) {
        if (startPoint != null) {
            final Point point = e.getPoint();
            final SketchFrameObject frame = (SketchFrameObject) getController().getTargetFrame();
            final SnapType st = frame.getSnapType().toggle(MouseEventUtils.isModifierDown(e));
            getViewCanvas().setSelectionRect(toRectangle(st.snapPoint(point, frame)).getBounds());
            getController().fixTargetFrame();
        }
    }

    public void mouseReleased(final MouseEvent e) {
        if (startPoint != null) {
            final Point point = e.getPoint();
            final SketchFrameObject frame = (SketchFrameObject) getController().getTargetFrame();
            final SnapType st = frame.getSnapType().toggle(MouseEventUtils.isModifierDown(e));
            final Rectangle2D rect = toRectangle(st.snapPoint(point, frame));

            // getBounds rounds the double rectangle outward to an int Rectangle that encloses it.
            pushArgument(rect.getBounds());
            postEvent(COMPLETED_EVENT);
        }
    }

    public void end() {
        super.end();
        getViewCanvas().clearSelectionRect();
    }

    public void acceptPoint(final ICanvasObject target) {
        // do nothing
    }

    private Rectangle2D toRectangle(final Point2D point) {
        // Works for any drag direction: start (10, 40) and point (30, 20) give x 10, y 20, width
        // 20 and height 20, so the size is never negative.
        final double x1 = Math.min(startPoint.getX(), point.getX());
        final double y1 = Math.min(startPoint.getY(), point.getY());
        final double x2 = Math.abs(startPoint.getX() - point.getX());
        final double y2 = Math.abs(startPoint.getY() - point.getY());

        return new Rectangle2D.Double(x1, y1, x2, y2);
    }
}
