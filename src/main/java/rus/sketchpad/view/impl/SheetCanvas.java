/*
 * Paints one sheet onto a SketchpadCanvas and keeps its view state. The constructor picks the
 * repaint strategy; attach binds a component, re-adds remembered overlays and restores the scroll
 * position; activate hooks listeners on the selection, root frame, settings and root space;
 * release unhooks them and detaches. Listener callbacks and the view-state setters all end in a
 * queueRepaint variant that feeds the ObjectRepaintState, and paint reports back to it through
 * afterRepaint when it finishes. The live trace image is shared by paint, paintTrace, setScale and
 * the space listener, which drops it whenever the transformation changes because its pixels are in
 * screen coordinates.
 */
package rus.sketchpad.view.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.IDetailedSelectionListener;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ISheetSettings;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.gui.SketchpadCanvas;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IFrameListener;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DefaultDependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.dependencies.IDependencyTracker;
import rus.sketchpad.model.dependencies.events.DependencyChangedEvent;
import rus.sketchpad.storage.ApplicationSettings;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ObjectRenderer;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.ScaledSpace;
import rus.sketchpad.view.SpaceListener;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.ZoomedSpace;
import rus.sketchpad.view.renderers.FrameRenderer;
import rus.sketchpad.view.renderers.PaintUtils;

/**
 * View of one sheet. Paints the sheet (background, stored trace and background images, the
 * root frame with all objects, the live trace, the selection rectangle) on a
 * {@link SketchpadCanvas}, follows the sheet to repaint what changed, and keeps the view state:
 * rollover and highlighted objects, overlay components, inline editors, tool tips, scrolling.
 * Coordinates of everything but the stored trace are computed from the spaces at paint time.
 */
public final class SheetCanvas implements ViewCanvas {
    private static final Log LOG = LogFactory.getLog(SheetCanvas.class);

    /**
     * Used by extended() to grow the dirty area around the selection rectangle so the rectangle's
     * rounded border is repainted as well.
     */
    public static final int SELECTION_RECT_BORDER_WIDTH = 2;

    private static final Integer OVERLAY_LAYER = JLayeredPane.PALETTE_LAYER;
    /**
     * In JLayeredPane numbering MODAL_LAYER is above PALETTE_LAYER, so the layer given to inline
     * editors ranks over the one given to overlay components.
     */
    private static final Integer EDITOR_LAYER = JLayeredPane.MODAL_LAYER;

    private final ISheet sheet;
    private final ApplicationSettings appSettings;
    private final ObjectRepaintState repaintState;
    /**
     * Built with this canvas as its owner; the IDependencyTracker methods at the end of the class
     * forward to it.
     */
    private final DefaultDependencyTracker dependencyTracker;

    /**
     * Set between attach and detach.
     */
    private SketchpadCanvas canvas;
    /**
     * Guards listener registration, so calling activate twice does not register the listeners
     * twice and release unregisters only what was registered.
     */
    private boolean active = false;

    /**
     * The highlighted set is kept while this is false; the flag only decides whether its members
     * are painted as highlighted and whether changes to the set trigger repaints.
     */
    private boolean showHighlighted = false;
    private final Set rolloverObjects = new HashSet();
    private final Set highlightedObjects = new HashSet(30);

    /**
     * Screen coordinates; holds a copy of the rectangle passed to setSelectionRect.
     */
    private Rectangle selectionRect = null;
    /**
     * Canvas-sized ARGB image drawn at screen (0, 0); null while there is no live trace or after a
     * change that invalidated it.
     */
    private BufferedImage traceImage;
    private ICanvasObject editedObject;
    private boolean editMode = false;

    /**
     * Each entry is an Object[]{component, layer}; arrays compare by identity, so adding one
     * component twice gives two entries. Entries survive detach so attach can add them to the next
     * canvas.
     */
    private final Set overlayComponents = new HashSet();

    private final IDetailedSelectionListener selectionListener = new IDetailedSelectionListener() {
        public void objectSelected(ICanvasObject object) {
            queueRepaint(object);
        }

        public void objectUnselected(ICanvasObject object) {
            queueRepaint(object);
        }
    };

