/*
 * Batches repaint requests for one Swing component: rectangles and dirty canvas objects gather
 * under the instance lock, and a single task posted with invokeLater per batch runs repaint on the
 * event thread. repaint first pulls in objects whose cached smart or visual dependencies include a
 * dirty object. It then compares each dirty object's fresh RepaintInfo with the one stored on the
 * previous pass, grows dirtyRegion by old and/or new bounds, and paints its visible part with
 * paintImmediately. afterRepaint, which acts only while repainting is true, re-describes every
 * sheet object and resets the region and dirty set. Smart dependency sets are cached from
 * DependencyChangedEvents of type SMART.
 */
package rus.sketchpad.view.impl;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.collections.iterators.IteratorChain;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ISheetSettings;
import rus.sketchpad.helpers.Utils;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.dependencies.events.DependencyChangedEvent;
import rus.sketchpad.view.IViewCanvas;

/**
 *
 * Manager repaints dirty objects when they are changed
 *
 * Implements optimization of repainting on canvas
 * allows manual control over dirty regions on EDT
 * If objects becomes invisible, their rect is accumulated in dirty region queue
 *
 *
 *      So, repaintManager must manage 2 tasks:
 *          1) Retrieve dirty region that encloses ALL the dirty objects
 *          2) Retrieve a collection of objects that render in dirty region
 */
public class OptimizingRepaintManager extends BaseRepaintManager {
    static final Log log = LogFactory.getLog(OptimizingRepaintManager.class);

    /**
     * Map from object to repaint info
     */
    private final Map repaintInfos = new HashMap();
    /**
     * Objects changed since the last pass; being a set, repeated reports of one object collapse.
     * Emptied by afterRepaint or detach.
     */
    private final Set dirtyObjects = new HashSet();
    private final ISheet sheet;
    private final IViewCanvas canvas;

    /**
     * Null means detached; the queueing methods return early without recording anything.
     */
    private JComponent component;
    /**
     * get is overridden to return an empty set for unknown keys instead of null, so
     * appendVisualDependencies can iterate the result and RepaintInfo.describe stores a non-null
     * collection without checks.
     */
    private HashMap smartDependencies = new HashMap() {
        public Object get(Object key) {
            if (!containsKey(key)) {
                return Collections.EMPTY_SET;
            }
            return super.get(key);
        }
    };

    /**
     * Mutated in place; a zero-size frame means nothing is dirty. It is clipped to the component
     * bounds before painting.
     */
    private final Rectangle2D dirtyRegion = new Rectangle2D.Double(0, 0, 0, 0);
    /**
     * True from the moment a task is posted until the outer finally of repaint, so any number of
     * requests in one batch post only one task.
     */
    private boolean repaintQueued = false;
    /**
     * True for the whole of a pass; checkStatus rejects detach and new dirty objects while it is
     * set, and afterRepaint does nothing unless it is set.
     */
    private boolean repainting = false;

