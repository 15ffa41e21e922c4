/*
 * Scales a sketch frame by dragging on it. A drag-button press finds the top frame under the
 * pointer, records its starting scales and highlights it. Each drag then sets new scales from the
 * drag distance measured in frame sizes and calls a ViewOriginSync made at the press point.
 * Releasing clears the target, and a right-button release also cancels the construction.
 */
package rus.sketchpad.control.impl.controllers;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import controller.AbstractCommandTool;
import frame.SketchFrameObject;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.control.impl.canvascontrollers.FrameCanvasController;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.ViewOriginSync;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.ScaledSpace;
import rus.sketchpad.view.ViewCanvas;

public class ZoomController extends AbstractCommandTool {
    private static final Log log = LogFactory.getLog(ZoomController.class);

    /**
     * Frame being scaled; null when the press found no frame, which makes later drags do nothing.
     */
    private SketchFrameObject zoomTarget;
    private double startScaleX, startScaleY;
    private Point2D startPoint;
    private ViewOriginSync zoomSync;

    public ZoomController() {
        super("zoom");
    }

    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        if (MouseEventUtils.isDragButton(e)) {
            final ViewCanvas viewCanvas = getViewCanvas();
            startPoint = e.getPoint();
            zoomTarget = (SketchFrameObject) ModelHelpers.findTopFrame(getActiveSheet(), startPoint);
            if (zoomTarget != null) {
                final ScaledSpace space = (ScaledSpace) zoomTarget.getSpace();
                startScaleX = space.getScaleX();
                startScaleY = space.getScaleY();
                zoomSync = new ViewOriginSync(space, startPoint);
                viewCanvas.highlight(zoomTarget);
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        if (MouseEventUtils.isRightClick(e)) {
            cancelConstruction();
        }
        getViewCanvas().clearHighlight();
        // Clearing the target ends the gesture, so drags after release change nothing.
        zoomTarget = null;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        super.mouseDragged(e);

        if (zoomTarget != null && zoomTarget.isMayChangeScales()) {
            final Point mousePoint = e.getPoint();
            final ScaledSpace space = (ScaledSpace) zoomTarget.getSpace();
            final Rectangle2D frame = space.toScreen(space.getFrame());
            // The offset is measured from the press point with y negated, so upward drags count as
            // positive, and divided by the frame's on-screen size; scales are always derived from
            // the start values, not from the previous drag.
            final double dXp = mousePoint.x - startPoint.getX();
            final double dYp = -(mousePoint.y - startPoint.getY());
            final double dX = dXp / (frame.getWidth());
            final double dY = dYp / (frame.getHeight());
            final boolean okX = zoomTarget.isMayChangeScaleX();
            final boolean okY = zoomTarget.isMayChangeScaleY();

            if (okX && okY && zoomTarget.isLockScales()) {
                // With locked scales both axes get one value based on the average start scale. s
                // is the larger offset when either is non-negative, otherwise the more negative
                // one: dX = -0.2 and dY = -0.4 give s = -0.4.
                final double s = ((dX >= 0) || (dY >= 0)) ? Math.max(dX, dY) : -Math.max(-dX, -dY);
                final double scale = (startScaleX + startScaleY) / 2.0 / Math.exp(s * 3);
                if (FrameCanvasController.isScaleAllowed(zoomTarget, scale)
                        && FrameCanvasController.isUniformScaleAllowed(zoomTarget, scale)) {
                    space.setScale(scale);
                }
            } else {
                if (okX) {
                    // Each axis scale is start / e^(3·d): dragging right one full frame width
                    // gives dX = 1 and divides the scale by about 20.1, half a width left
                    // multiplies it by about 4.5; values the frame disallows are skipped.
                    double validScaleX = startScaleX / Math.exp(dX * 3);
                    if (FrameCanvasController.isScaleAllowed(zoomTarget, validScaleX)) {
                        space.setScaleX(validScaleX);
                    }
                }

                if (okY) {
                    final double validScaleY = startScaleY / Math.exp(dY * 3);
                    if (FrameCanvasController.isScaleAllowed(zoomTarget, validScaleY)) {
                        space.setScaleY(validScaleY);
                    }
                }
            }
            // Runs after every drag on a scalable frame, even when no new scale was allowed.
            zoomSync.sync();
        }
    }

    @Override
    public void handleAction(ActionControllerEvent event) {
        super.handleAction(event);
        // Entering the tool sets the zoom cursor and shows the first-step prompt.
        final Cursor c = ResourceHelper.getCursor("cursors.zoom"); //-NON-NLS
        getViewCanvas().setCursor(c);
        getApplication().getViewManager().showStatus(
                ResourceHelper.getString("controllers.zoom.step1")); //-NON-NLS
    }
}
