/*
 * Collects dirty objects and dirty rectangles, then merges them into one repaint run on the event
 * thread. scheduleRepaint queues repaintTask at most once until repaint finishes. repaint first
 * adds objects whose dependencies are dirty. It then turns each dirty object's old and new paint
 * bounds into one dirty rectangle and paints the part that falls inside the canvas. afterRepaint
 * then recomputes the stored paint result of every object under the root frame. Dirty state is
 * accepted only after attach. While repaintInProgress is set, addDirtyObject and detach throw. All
 * these methods share the dirtyObjects, dirtyArea, lastPaintResults and clipBoundsCache fields.
 */
package rus.sketchpad.view.impl;

import gnu.trove.THashMap;
import gnu.trove.THashSet;
import gnu.trove.TObjectProcedure;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.collections.iterators.IteratorChain;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ISheetSettings;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.dependencies.DependencyTrackable;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.styles.FrameStyle;

public class DirtyRegionRepainter implements ObjectRepaintState {

	private static final Log log = LogFactory.getLog(DirtyRegionRepainter.class);

	/**
	 * The last computed paint result of each object; it tells repaint where an object was drawn
	 * before, so that spot can be cleared.
	 */
	private final Map/*<ICanvasObject,PaintResult>*/ lastPaintResults = new THashMap();
	private final Set/*<ICanvasObject>*/ dirtyObjects = new THashSet();

	private final ISheet sheet;
	private final ViewCanvas renderContext;
	private JComponent canvas;

	private final Rectangle2D dirtyArea = new Rectangle2D.Double(0, 0, 0, 0);
	/**
	 * repaintQueued stops repaintTask from being queued twice; repaintInProgress blocks changes
	 * during repaint and is what lets afterRepaint run.
	 */
	private boolean repaintQueued = false, repaintInProgress = false;

	private final transient Runnable repaintTask = new Runnable() {
		public void run() {
			repaint();
		}
	};

	private final Map/*<IFrame,Rectangle2D>*/ clipBoundsCache = new THashMap();
	/**
	 * The map returns null both for a missing key and for a stored null, so a frame known not to
	 * clip is stored as this marker.
	 */
	private static final Object noClipMarker = new Object();

	/**
	 * Returns the frame's screen rectangle when its style clips to bounds, otherwise null. Results
	 * are cached until afterRepaint clears the cache.
	 */
	private Rectangle2D clipBoundsOf(IFrame frame) {
		if (frame == null) {
			return null;
		}
		final Object cached = clipBoundsCache.get(frame);
		if (cached == noClipMarker) {
			return null;
		} else if (cached != null) {
			return (Rectangle2D) cached;
		}
		IFrameObject fr = (IFrameObject) frame;

		final boolean clip = ((FrameStyle) fr.getStyle()).isClipBounds();
		if (clip) {
			final ISpace space = fr.getSpace();
			final Rectangle2D result = space.toScreen(space.getFrame());
			clipBoundsCache.put(fr, result);
			return result;
		} else {
			clipBoundsCache.put(fr, noClipMarker);
			return null;
		}
	}

