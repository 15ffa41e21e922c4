/*
 * A trace canvas object that stores the list of snapshot renderers computed by its glue and
 * invalidates itself each time that list is replaced.
 */
package tordelia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.canvas.factory.BaseCanvasObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.CurveStyle;

/**
 * trace of object.
 */

@TypeDescription(description = "/rus/sketchpad/model/impl/geom/locus/trace/TordeLiaObject.xml")
public class TordeLiaObject extends BaseCanvasObject {

    private static final Log log = LogFactory.getLog(TordeLiaObject.class);


    /**
     * Final and owned here; callers only see it through an unmodifiable view, so every change goes
     * through setSnapshots.
     */
    private final List snapshots = new ArrayList();

    /**
     * Constructs empty trace
     *
     * @param factory
     * @param id        identifier
     * @param style     style
     * @param canvasView view
     */
    public TordeLiaObject(TordeLiaFactory factory, String id, CurveStyle style, CanvasView canvasView) {
        super(factory, TordeLiaFactory.TRACE_TYPE_ID, TordeLiaFactory.TRACE_NAME, id, style, canvasView);
    }

    public TordeLiaObject(TordeLiaFactory factory, StorageReadNode reader) throws StorageException {
        super(factory, TordeLiaFactory.TRACE_TYPE_ID, TordeLiaFactory.TRACE_NAME, reader);
    }

    /**
     * Copies the given elements into the owned list after dropping the old ones, so later edits to
     * the argument do not leak in. A null argument makes addAll throw after the list has already
     * been cleared.
     */
    public void setSnapshots(List snapshots) {
        this.snapshots.clear();
        this.snapshots.addAll(snapshots);
        invalidate();
    }

    /**
     * The view is live: it reflects later setSnapshots calls rather than a frozen copy.
     */
    public List getSnapshots() {
        return Collections.unmodifiableList(snapshots);
    }
}
