/*
 * Repaints the whole component for every change: rectangle requests and dirty objects both end in
 * queueFullRepaint. That method calls component.repaint once, then ignores requests until
 * afterRepaint or detach clears the queued flag, so afterRepaint must follow each paint or later
 * changes are never posted.
 */
package rus.sketchpad.view.impl;

import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.Debug;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.IViewCanvas;

public class SimpleRepaintManager extends BaseRepaintManager {
    private static final Log log = LogFactory.getLog(SimpleRepaintManager.class);


    private final ISheet sheet;
    private final IViewCanvas canvas;

    private JComponent component;
    /**
     * True between posting a repaint and the afterRepaint that follows it.
     */
    private boolean queued = false;

    public SimpleRepaintManager(ISheet sheet, IViewCanvas canvas) {
        this.sheet = sheet;
        this.canvas = canvas;
    }

    public void attach(JComponent component) {
        this.component = component;
        queueFullRepaint();
    }

    public void queueFullRepaint() {
        if (!isAttached()) return;

        if (!queued) {
            queued = true;
            component.repaint();
            log.info("full repaint queried:" + Debug.hierarchyLog());
        }
    }

    /**
     * The rectangle is ignored; any change costs a full repaint.
     */
    public void queueRepaint(Rectangle2D rect) {
        if (!isAttached()) return;
        queueFullRepaint();
    }

    public void detach() {
        // Clears queued, so re-attaching posts a new repaint.
        this.component = null;
        queued = false;
    }

    public void addDirtyObject(ICanvasObject object) {
        if (!isAttached()) return;
        queueFullRepaint();
    }

    /**
     * Reopens queueing so the next change posts another repaint.
     */
    public void afterRepaint() {
        queued = false;
    }

    public boolean isAttached() {
        return component != null;
    }
}