    private final IFrameListener frameListener = new IFrameListener() {
        public void frameObjectAdded(ICanvasObject object, IFrameObject frame) {
            queueRepaint(object);
        }

        public void frameObjectRemoved(ICanvasObject object, IFrameObject frame) {
            // Dropping the removed object from the view state keeps stale references out of
            // rollover, highlight and editing.
            rolloverObjects.remove(object);
            highlightedObjects.remove(object);
            if (object == editedObject)
                editedObject = null;
            // the object is gone, so its last bounds are unknown to the repainter: repaint all
            queueRepaint();
        }

        public void frameObjectUidChanged(ICanvasObject object, IFrameObject frame, String oldUid, String newUid) {
            queueRepaint(object);
        }

        public void frameObjectChanged(ICanvasObject object, IFrameObject frame) {
            // An object no longer shown under the current show-hidden setting leaves the highlight
            // and rollover sets.
            if (!object.getVisibility().isActuallyVisible(sheet.getSettings().isShowHidden())) {
                highlightedObjects.remove(object);
                rolloverObjects.remove(object);
            }
            queueRepaint(object);
        }
    };

    private final ChangeListener settingsListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            queueRepaint();
        }
    };

    private final SpaceListener spaceListener = new SpaceListener() {
        public void spaceMoved() {
            queueRepaint();
        }

        public void spaceResized() {
            // A resize needs a revalidate of the component, which updateSpace does, not just a
            // repaint.
            updateSpace();
        }

        public void transformationChanged() {
            // the trace pixels were drawn with the old transformation
            traceImage = null;
            updateSpace();
        }
    };

    /**
     * Keeps the sheet's top-left corner (logical) in step with scrolling, so the view comes back
     * to the same place.
     */
    private final ChangeListener viewportListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            Rectangle2D visible = getVisibleRectangle();
            // No rectangle exists while no canvas is attached, and then the stored corner is left
            // as it was.
            if (visible != null)
                sheet.setViewTopLeftCorner(getSpace().toLogical(visible.getX(), visible.getY()));
        }
    };

    /**
     * @param sheet       the sheet to show
     * @param settings    colors of selection, rollover, highlight
     * @param previewMode a read-only preview: every change repaints the whole canvas
     */
    public SheetCanvas(ISheet sheet, ApplicationSettings settings, boolean previewMode) {
        this.sheet = sheet;
        this.appSettings = settings;
        // The cast gives the conditional expression the interface as its type, since the two
        // branches are different classes.
        this.repaintState = previewMode
                ? (ObjectRepaintState) new RepaintRequester(sheet, this)
                : new DirtyRegionRepainter(sheet, this);
        this.dependencyTracker = new DefaultDependencyTracker(this);
    }

    public ISheet getSheet() {
        return sheet;
    }

    //
    // attaching
    //

    public void attach(SketchpadCanvas c) {
        // Re-attaching the same canvas is a no-op; a different previous canvas is detached first
        // so its overlays and viewport listener are not left behind.
        if (canvas == c)
            return;
        if (canvas != null)
            detach();
        canvas = c;
        c.setViewCanvas(this);
        setCursor(DEFAULT_CURSOR);
        // Overlays added while no canvas was attached are placed on the component here.
        for (Iterator it = overlayComponents.iterator(); it.hasNext(); ) {
            Object[] entry = (Object[]) it.next();
            c.add((Component) entry[0], entry[1]);
        }
        JViewport viewport = getViewport();
        if (viewport != null) {
            Vector2D topLeft = sheet.getViewTopLeftCorner();
            // The saved corner is restored before the viewport listener is added, so the restoring
            // scroll is not written back into the sheet.
            if (topLeft != null)
                scrollToTopLeft(getSpace().toScreen(topLeft));
            viewport.addChangeListener(viewportListener);
        }
        repaintState.attach(c);
        c.revalidate();
    }

    public void attachCanvas(SketchpadCanvas c) {
        attach(c);
    }

    public SketchpadCanvas detach() {
        SketchpadCanvas result = canvas;
        if (canvas != null) {
            // The viewport is looked up before canvas is cleared, because getViewport finds it
            // through canvas.
            JViewport viewport = getViewport();
            if (viewport != null)
                viewport.removeChangeListener(viewportListener);
            for (Iterator it = overlayComponents.iterator(); it.hasNext(); ) {
                Object[] entry = (Object[]) it.next();
                canvas.remove((Component) entry[0]);
            }
            canvas.setToolTipText(null);
            canvas = null;
            repaintState.detach();
        }
        // Returns the canvas that was attached, or null when none was.
        return result;
    }

    public void activate() {
        // Registration happens once, but the revalidate and full repaint below run on every call.
        if (!active) {
            active = true;
            sheet.getSelection().addSelectionListener(selectionListener);
            sheet.getRootFrame().addFrameListener(frameListener);
            sheet.getSettings().addChangeListener(settingsListener);
            getSpace().addChangeListener(spaceListener);
            // the root frame's own space (moved by Return to center and by scrolling the sheet)
            sheet.getRootFrame().addSpaceListener(spaceListener);
        }
        if (canvas != null)
            canvas.revalidate();
        queueRepaint();
    }

    public void release() {
        if (active) {
            active = false;
            sheet.getSelection().removeSelectionListener(selectionListener);
            // A destroyed sheet (workbook cleared) has no root frame left to unhook from.
            if (sheet.getRootFrame() != null) {
                sheet.getRootFrame().removeFrameListener(frameListener);
                sheet.getRootFrame().removeSpaceListener(spaceListener);
            }
            sheet.getSettings().removeChangeListener(settingsListener);
            getSpace().removeChangeListener(spaceListener);
        }
        // Detaching runs even when the canvas was not active.
        detach();
    }

    //
    // painting
    //

    public synchronized void paint(Graphics graphics) {
        Graphics2D g2d = (Graphics2D) graphics;
        ISpace space = getSpace();
        Rectangle2D screenFrame = space.toScreen(space.getFrame());
        ISheetSettings settings = sheet.getSettings();
        boolean showHidden = settings.isShowHidden();

        setupPaintingHints(g2d);

        Rectangle2D clipBounds = g2d.getClipBounds();
        // A graphics without a clip gets the sheet's screen frame as its clip and as the area to
        // fill.
        if (clipBounds == null) {
            clipBounds = screenFrame;
            g2d.setClip(clipBounds);
        }

        Color backgroundColor = settings.getBackgroundColor();
        // Without a background color the clip area is not filled.
        if (backgroundColor != null) {
            g2d.setBackground(backgroundColor);
            g2d.setColor(backgroundColor);
            g2d.fill(clipBounds);
        }

        // Layer order: background image, stored trace, live trace, then the root frame with every
        // object, then the selection rectangle on top.
        drawImageAt(g2d, settings.getBackgroundImage(), settings.getBackgroundImageAnchor());
        drawImageAt(g2d, settings.getTraceImage(), settings.getTraceImageAnchor());
        if (traceImage != null)
            g2d.drawImage(traceImage, 0, 0, null);

        PaintContext context = new PaintContext(clipBounds, appSettings);
        IFrameObject rootFrame = sheet.getRootFrame();
        context.setSelected(sheet.getSelection().contains(rootFrame));
        context.setRollover(rolloverObjects.contains(rootFrame));
        context.setHighlighted(showHighlighted && highlightedObjects.contains(rootFrame));
        // A renderer failure is logged so the trace, the selection rectangle and afterRepaint
        // still run in this pass.
        try {
            rootFrame.getFactory().getRenderer(rootFrame).paint(sheet, rootFrame, g2d, context, this);
        } catch (RuntimeException e) {
            LOG.error("Error painting " + sheet, e);
        }

        // paintTrace draws into the offscreen trace image, which was already copied to the screen
        // above, so positions traced in this pass appear at the next paint.
        paintTrace(clipBounds, showHidden, context);

        if (selectionRect != null) {
            g2d.setColor(PaintUtils.SELECTION_RECT_FILL);
            g2d.fillRoundRect(selectionRect.x, selectionRect.y, selectionRect.width, selectionRect.height, 4, 4);
            g2d.setStroke(PaintUtils.STROKE_NORMAL);
            g2d.setColor(PaintUtils.SELECTION_RECT_BORDER);
            g2d.drawRoundRect(selectionRect.x, selectionRect.y, selectionRect.width, selectionRect.height, 4, 4);
        }

        // Lets the repaint state know this pass is finished.
        repaintState.afterRepaint();
    }

    /**
     * Traced objects are painted into an image of their own that stays under the sheet, so the
     * trace does not cover the details and collects every position the objects had.
     */
    private void paintTrace(Rectangle2D clipBounds, boolean showHidden, PaintContext sheetContext) {
        Collection traced = sheet.getTracer().all();
        // A BufferedImage needs positive width and height, so nothing is traced while the canvas
        // has no size.
        if (traced.isEmpty() || canvas == null || canvas.getWidth() <= 0 || canvas.getHeight() <= 0)
            return;
        // On a canvas resize the old pixels are copied to the top-left of the new image: a larger
        // canvas adds transparent area, a smaller one crops.
        if (traceImage == null || traceImage.getWidth() != canvas.getWidth() || traceImage.getHeight() != canvas.getHeight())
            traceImage = createTraceImage(traceImage);

        Graphics2D traceGraphics = traceImage.createGraphics();
        try {
            // The clip limits tracing to the area being repainted.
            traceGraphics.setClip(clipBounds);
            setupPaintingHints(traceGraphics);
            // The derived context has selection, rollover and highlight turned off, so those
            // decorations are not accumulated in the trace.
            PaintContext context = sheetContext.deriveFor(clipBounds);
            context.setSelected(false);
            context.setRollover(false);
            context.setHighlighted(false);
            context.setTracing(true);
            for (Iterator it = traced.iterator(); it.hasNext(); ) {
                ICanvasObject object = (ICanvasObject) it.next();
                if (!object.isValid() || !object.getVisibility().isActuallyVisible(showHidden))
                    continue;
                // Marks objects that are drawn only because hidden objects are being shown.
                context.setHidden(!object.getVisibility().isVisible());
                IFrame owner = object.getOwner();
                try {
                    if (owner instanceof IFrameObject) {
                        IFrameObject frame = (IFrameObject) owner;
                        ObjectRenderer frameRenderer = frame.getFactory().getRenderer(frame);
                        if (frameRenderer instanceof FrameRenderer) {
                            // painted as a part of its frame: clipped by it
                            ((FrameRenderer) frameRenderer).paintObject(sheet, frame, object, traceGraphics, context, this);
                            continue;
                        }
                    }
                    // Objects whose owner is not a frame, or whose frame renderer is not a
                    // FrameRenderer, paint with their own renderer.
                    object.getFactory().getRenderer(object).paint(sheet, object, traceGraphics, context, this);
                } catch (RuntimeException e) {
                    // One failing object is logged and the rest of the trace is still painted.
                    LOG.error("Error painting trace of " + object, e);
                }
            }
        } finally {
            // Disposing in finally releases the graphics even when a renderer throws something
            // other than a RuntimeException.
            traceGraphics.dispose();
        }
    }

    /**
     * A transparent image of the canvas size, with the old trace copied in.
     */
    private BufferedImage createTraceImage(BufferedImage old) {
        // TYPE_INT_ARGB starts fully transparent, so only traced pixels cover the sheet beneath.
        BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
        if (old != null) {
            Graphics2D g = image.createGraphics();
            g.drawImage(old, 0, 0, null);
            g.dispose();
        }
        return image;
    }

    /**
     * Draws an image whose top-left corner is at the logical anchor (screen origin without one).
     */
    private void drawImageAt(Graphics2D g2d, Image image, Vector2D anchor) {
        if (image == null)
            return;
        if (anchor == null) {
            g2d.drawImage(image, 0, 0, null);
        } else {
            Point2D p = getSpace().toScreen(anchor);
            // The anchor goes through the root space and is rounded to the nearest pixel, e.g.
            // screen (12.6, 3.4) draws at (13, 3).
            g2d.drawImage(image, (int) Math.round(p.getX()), (int) Math.round(p.getY()), null);
        }
    }

    private static void setupPaintingHints(Graphics2D g2d) {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    //
    // repainting
    //

    public void queueRepaint() {
        repaintState.addFullCanvasDirty();
    }

    public void queueRepaint(final ICanvasObject object) {
        // A null object is ignored instead of being passed to the repaint state.
        if (object == null)
            return;
        try {
            repaintState.addDirtyObject(object);
        } catch (IllegalStateException e) {
            // changed while a repaint is consuming the dirty objects: ask again after it
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    queueRepaint(object);
                }
            });
        }
    }

    private void queueRepaint(Rectangle2D screenRect) {
        repaintState.addDirtyArea(screenRect);
    }

    public void repaintFrame(IFrameObject frame) {
        queueRepaint(frame);
    }

    public void repaintTargetFrame() {
        queueRepaint();
    }

    /**
     * Revalidates for a possible size change and repaints the component at once, besides queueing
     * a full repaint in the repaint state.
     */
    public void updateSpace() {
        if (canvas != null) {
            canvas.revalidate();
            canvas.repaint();
        }
        queueRepaint();
    }

    public void updateView(ICanvasObject object) {
        // asking for validity brings the object up to date
        object.isValid();
        queueRepaint(object);
    }

    public void layoutComponent(ICanvasObject object) {
        updateView(object);
    }

    //
    // geometry
    //

    public ISpace getSpace() {
        return sheet.getRootSpace();
    }

    /**
     * The space the object is placed in: that of its frame (the sheet's for the root frame).
     */
    public ISpace getSpace(ICanvasObject object) {
        IFrame owner = object.getOwner();
        // Objects without an owner, such as the root frame, use the sheet's root space.
        return owner == null ? getSpace() : owner.getSpace();
    }

    public ISpace getObjectSpace(ICanvasObject object) {
        return getSpace(object);
    }

    public ISpace getSpaceOf(ICanvasObject object) {
        return getSpace(object);
    }

    public ISpace spaceOf(ICanvasObject object) {
        return getSpace(object);
    }

    public ISpace getSpace(Point point) {
        return getFrame(point).getSpace();
    }

    /**
     * The innermost visible frame whose screen area holds the point (the root frame at least);
     * among overlapping frames the later one, which is painted on top, wins.
     */
    public IFrame getFrame(Point point) {
        // Descends one level per pass: within a frame the children are scanned from last to first
        // so the topmost match wins, and the search stops at a frame none of whose visible
        // children contains the point. Example: if the root's frames A and B both contain the
        // point and B comes later, B is taken and then only B's children are searched.
        IFrame found = sheet.getRootFrame();
        boolean showHidden = sheet.getSettings().isShowHidden();
        boolean descended = true;
        while (descended) {
            descended = false;
            List frames = found.getFrames();
            for (int i = frames.size() - 1; i >= 0; i--) {
                IFrameObject frame = (IFrameObject) frames.get(i);
                if (!frame.getVisibility().isActuallyVisible(showHidden))
                    continue;
                ISpace space = frame.getSpace();
                // The hit test is done in screen coordinates by converting each frame's rectangle
                // through that frame's own space.
                if (space.toScreen(space.getFrame()).contains(point)) {
                    found = frame;
                    descended = true;
                    break;
                }
            }
        }
        return found;
    }

    public Rectangle2D getScreen() {
        ISpace space = getSpace();
        return space.toScreen(space.getFrame());
    }

    public double getScale() {
        ISpace space = getSpace();
        if (space instanceof ZoomedSpace)
            return ((ZoomedSpace) space).getScale();
        if (space instanceof ScaledSpace)
            return ((ScaledSpace) space).getScale();
        // For other spaces the scale is the screen length of one logical unit, e.g. 2.0 when
        // lengths are doubled.
        return space.scaleToScreen(1.0);
    }

    public void setScale(double scale) {
        ISpace space = getSpace();
        // The trace is dropped here as well as in the space listener, because that listener is
        // registered only while the canvas is active.
        traceImage = null;
        if (space instanceof ZoomedSpace)
            ((ZoomedSpace) space).setScale(scale);
        else if (space instanceof ScaledSpace)
            ((ScaledSpace) space).setScale(scale);
        else
            throw new UnsupportedOperationException("Can't zoom " + space);
        updateSpace();
    }

    //
    // component, cursor, tool tips
    //

    public JComponent getComponent() {
        return canvas;
    }

    public Cursor getCursor() {
        return canvas == null ? Cursor.getDefaultCursor() : canvas.getCursor();
    }

    /**
     * A name without a cursor in the resources gives the default cursor.
     */
    public void setCursor(String name) {
        Cursor cursor = SketchpadResources.getCursorByName(name);
        setCursor(cursor != null ? cursor : Cursor.getDefaultCursor());
    }

    public void setCursor(Cursor cursor) {
        if (cursor == null)
            throw new IllegalArgumentException("Cursor can't be null");
        // Cursors are compared by reference; an identical cursor object is not set again.
        if (canvas != null && canvas.getCursor() != cursor)
            canvas.setCursor(cursor);
    }

    public void showToolTip(Point position, String text) {
        // Null or empty text shows nothing and leaves any current tool tip in place.
        if (canvas != null && text != null && text.length() > 0)
            canvas.showToolTip(text, position);
    }

    public void hideToolTip() {
        if (canvas != null)
            canvas.clearToolTip();
    }

    public void showTooltip(Point position, String text) {
        showToolTip(position, text);
    }

    public void hideTooltip() {
        hideToolTip();
    }

    //
    // overlay components and inline editors
    //

    private void addOnLayer(JComponent component, Integer layer) {
        // The component is recorded even without a canvas, so attach adds it later.
        overlayComponents.add(new Object[]{component, layer});
        if (canvas != null) {
            canvas.add(component, layer);
            canvas.revalidate();
            component.repaint();
        }
    }

    private void removeFromLayer(JComponent component) {
        for (Iterator it = overlayComponents.iterator(); it.hasNext(); ) {
            // Removes every entry holding this component, compared by identity.
            if (((Object[]) it.next())[0] == component)
                it.remove();
        }
        // The bounds are taken before removal so the area the component covered is repainted; a
        // component that already has another parent is only forgotten.
        if (canvas != null && component.getParent() == canvas) {
            Rectangle bounds = component.getBounds();
            canvas.remove(component);
            canvas.revalidate();
            canvas.repaint(bounds);
        }
    }

    public void addComponent(JComponent component) {
        addOnLayer(component, OVERLAY_LAYER);
    }

    public void removeComponent(JComponent component) {
        removeFromLayer(component);
    }

    public void addInlineEditor(JComponent editor) {
        addOnLayer(editor, EDITOR_LAYER);
    }

    public void removeInlineEditor(JComponent editor) {
        removeFromLayer(editor);
        // Gives keyboard focus back to the canvas once the editor is gone.
        if (canvas != null)
            canvas.requestFocusInWindow();
    }

    public void attachEditor(JComponent editor) {
        addInlineEditor(editor);
    }

    public void detachEditor(JComponent editor) {
        removeInlineEditor(editor);
    }

    public void setEditedObject(ICanvasObject object) {
        ICanvasObject old = editedObject;
        editedObject = object;
        // Both the previous and the new edited object are repainted so any editing decoration
        // moves from one to the other.
        if (old != null)
            queueRepaint(old);
        if (object != null)
            queueRepaint(object);
    }

    public ICanvasObject getEditedObject() {
        return editedObject;
    }

    public void setEditMode(boolean editMode) {
        // Only stored here; no repaint or other effect follows in this class.
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    //
    // rollover and highlighting
    //

    public Collection getRollovered() {
        // An unmodifiable view that reflects later changes to the set.
        return Collections.unmodifiableCollection(rolloverObjects);
    }

    public void setRolloverObject(ICanvasObject object) {
        // A no-op only when the set holds exactly this object. Example: with {a, b},
        // setRolloverObject(a) clears and repaints both, then adds a again.
        if (rolloverObjects.size() != 1 || !rolloverObjects.contains(object)) {
            clearRollover();
            rolloverObjects.add(object);
            queueRepaint(object);
        }
    }

    public void clearRollover() {
        // Each object is repainted before the set is cleared, so its rollover decoration
        // disappears.
        for (Iterator it = rolloverObjects.iterator(); it.hasNext(); )
            queueRepaint((ICanvasObject) it.next());
        rolloverObjects.clear();
    }

    public void addRolloverObject(ICanvasObject object) {
        // A duplicate add returns false and causes no repaint.
        if (rolloverObjects.add(object))
            queueRepaint(object);
    }

    public void addHighlightedObject(ICanvasObject object) {
        // Membership changes even while highlights are hidden; only the repaint depends on the
        // flag.
        if (highlightedObjects.add(object) && showHighlighted)
            queueRepaint(object);
    }

    public void removeHighlightedObject(ICanvasObject object) {
        if (highlightedObjects.remove(object) && showHighlighted)
            queueRepaint(object);
    }

    public void clearHighlighted() {
        if (showHighlighted) {
            for (Iterator it = highlightedObjects.iterator(); it.hasNext(); )
                queueRepaint((ICanvasObject) it.next());
        }
        highlightedObjects.clear();
    }

    public void showHighlighted(boolean show) {
        // Toggling the flag repaints every highlighted object so they gain or lose the highlight.
        if (showHighlighted != show) {
            showHighlighted = show;
            for (Iterator it = highlightedObjects.iterator(); it.hasNext(); )
                queueRepaint((ICanvasObject) it.next());
        }
    }

    public boolean isShowHighlighted() {
        return showHighlighted;
    }

    public Collection getHighlighted() {
        return Collections.unmodifiableCollection(highlightedObjects);
    }

    public void highlight(ICanvasObject object) {
        showHighlighted(true);
        addHighlightedObject(object);
    }

    public void clearHighlight() {
        clearHighlighted();
    }

    public void clearHighlights() {
        clearHighlighted();
    }

    //
    // tool feedback
    //

    public void setSelectionRect(Rectangle rect) {
        // An equal rectangle changes nothing; otherwise the old and new areas are both repainted.
        // A null rect is not accepted here; clearSelectionRect removes the rectangle.
        if (selectionRect == null || !selectionRect.equals(rect)) {
            if (selectionRect != null)
                queueRepaint(extended(selectionRect));
            queueRepaint(extended(rect));
            selectionRect = new Rectangle(rect);
        }
    }

    public void clearSelectionRect() {
        if (selectionRect != null) {
            queueRepaint(extended(selectionRect));
            selectionRect = null;
        }
    }

    /**
     * Example: (10, 10, 20, 5) becomes (8, 8, 24, 9) with a border width of 2.
     */
    private static Rectangle2D extended(Rectangle rect) {
        return new Rectangle2D.Double(rect.x - SELECTION_RECT_BORDER_WIDTH, rect.y - SELECTION_RECT_BORDER_WIDTH,
                rect.width + 2 * SELECTION_RECT_BORDER_WIDTH, rect.height + 2 * SELECTION_RECT_BORDER_WIDTH);
    }

    public void resetOverlay() {
        clearSelectionRect();
        hideToolTip();
    }

    public void resetView() {
        resetOverlay();
        queueRepaint();
    }

    public void handleEscape() {
        clearRollover();
        clearHighlighted();
        resetOverlay();
    }

    public void onMouseExited() {
        clearRollover();
        hideToolTip();
    }

    //
    // trace
    //

    public void clearTrace() {
        // Only the live trace is dropped; a trace stored in the sheet settings is still drawn by
        // paint.
        traceImage = null;
        queueRepaint();
    }

    /**
     * Stores a copy of the live trace in the sheet settings, anchored at its logical corner.
     */
    public void storeTrace() {
        if (traceImage != null) {
            // A copy is stored, so further tracing into the live image does not change the stored
            // one.
            BufferedImage copy = createTraceImage(traceImage);
            ISheetSettings settings = sheet.getSettings();
            settings.setTraceImage(copy);
            settings.setTraceImageAnchor(getTraceImageAnchor());
            queueRepaint();
        }
    }

    public boolean isTraceExist() {
        return traceImage != null;
    }

    public BufferedImage getTraceImage() {
        return traceImage;
    }

    public Vector2D getTraceImageAnchor() {
        // The logical point at the screen origin, where the live trace image is drawn; drawImageAt
        // uses it to put a stored trace back in the same logical place after the space moves.
        return getSpace().toLogical(0, 0);
    }

    //
    // scrolling
    //

    JViewport getViewport() {
        // Null when no canvas is attached or the canvas is not inside a JViewport.
        return canvas == null ? null : (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, canvas);
    }

    public void scroll(Point delta) {
        JViewport viewport = getViewport();
        if (viewport != null) {
            Rectangle viewRect = viewport.getViewRect();
            // The view rectangle is shifted by the delta and the canvas is asked to bring the
            // shifted rectangle into view.
            viewRect.translate(delta.x, delta.y);
            canvas.scrollRectToVisible(viewRect);
        }
    }

    public void scrollBy(Point delta) {
        scroll(delta);
    }

    public void scrollToCenter(Point2D center) {
        JViewport viewport = getViewport();
        if (viewport != null) {
            Rectangle viewRect = viewport.getViewRect();
            // The int casts truncate toward zero; e.g. center (500, 300) with a view centered at
            // (400, 250) shifts the view by (100, 50).
            viewRect.translate((int) (center.getX() - viewRect.getCenterX()), (int) (center.getY() - viewRect.getCenterY()));
            canvas.scrollRectToVisible(viewRect);
        }
    }

    public void setViewportCenter(Point2D center) {
        scrollToCenter(center);
    }

    public void scrollToTopLeft(Point2D topLeft) {
        JViewport viewport = getViewport();
        if (viewport != null) {
            Rectangle viewRect = viewport.getViewRect();
            // Keeps the view size and moves its corner to the truncated point.
            viewRect.setLocation((int) topLeft.getX(), (int) topLeft.getY());
            canvas.scrollRectToVisible(viewRect);
        }
    }

    public Point2D getViewportCenter() {
        JViewport viewport = getViewport();
        if (viewport == null)
            return null;
        Rectangle viewRect = viewport.getViewRect();
        return new Point2D.Double(viewRect.getCenterX(), viewRect.getCenterY());
    }

    public Rectangle2D getVisibleRectangle() {
        JViewport viewport = getViewport();
        if (viewport != null)
            return viewport.getViewRect();
        // Without a viewport the canvas's own visible rectangle is used, and null without a
        // canvas.
        return canvas == null ? null : canvas.getVisibleRect();
    }

    public void ensureVisible(Point point) {
        JViewport viewport = getViewport();
        // Scrolls only when the point lies outside the view, asking for a one-pixel rectangle at
        // the point.
        if (viewport != null && !viewport.getViewRect().contains(point))
            canvas.scrollRectToVisible(new Rectangle(point.x, point.y, 1, 1));
    }

    /**
     * Moves a directly movable object by the screen offset that brings its bounds into the view.
     */
    public void ensureVisible(ICanvasObject object) {
        JViewport viewport = getViewport();
        // Nothing happens without a viewport or for objects that cannot be moved directly.
        if (viewport == null || !object.isDirectlyMovable())
            return;
        Rectangle2D bounds = object.getFactory().getRenderer(object).getBounds(object, sheet, this);
        if (bounds == null || bounds.isEmpty())
            return;
        Rectangle view = viewport.getViewRect();
        double dx = 0, dy = 0;
        // The left and top checks come after the right and bottom ones, so an object larger than
        // the view is aligned by its left and top edges. Example: view x 0..400 and bounds
        // 380..420 give dx = -20.
        if (bounds.getMaxX() > view.getMaxX())
            dx = view.getMaxX() - bounds.getMaxX();
        if (bounds.getX() < view.getX())
            dx = view.getX() - bounds.getX();
        if (bounds.getMaxY() > view.getMaxY())
            dy = view.getMaxY() - bounds.getMaxY();
        if (bounds.getY() < view.getY())
            dy = view.getY() - bounds.getY();
        // The screen offset is turned into a logical vector in the object's own space, and the
        // object itself is moved; the view is not scrolled.
        if (dx != 0 || dy != 0)
            object.move(getSpace(object).vectorToLogical(dx, dy));
    }

    public void focusObject(ICanvasObject object) {
        ensureVisible(object);
        queueRepaint(object);
    }

    public void showObject(ICanvasObject object) {
        focusObject(object);
    }

    //
    // IDependencyTracker: the view depends on nothing; an invalidated hierarchy is repainted
    //

    public Collection getParents(DependencyType type) {
        // The view has no parents in any dependency hierarchy.
        return Collections.EMPTY_LIST;
    }

    public void hierarchyInvalidated(DependencyType type) {
        // Any invalidated hierarchy repaints the whole canvas.
        queueRepaint();
    }

    public Collection getDependencies(DependencyType type, int order) {
        return dependencyTracker.getDependencies(type, order);
    }

    public boolean doesDependOn(DependencyType type, IDependencyTracker reference) {
        return dependencyTracker.doesDependOn(type, reference);
    }

    public Collection getDependenciesOfType(DependencyType type) {
        return dependencyTracker.getDependenciesOfType(type);
    }

    public void fireHierarchyInvalidation(DependencyType type) {
        dependencyTracker.fireHierarchyInvalidation(type);
    }

    public void dumpDependencies() {
        dependencyTracker.dumpDependencies();
    }

    public void dependencyChanged(DependencyChangedEvent event) {
        dependencyTracker.dependencyChanged(event);
    }

    public void addChild(DependencyType type, IDependencyTracker child) {
        dependencyTracker.addChild(type, child);
    }

    public void removeChild(DependencyType type, IDependencyTracker child) {
        dependencyTracker.removeChild(type, child);
    }

    public String toString() {
        return "canvas [" + sheet + "]";
    }
}