	private synchronized void repaint() {
		if (log.isDebugEnabled()) {
			log.debug("\trepaint started:" + dirtyObjects.size());
		}
		try {
			// A repaint can run after detach, because detach does not cancel a task already
			// queued; without a canvas there is nothing to paint.
			if (isAttached()) {
				repaintInProgress = true;
				try {
					// Must run before the loop so that implicitly dirty objects get their bounds
					// compared as well.
					markDependentsDirty();
					for (Iterator i = dirtyObjects.iterator(); i.hasNext();) {
						final ICanvasObject object = (ICanvasObject) i.next();
						if (log.isDebugEnabled()) {
							log.debug("\t\tdirty: " + object.getUid());
						}
						final IFrame frame = object.getOwner();
						final Rectangle2D frameBounds = clipBoundsOf(frame);
						final PaintResult newPaintResult = PaintResult.compute(object, sheet, renderContext, frameBounds);
						final PaintResult oldPaintResult = getLastPaintResult(object);

						// Both results known: PAINTED to NOT_PAINTED dirties the old bounds,
						// NOT_PAINTED to PAINTED the new ones, PAINTED to PAINTED both, and
						// NOT_PAINTED to NOT_PAINTED nothing.
						if (oldPaintResult != null && oldPaintResult.getStatus() != PaintStatus.UNKNOWN
								&& newPaintResult.getStatus() != PaintStatus.UNKNOWN) {
							if (oldPaintResult.getStatus() == PaintStatus.PAINTED && newPaintResult.getStatus() == PaintStatus.NOT_PAINTED) {
								GeometryHelper.union(oldPaintResult.getBoundingRect2D(), dirtyArea, dirtyArea);
							} else if (oldPaintResult.getStatus() == PaintStatus.NOT_PAINTED && newPaintResult.getStatus() == PaintStatus.PAINTED) {
								GeometryHelper.union(newPaintResult.getBoundingRect2D(), dirtyArea, dirtyArea);
							} else if (oldPaintResult.getStatus() == PaintStatus.PAINTED && newPaintResult.getStatus() == PaintStatus.PAINTED) {
								GeometryHelper.union(newPaintResult.getBoundingRect2D(), dirtyArea, dirtyArea);
								GeometryHelper.union(oldPaintResult.getBoundingRect2D(), dirtyArea, dirtyArea);
							}
						} else { /* we don't know exactly where it was painted last time, have to repaint whole frame or full canvas in this case */

							if (log.isDebugEnabled()) {
								log.debug("\t\t\tprev. repaint info missed: " + object.getUid());
							}

							if (frameBounds == null) {
								log.debug("\t\t\t -> full canvas repaint");

								// Once the whole canvas is dirty, other objects cannot add to it,
								// so the loop stops early. afterRepaint still refreshes their
								// stored results.
								dirtyArea.setFrame(0, 0, canvas.getWidth(), canvas.getHeight());
								break;
							} else {
								log.debug("\t\t\t -> frame repaint");
								GeometryHelper.union(frameBounds, dirtyArea, dirtyArea);
							}
						}
						lastPaintResults.put(object, newPaintResult);
					}

					// Clips to the canvas, and getBounds rounds outward to whole pixels for
					// paintImmediately.
					final Rectangle clipped = dirtyArea.createIntersection(new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight())).getBounds();
					if (log.isDebugEnabled()) {
						log.debug("\t dirty area:" + StackTraces.formatRectangle(clipped));
					}
					if (!clipped.isEmpty()) {
						canvas.paintImmediately(clipped);
					}

					// afterRepaint must run while repaintInProgress is still true, because it does
					// nothing otherwise.
					if (!dirtyObjects.isEmpty()) afterRepaint();

				} finally {
					repaintInProgress = false;
				}
			} else {
				log.info("canvas not attached: repaint ignored");
			}
			assert dirtyObjects.isEmpty() : "Dirty objects was not cleared:" + dirtyObjects.size();
		} finally {
			// Cleared even when painting throws, so later changes can queue a new repaint.
			repaintQueued = false;
		}
		log.debug("\trepaint finished");
	}

	private PaintResult getLastPaintResult(ICanvasObject object) {
		return (PaintResult) lastPaintResults.get(object);
	}

	public DirtyRegionRepainter(ISheet sheet, ViewCanvas renderContext) {
		this.sheet = sheet;
		this.renderContext = renderContext;
	}

	public synchronized void attach(JComponent canvas) {
		this.canvas = canvas;
		addFullCanvasDirty();
	}

	public synchronized void addFullCanvasDirty() {
		if (isAttached()) {
			// Width and height are only meaningful after layout, so validation is tried first and
			// the request is dropped if the canvas stays invalid.
			if (!canvas.isValid()) {
				canvas.validate();
			}
			if (canvas.isValid()) {
				addDirtyArea(new Rectangle2D.Double(0d, 0d, canvas.getWidth(), canvas.getHeight()));
			}
		}
	}

	public synchronized void addDirtyArea(Rectangle2D dirty) {
		if (isAttached()) {
			if (log.isDebugEnabled()) {
				log.debug("addDirtyArea:" + StackTraces.formatRectangle(dirty));
			}
			// An area already covered does not schedule anything.
			if (!dirtyArea.contains(dirty)) {
				// Union with the empty (0,0,0,0) rectangle would stretch to the origin. For
				// example, adding (10,10,5,5) would give (0,0,15,15), so the first area replaces
				// it instead. Later unions grow it: (0,0,10,10) plus (20,0,10,10) gives
				// (0,0,30,10).
				if (dirtyArea.isEmpty()) {
					dirtyArea.setFrame(dirty);
				} else {
					Rectangle2D.union(dirtyArea, dirty, dirtyArea);
				}
			} else {
				return;
			}
			if (!dirtyArea.isEmpty()) {
				scheduleRepaint();
			}
		}
	}

	private void scheduleRepaint() {
		if (!repaintQueued) {
			// Only logs a warning; the task is still queued through invokeLater.
			if (!SwingUtilities.isEventDispatchThread()) {
				log.warn("Repaint shouldn't be called from outside of EDT:" + Thread.currentThread());
			}
			SwingUtilities.invokeLater(repaintTask);
			repaintQueued = true;
			log.debug("repaint enqueued");
		}
	}

	public synchronized void detach() {
		checkNotRepainting();
		canvas = null;
		lastPaintResults.clear();
		dirtyObjects.clear();
		// A task already queued may still run, but it finds no canvas and skips painting.
		repaintQueued = false;
		dirtyArea.setFrame(0, 0, 0, 0);
	}

	public synchronized void addDirtyObject(ICanvasObject object) {
		if (isAttached() && !dirtyObjects.contains(object)) {
			checkNotRepainting();
			dirtyObjects.add(object);
			scheduleRepaint();
		}
	}

	/**
	 * Makes a single pass over all descendants of the root frame. A valid, previously painted
	 * object becomes dirty if any of its SMART tracker dependencies or recorded visual
	 * dependencies was dirty. New marks are collected separately and added only at the end, so
	 * they cannot mark further objects in the same pass.
	 */
	private void markDependentsDirty() {
		Set markedImplicitly = new THashSet();
		for (Iterator iterator = ModelHelpers.descendants(sheet.getRootFrame()).iterator(); iterator.hasNext();) {
			ICanvasObject refValue = (ICanvasObject) iterator.next();
			if (!refValue.isValid()) continue;
			final PaintResult paintResult = getLastPaintResult(refValue);
			if (paintResult != null && !dirtyObjects.contains(refValue)
					&& !markedImplicitly.contains(refValue)) {
				final Collection depsCollected = collectVisualDependencies(refValue);
				final Collection visualDependencies = paintResult.getVisualDependencies();
				for (Iterator iterator1 = new IteratorChain(depsCollected.iterator(), visualDependencies.iterator()); iterator1.hasNext();) {
					ICanvasObject value = (ICanvasObject) iterator1.next();
					if (dirtyObjects.contains(value)) {
						markedImplicitly.add(refValue);
						break;
					}
				}
			}
		}
		dirtyObjects.addAll(markedImplicitly);
	}

	private static Collection collectVisualDependencies(ICanvasObject refValue) {
		ArrayList dependencies = new ArrayList();
		final DependencyCollector dependencyCollector = DirtyRegionRepainter.collector;
		// The one static collector is pointed at a fresh list only for this call and detached
		// afterwards, so it does not keep the list.
		dependencyCollector.setTarget(dependencies);
		try {
			refValue.getDependencyTracker().forEachDependency(DependencyType.SMART, dependencyCollector);
		} finally {
			dependencyCollector.setTarget(null);
		}
		return dependencies;
	}

	/**
	 * Recomputes and stores a paint result for every object under the root frame, reusing old
	 * result instances. The next repaint then compares against what was actually painted. Outside
	 * a running repaint the call does nothing.
	 */
	public void afterRepaint() {
		if (repaintInProgress) {
			log.debug("\tafterRepaint cleanup:");
			for (Iterator i = ModelHelpers.descendants(sheet.getRootFrame()).iterator(); i.hasNext();) {
				final ICanvasObject canvasObject = (ICanvasObject) i.next();

				final PaintResult prevResult = getLastPaintResult(canvasObject);
				final Rectangle2D frameBounds = clipBoundsOf(canvasObject.getOwner());
				final PaintResult result;
				if (prevResult != null) {
					result = PaintResult.computeInto(canvasObject, sheet, renderContext, frameBounds, prevResult);
				} else {
					result = PaintResult.compute(canvasObject, sheet, renderContext, frameBounds);
				}
				lastPaintResults.put(canvasObject, result);
			}

			dirtyArea.setFrame(0, 0, 0, 0);
			dirtyObjects.clear();
			clipBoundsCache.clear();
		}
	}

	public boolean isAttached() {
		return canvas != null;
	}

	public static enum PaintStatus {
		UNKNOWN, NOT_PAINTED, PAINTED
	}

	private static class DependencyCollector implements TObjectProcedure
	{
		private ArrayList targetList;

		public DependencyCollector() {
		}

		public void setTarget(ArrayList list) {
			this.targetList = list;
		}

		/**
		 * Keeps only trackers that stand for canvas objects and returns true for every element,
		 * never asking to stop.
		 */
		public boolean accept(final DependencyTracker element) {
			final DependencyTrackable trackable = element.getImpersonatedObject();
			if (trackable instanceof ICanvasObject) {
				targetList.add((ICanvasObject) trackable);
			}
			return true;
		}

		public boolean execute(Object element) {
			return accept((DependencyTracker) element);
		}
	}

	/**
	 * A mutable record of where an object was last drawn. computeInto overwrites the passed
	 * instance and returns it, so stored results are updated in place.
	 */
	public final static class PaintResult {

		private PaintResult(PaintStatus status) {
			this.status = status;
			this.boundingRect = null;
		}

		private PaintStatus status;
		private Rectangle2D boundingRect;
		private Collection visualDependencies = Collections.EMPTY_LIST;

		private PaintResult setResult(PaintStatus status, Rectangle2D boundingRect, Collection visualDependencies) {
			this.status = status;
			this.boundingRect = boundingRect;
			this.visualDependencies = visualDependencies;
			return this;
		}

		/**
		 * Clears the bounds but leaves the previous visual dependencies in place.
		 */
		private PaintResult setStatus(PaintStatus status) {
			this.status = status;
			this.boundingRect = null;
			return this;
		}

		public PaintStatus getStatus() {
			return status;
		}

		public Rectangle2D getBoundingRect2D() {
			return boundingRect;
		}

		public Collection/*<ICanvasObject>*/ getVisualDependencies() {
			return visualDependencies;
		}

		public static PaintResult compute(ICanvasObject object, ISheet sheet, ViewCanvas renderContext, Rectangle2D frameBounds) {
			return computeInto(object, sheet, renderContext, frameBounds, new PaintResult(PaintStatus.UNKNOWN));
		}

		public static PaintResult computeInto(ICanvasObject object, ISheet sheet, ViewCanvas renderContext, Rectangle2D frameBounds, PaintResult oldPaintResult) {
			final ISheetSettings sheetSettings = sheet.getSettings();
			if (object.isAttached() && object.isValid() && object.getVisibility().isActuallyVisible(sheetSettings.isShowHidden())) {
				final Rectangle2D curPaintBoundsRect = object.getFactory().getRenderer(object).getPaintBounds(object, sheet, renderContext);
				if (curPaintBoundsRect == null) {
					// With no bounds from the renderer, UNKNOWN makes repaint dirty the whole
					// canvas; inside a clipping frame, the frame's rectangle stands in as the
					// bounds.
					if (frameBounds == null) { // frameBounds == null -> curPaintBoundsRect == null -> full canvas repaint
						return oldPaintResult.setStatus(PaintStatus.UNKNOWN);

					} else {  // use the frame bounds as paint bounds
						final Collection visualDependencies = collectVisualDependencies(object);
						return oldPaintResult.setResult(PaintStatus.PAINTED, frameBounds, visualDependencies);
					}
				} else if (curPaintBoundsRect.isEmpty()) {
					return oldPaintResult.setStatus(PaintStatus.NOT_PAINTED);
				} else {
					if (log.isWarnEnabled() && GeometryHelper.hasNonFiniteBounds(curPaintBoundsRect)) {
						log.info("\t\t ->borders are infinite: " + StackTraces.formatRectangle(curPaintBoundsRect) + " for " + object);
					}
					if (frameBounds != null) {
						// Clips in place. For example, frame (0,0,100,100) and bounds
						// (80,80,50,50) leave (80,80,20,20); bounds fully outside the frame come
						// out empty and give NOT_PAINTED.
						Rectangle2D.intersect(frameBounds, curPaintBoundsRect, curPaintBoundsRect);
					}
					if (curPaintBoundsRect.isEmpty()) {
						return oldPaintResult.setStatus(PaintStatus.NOT_PAINTED);
					} else if (GeometryHelper.hasNonFiniteBounds(curPaintBoundsRect)) {
						if (log.isWarnEnabled()) {
							log.warn("\t\t -> borders are still infinite: " + StackTraces.formatRectangle(curPaintBoundsRect) + " for " + object);
						}
						return oldPaintResult.setStatus(PaintStatus.NOT_PAINTED);
					}
					final Collection visualDependencies = collectVisualDependencies(object);
					return oldPaintResult.setResult(PaintStatus.PAINTED, curPaintBoundsRect, visualDependencies);
				}
			}
			// Objects that are detached, invalid or not visible under the sheet's show-hidden
			// setting count as not painted.
			return oldPaintResult.setStatus(PaintStatus.NOT_PAINTED);
		}

	}

	private void checkNotRepainting() {
		if (repaintInProgress) {
			throw new IllegalStateException("Can't modify dirty regions during repaint in progress");
		}
	}

	private static transient DependencyCollector collector = new DependencyCollector();


}