    /**
     * Repaints on dirty regions
     */
    final synchronized void repaint() {
        try {
            // A task posted before detach can still run; detach has already cleared the dirty set,
            // so it just returns.
            if (!isAttached()) {
                assert dirtyObjects.isEmpty(): "Dirty objects was not cleared:" + dirtyObjects.size();
                return;
            }

            // Set before dependencies are gathered and painting starts, so afterRepaint does its
            // work when reached during this pass and attempts to add new dirty objects fail fast.
            repainting = true;
            try {
                appendVisualDependencies();

                Iterator iterator = dirtyObjects.iterator();
                while (iterator.hasNext()) {
                    ICanvasObject ob = (ICanvasObject) iterator.next();
                    final RepaintInfo repaintInfo = RepaintInfo.describe(ob,
                            sheet, canvas, smartDependencies);
                    final RepaintInfo previousRepaintInfo = getPreviousRepaintInfo(ob);

                    // A missing or UNKNOWN info on either side means the change cannot be bounded,
                    // so the whole component area becomes dirty. The break leaves later objects'
                    // infos unstored; the afterRepaint call below re-describes every sheet object
                    // anyway, because the dirty set is still non-empty.
                    if (previousRepaintInfo == null ||
                        previousRepaintInfo.getStatus() == RepaintInfo.UNKNOWN ||
                        repaintInfo.getStatus() == RepaintInfo.UNKNOWN) {
                        //Uninitialized object, redraw full sheet
                        log.warn("No repaint info:" + ob);
                        dirtyRegion.setFrame(0, 0, component.getWidth(), component.getHeight());
                        break;
                    }

                    // Hidden object: only its old bounds need clearing. Shown object: only its new
                    // bounds need drawing. Painted both times: both are added, so a move from
                    // (0,0,10,10) to (20,0,10,10) dirties (0,0,30,10). Not painted either time
                    // adds nothing.
                    if (previousRepaintInfo.getStatus() == RepaintInfo.PAINTED &&
                        repaintInfo.getStatus() == RepaintInfo.NOT_PAINTED) {
                        //object has hidden, mark it's rect dirty
                        Utils.union(previousRepaintInfo.getBoundingRect2D(), dirtyRegion, dirtyRegion);
                    } else
                        if (previousRepaintInfo.getStatus() == RepaintInfo.NOT_PAINTED &&
                            repaintInfo.getStatus() == RepaintInfo.PAINTED) {
                            //object become visible, mark only current position dirty
                            Utils.union(repaintInfo.getBoundingRect2D(), dirtyRegion, dirtyRegion);
                        } else
                            if (previousRepaintInfo.getStatus() == RepaintInfo.PAINTED &&
                                repaintInfo.getStatus() == RepaintInfo.PAINTED) {
                                Utils.union(repaintInfo.getBoundingRect2D(), dirtyRegion, dirtyRegion);
                                Utils.union(previousRepaintInfo.getBoundingRect2D(), dirtyRegion, dirtyRegion);
                            }

                    // The fresh info becomes the baseline the next pass compares against.
                    repaintInfos.put(ob, repaintInfo);
                }

                // Clipping to the component keeps paintImmediately inside it; getBounds rounds
                // outward to whole pixels, and an empty result skips painting.
                Rectangle rect = dirtyRegion.createIntersection(new Rectangle(0, 0, component.getWidth(),
                                                                              component.getHeight())).getBounds();
                if (!rect.isEmpty()) {
                    component.paintImmediately(rect);
                }

                // afterRepaint clears the dirty set, so a non-empty set here means it has not run
                // during this pass; calling it now stores fresh infos and resets the region.
                if (!dirtyObjects.isEmpty()) {
                    afterRepaint();
                }
            } finally {
                repainting = false;
            }

            assert dirtyObjects.isEmpty(): "Dirty objects was not cleared:" + dirtyObjects.size();
        } finally {
            // Reset even when painting throws, otherwise ensureRepaintQueued would never post
            // another task.
            repaintQueued = false;
        }
    }

    private RepaintInfo getPreviousRepaintInfo(ICanvasObject ob) {
        return (RepaintInfo) repaintInfos.get(ob);
    }

    public OptimizingRepaintManager(ISheet sheet, IViewCanvas canvas) {
        this.sheet = sheet;
        this.canvas = canvas;
    }

    /**
     * The component's current size becomes the first dirty region.
     */
    public synchronized void attach(JComponent component) {
        this.component = component;
        queueFullRepaint();
    }

    public synchronized void queueFullRepaint() {
        if (!isAttached()) return;

        // A component with zero width or height gives an empty rectangle, which leaves dirtyRegion
        // empty, so nothing is posted.
        queueRepaint(new Rectangle2D.Double(0, 0, component.getWidth(), component.getHeight()));
    }

    public synchronized void queueRepaint(Rectangle2D rect) {
        if (!isAttached()) return;
        // A request already covered posts nothing new, since a task is already pending for the
        // larger region.
        if (dirtyRegion.contains(rect)) return;

        // An empty region is replaced rather than unioned, because union with the (0,0,0,0)
        // placeholder would stretch it to the origin: (50,50,10,10) would become (0,0,60,60).
        if (dirtyRegion.isEmpty()) {
            dirtyRegion.setFrame(rect);
        } else {
            Rectangle2D.union(dirtyRegion, rect, dirtyRegion);
        }

        // An empty request, such as zero width, never posts a task.
        if (!dirtyRegion.isEmpty()) ensureRepaintQueued();
    }

    /**
     * Calls from outside the event thread are only logged; invokeLater still runs the task on the
     * event thread.
     */
    private void ensureRepaintQueued() {
        if (!repaintQueued) {
            if (!SwingUtilities.isEventDispatchThread()) {
                log.warn("Repaint shouldn't be called from outside of EDT:" + Thread.currentThread());
            }
            SwingUtilities.invokeLater(repaintTask);
            repaintQueued = true;
        }
    }

    /**
     * Throws if a pass is in progress. Dropping every stored info means that after a new attach,
     * the first dirty object has no baseline and triggers a full-area repaint.
     */
    public synchronized void detach() {
        checkStatus();

        component = null;
        repaintInfos.clear();
        dirtyObjects.clear();

        repaintQueued = false;
        dirtyRegion.setFrame(0, 0, 0, 0);
    }

    public synchronized void addDirtyObject(ICanvasObject object) {
        if (!isAttached()) return;
        // Checked before checkStatus, so re-reporting an already-dirty object during a pass is
        // silently ignored, while a new object throws.
        if (dirtyObjects.contains(object)) return;

        checkStatus();
        dirtyObjects.add(object);
        ensureRepaintQueued();
    }

    /**
     * Finds all objects whose dependencies are
     * out of sync with current dirty objects
     */
    private void appendVisualDependencies() {
        // Single pass: objects added here are not checked against each other, so a dependency
        // chain A→B→C with only C dirty adds B but not A. Invalid objects and objects never
        // described are skipped.
        Set additionalObjects = new HashSet();
        final Iterator it = sheet.getObjects().iterator();
        objectLoop:
        while (it.hasNext()) {
            ICanvasObject ob = (ICanvasObject) it.next();
            if (!ob.isValid()) continue;

            final RepaintInfo repaintInfo = getPreviousRepaintInfo(ob);
            if (null == repaintInfo) continue;

            final Collection hardDependencies = (Set) smartDependencies.get(ob);
            final Collection visualDependencies = repaintInfo.getVisualDependencies();

            final IteratorChain depsIt = new IteratorChain(hardDependencies.iterator(),
                                                           visualDependencies.iterator());
            while (depsIt.hasNext()) {
                ICanvasObject child = (ICanvasObject) depsIt.next();
                if (dirtyObjects.contains(child)) {
                    additionalObjects.add(ob);
                    // One dirty dependency is enough to add the object, so the rest of its
                    // dependencies are not checked.
                    continue objectLoop;
                }
            }
        }

        // Added after the scan so objects joining in this pass cannot pull in further objects.
        dirtyObjects.addAll(additionalObjects);
    }

    /**
     * Should be called after repaint finished
     */
    public void afterRepaint() {
        if (!repainting) return; //Sometimes this code can be called outside of process of repainting

        // Every sheet object is re-described, not just the dirty ones, reusing the stored
        // RepaintInfo instance when one exists. Entries for objects no longer on the sheet are
        // left in the map.
        final Iterator it = sheet.getObjects().iterator();
        while (it.hasNext()) {
            ICanvasObject ob = (ICanvasObject) it.next();
            final RepaintInfo previousInfo = getPreviousRepaintInfo(ob);
            final RepaintInfo info;
            if (previousInfo != null) {
                info = RepaintInfo.describe(ob, sheet, canvas, smartDependencies, previousInfo);
            } else {
                info = RepaintInfo.describe(ob, sheet, canvas, smartDependencies);
            }
            repaintInfos.put(ob, info);
        }
        // Ends the pass: the next change starts from an empty region and an empty dirty set.
        dirtyRegion.setFrame(0, 0, 0, 0);
        dirtyObjects.clear();
    }

    public boolean isAttached() {
        return component != null;
    }

    private void checkStatus() {
        if (repainting) {
            throw new IllegalStateException("Can't modify dirty regions during repaint in progress");
        }
    }

    /**
     * Unlike the base class, reports the depth-0 dependencies as parents. The tracker field is
     * null until BaseRepaintManager's initializer finishes, so a call arriving earlier gets an
     * empty set.
     */
    public Collection getParents(DependencyType dependencyType) {
        if (null == dependencyTrackerImpl) {
            return Collections.EMPTY_SET;
        }
        return dependencyTrackerImpl.getDependencies(dependencyType, 0);
    }

    public void dependencyChanged(DependencyChangedEvent event) {
        super.dependencyChanged(event);
        // On SMART changes, refreshes the cache with the SMART children of each depth-1
        // dependency; entries are cast to ICanvasObject, so those dependencies must be canvas
        // objects.
        if (event.getDependencyType() == DependencyType.SMART) {
            Collection dependencies = getDependencies(DependencyType.SMART, 1);
            final Iterator it = dependencies.iterator();
            while (it.hasNext()) {
                ICanvasObject ob = (ICanvasObject) it.next();
                Collection children = ob.getDependencyTracker().getDependenciesOfType(
                        DependencyType.SMART);
                smartDependencies.put(ob, children);
            }
        }
    }

    /**
     * One Runnable is reused for every posted repaint, and repaintQueued keeps at most one posted
     * at a time.
     */
    private final transient Runnable repaintTask = new Runnable() {
        public void run() {
            repaint();
        }
    };

    /**
     * Describes an information about render
     */
    public static final class RepaintInfo {

        /**
         * PAINTED carries bounds and dependencies; NOT_PAINTED means nothing on screen; UNKNOWN
         * (0) means the bounds could not be found.
         */
        public static final int NOT_PAINTED = 2;
        public static final int PAINTED = 1;

        public static int UNKNOWN = 0;


        //This is visual dependencies ONLY
        private Collection visualDependencies = Collections.EMPTY_LIST;
        private int status;
        private Rectangle2D boundingRect;


        private RepaintInfo(int status) {
            this.status = status;
            this.boundingRect = null;
        }

        /**
         * Returns this so describe can return the configured instance in one expression.
         */
        private RepaintInfo setup(int status, Rectangle2D boundingRect, Collection visualDependencies) {
            this.status = status;
            this.boundingRect = boundingRect;
            this.visualDependencies = visualDependencies;
            return this;
        }

        /**
         * Leaves visualDependencies as they were and clears the bounds.
         */
        private RepaintInfo setup(int status) {
            this.status = status;
            this.boundingRect = null;
            return this;
        }

        public int getStatus() {
            return status;
        }

        public Rectangle2D getBoundingRect2D() {
            return boundingRect;
        }

        public Collection getVisualDependencies() {
            return visualDependencies;
        }

        public static RepaintInfo describe(ICanvasObject ob, ISheet sheet,
                                           IViewCanvas canvas,
                                           Map dependencies) {
            // A fresh info starts as UNKNOWN and is then overwritten by describe.
            return describe(ob, sheet, canvas, dependencies, new RepaintInfo(UNKNOWN));
        }

        public static RepaintInfo describe(ICanvasObject ob, ISheet sheet,
                                           IViewCanvas canvas,
                                           Map dependencies,
                                           RepaintInfo info) {
            final ISheetSettings settings = sheet.getSettings();

            // Drawn only if the object is still on the sheet, valid, and actually visible under
            // the sheet's show-hidden setting.
            final boolean render = sheet.getObjects().contains(ob) &&
                                   ob.isValid() &&
                                   ob.getVisibility().isActuallyVisible(settings.isShowHidden());

            if (render) {
                Rectangle2D rect2D = ob.getFactory().getRenderer(ob).getBoundRectangle(ob, sheet, canvas);
                // Null bounds give UNKNOWN, which makes repaint dirty the whole component; empty
                // bounds count as not painted.
                if (rect2D == null) {
                    return info.setup(UNKNOWN);
                } else
                    if (rect2D.isEmpty()) {
                        return info.setup(NOT_PAINTED);
                    }

                // Infinite bounds are only logged; the object is still recorded as PAINTED with
                // those bounds.
                if (Utils.isRectangleInfinite(rect2D)) {
                    //In a case borders has become infinite - we should warn
                    log.error("Borders are infinite:" + rect2D + ", ob=" + ob);
                }

                return info.setup(PAINTED, rect2D, (Set) dependencies.get(ob));
            } else {
                return info.setup(NOT_PAINTED);
            }
        }


    }
}
