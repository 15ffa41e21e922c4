/*
 * Draws a sketch sheet onto an attached Swing canvas and keeps the view state that goes with it:
 * rollover and highlighted objects, the selection rectangle, the live trace image and the scroll
 * position. The constructor subscribes to the sheet's selection, root frame and settings, and
 * every change they report becomes a call into the chosen repaint manager. attach must bind a
 * canvas before cursor, scrolling, tooltip or trace-image methods run, because they all use it
 * directly. paint composes a frame in layers: background, stored images, live trace, objects,
 * newly traced objects and the selection rectangle, then tells the repaint manager it is done.
 */
package rus.sketchpad.view.impl;

import java.awt.Color;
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
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.IDetailedSelectionListener;
import rus.sketchpad.global.IFrameListener;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ISheetSettings;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.gui.SketchpadCanvas;
import rus.sketchpad.helpers.Commons;
import rus.sketchpad.helpers.Utils;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.dependencies.IDependencyTracker;
import rus.sketchpad.model.dependencies.events.DependencyChangedEvent;
import rus.sketchpad.storage.ApplicationSettings;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.IViewCanvas;
import rus.sketchpad.view.RenderHints;
import rus.sketchpad.view.renderers.FrameRenderer;
import rus.sketchpad.view.renderers.PaintUtils;

/**
 * Представляет собой окно отображения листа. Отвечает за рисование листа
 * полностью и компонентами. Координаты всего, что рисуется (кроме
 * запечатленного следа), вычисляется динамически.
 */
public final class ViewCanvas implements IViewCanvas {
    /**
     * Shared logger for all instances of this class.
     */
    private static final Log LOG = LogFactory.getLog(ViewCanvas.class);

    // компонент, которым владеет окно отображения
    SketchpadCanvas canvas;

    // лист, за отрисовку которого отвечает 
    final ISheet sheet;

    // масштабирование 
    final ISpace space;

    // показывать ли выделенные
    private boolean showHighlighted = false;

    // объекты, находящиеся под "курсором"
    final transient Set rolloverObjects = new HashSet();
    // объекты, выделенные специально
    final transient Set highlightedObjects = new HashSet(30);

    // прямоугольник выделения
    private transient Rectangle selectionRect = null;

    // настройки приложения
    private final ApplicationSettings appSettings;

    // менеджер перерисовки
    private final IRepaintManager repaintManager;

    // слушатели листа
    private final IDetailedSelectionListener selectionListener =
        new SelectionListener();
    /**
     * Both listeners are created once per instance, so the same objects can be passed when
     * subscribing.
     */
    private final IFrameListener frameListener = new FrameListener();

    // изображение текущего следа
    private Image traceImage;

    /**
     * The selection rectangle's dirty area is widened by this many pixels on each side, so the
     * rounded border stroke is cleared together with the fill.
     */
    public static final int SELECTION_RECT_BORDER_WIDTH = 2;

    // слушатель изменения видимой части
    private final ChangeListener viewportListener = new ChangeListener() {
        // Records the scrolled position in the sheet whenever the viewport moves, so that a later
        // attach can scroll back to it.
        public void stateChanged(ChangeEvent e) {
            // Without an enclosing viewport there is no visible rectangle, and the stored corner
            // stays as it was.
            if (getViewport() != null) {
                Rectangle2D visibleRectangle = getVisibleRectangle();
                // The screen corner is truncated to whole pixels before being turned into sheet
                // (logical) coordinates.
                Vector2D logical =
                    space.toLogical(
                        (int) visibleRectangle.getX(),
                        (int) visibleRectangle.getY());
                sheet.setViewTopLeftCorner(logical);
            }
        }
    };

    /**
     * Компаратор для z-orderов(сначала учитываем Z-Order, затем proximity
     * class) - чтобы достать самый верхний объект для выделения.
     */
    public static final Comparator ZORDER_PC_COMPARATOR = new Comparator() {
        // Z-order counts ten times as much as proximity class, and a higher proximity class sorts
        // earlier. Example: z-orders 3 and 1 with classes 2 and 5 give 10*2-(2-5)=23, so o1 sorts
        // after o2; equal z-orders with classes 2 and 5 give 3, so the class-2 object sorts after.
        public int compare(Object o1, Object o2) {
            return 10
                * (((ICanvasObject) o1).getZOrder()
                    - ((ICanvasObject) o2).getZOrder())
                - (((ICanvasObject) o1).getController().getProximityClass()
                    - ((ICanvasObject) o2).getController()
                        .getProximityClass());
        }
    };

    /**
     * When optimize is true an OptimizingRepaintManager is used, otherwise a SimpleRepaintManager;
     * either one receives every repaint request from this class.
     */
    public ViewCanvas(
        ISheet sheet,
        ISpace space,
        ApplicationSettings settings,
        boolean optimize) {
        this.space = space;
        this.appSettings = settings;
        this.sheet = sheet;

        sheet.getSelection().addSelectionListener(selectionListener);
        sheet.getRootFrame().addFrameListener(frameListener);
        // settingsListener is declared further down, but field initializers run before the
        // constructor body, so it is already set here.
        sheet.getSettings().addChangeListener(settingsListener);

        if (optimize) {
            repaintManager = new OptimizingRepaintManager(sheet, this);
        } else {
            repaintManager = new SimpleRepaintManager(sheet, this);
        }
    }

    /**
     * The canvas is linked back to this object before the field is set, and the cursor call needs
     * that field. A viewport found here is scrolled to the corner stored in the sheet before its
     * listener is added.
     */
    public void attach(SketchpadCanvas c) {
        c.setViewCanvas(this);
        canvas = c;
        setCursor("DEFAULT_CURSOR");
        JViewport viewport = getViewport();
        if (viewport != null) {
            Vector2D viewTopLeftPoint = sheet.getViewTopLeftCorner();
            Point2D screen = space.toScreen(viewTopLeftPoint);
            scrollToTopLeft(screen);
            viewport.addChangeListener(viewportListener);
        }
        // The repaint manager is attached last, once the canvas is fully linked.
        repaintManager.attach(c);
    }

    /**
     * Undoes attach in reverse order and hands the canvas back to the caller. Afterwards canvas is
     * null, so setCursor throws IllegalStateException and the other canvas-based methods cannot be
     * used until the next attach.
     */
    public SketchpadCanvas detach() {
        JViewport viewport = getViewport();
        if (viewport != null) {
            viewport.removeChangeListener(viewportListener);
        }
        SketchpadCanvas result = canvas;
        canvas = null;
        repaintManager.detach();
        return result;
    }

    /**
     * Полностью рисует лист.
     */
    public synchronized void paint(Graphics graphics) {
        // The whole sheet area in logical units; it is converted to screen pixels to serve as the
        // clip when Swing gives none.
        Rectangle2D frame = space.getFrame();
        Graphics2D g2d = (Graphics2D) graphics;

        // размеры по экрану
        // всего, что прорисовывает в листе
        Rectangle2D screenFrame = space.toScreen(frame);

        // настройки листа
        ISheetSettings settings = sheet.getSettings();

        // надо ли показывать невидимые
        boolean showHidden = settings.isShowHidden();
        // цвет фона
        Color backgroundColor = settings.getBackgroundColor();

        // настраиваем отрисовку по максимальному качеству
        setupPaintingHints(g2d);

        // область, которую надо перерисовать
        Rectangle2D clipBounds = g2d.getClipBounds();
        // With no clip from the caller the whole sheet is painted, and setting the clip keeps
        // every later drawing call inside it.
        if (clipBounds == null) {
            clipBounds = screenFrame;
            g2d.setClip(clipBounds);
        }

        // Only the clip region is filled, so an incremental repaint does not wipe pixels outside
        // the dirty area.
        g2d.setBackground(backgroundColor);
        g2d.setColor(backgroundColor);
        // заполняем фон
        g2d.fill(clipBounds);

        // рисуется сама запечатленная картинка
        drawStoredTrace(settings, g2d);

        // The live trace image is drawn before the objects, so the trace never covers them.
        // Objects traced during this paint are added to the image below and show up from the next
        // paint onward.
        if (traceImage != null) {
            g2d.drawImage(traceImage, 0, 0, canvas);
        }

        // рендерится лист
        RenderHints hints = new RenderHints(clipBounds, appSettings);

        // The objects are drawn after the background and trace layers and before the selection
        // rectangle.
        drawObjects(g2d, sheet, showHidden, hints, rolloverObjects, highlightedObjects);

        // Objects the sheet's tracer currently holds; only these are drawn into the trace image.
        Collection traceCollection = sheet.getTracer().all();
        if (!traceCollection.isEmpty()) { // есть след на экране
            /**
             * След рисуется в отдельное изображение, которое выводится под
             * листом, чтобы детали не закрывались следом.
             */

            if (traceImage == null) {
                // The image takes the canvas size at the time it is created; setScale drops it so
                // it is made again at the new size.
                traceImage = createTraceCanvas();
            }

            Graphics2D traceGraphics =
                (Graphics2D) traceImage.getGraphics();
            // The same dirty region limits drawing into the trace image, so traced pixels outside
            // it are kept.
            traceGraphics.setClip(clipBounds);

            try {
                // The hints object is shared with the object pass above, and from here on it stays
                // in tracing mode for the rest of this paint.
                setupPaintingHints(traceGraphics);
                // работаем в режиме след
                hints.setTracing(true);

                for (Iterator iterator = traceCollection.iterator();
                    iterator.hasNext();
                    ) {
                    // единица изображения
                    ICanvasObject next = (ICanvasObject) iterator.next();

                    // Invalid objects are skipped, and so are objects that are not actually
                    // visible under the current show-hidden setting. Hidden ones that are still
                    // shown get the hidden flag so their renderer can mark them.
                    if (next.isValid() //
                        && next.getVisibility().isActuallyVisible(showHidden)) {
                        // скрыт?
                        hints.setHidden(!next.getVisibility().isVisible());

                        // рисуем, если видим или если надо рисовать скрытые
                        IFrameObject owner =
                            (IFrameObject) next.getOwner();
                        ((FrameRenderer) owner
                            .getFactory().getRenderer(owner))
                            .render(
                                sheet,
                                owner,
                                // сама сущность для рендеринга
                                next,
                                traceGraphics,
                                hints,
                                this);
                    }
                }
            } finally { // при любом раскладе у нас disposeится traceGraphics
                // The Graphics from getGraphics holds native resources, so it is released even
                // when a renderer throws.
                traceGraphics.dispose();
            }
        }

        // отрисовка квадратика, обозначающего зону выделения
        if (selectionRect != null) {
            // The rectangle is already in screen pixels, so it is drawn as it is, with a
            // translucent fill and then a border.
            g2d.setColor(PaintUtils.SELECTION_RECT_FILL);
            g2d.fillRoundRect(
                (int) selectionRect.getX(),
                (int) selectionRect.getY(),
                (int) selectionRect.getWidth(),
                (int) selectionRect.getHeight(),
                4,
                4);
            g2d.setStroke(PaintUtils.STROKE_NORMAL);
            g2d.setColor(PaintUtils.SELECTION_RECT_BORDER);
            g2d.drawRoundRect(
                (int) selectionRect.getX(),
                (int) selectionRect.getY(),
                (int) selectionRect.getWidth(),
                (int) selectionRect.getHeight(),
                4,
                4);
        }

        // Called at the end, after all layers are drawn, so the repaint manager can treat the
        // current dirty state as painted.
        repaintManager.afterRepaint();
    }

    /**
     * Works out the selected, rollover and highlighted flags for the root frame only, then hands
     * it to its renderer. Highlighting counts only while showHighlighted is on.
     */
    private void drawObjects(Graphics2D g2d, ISheet sheet, boolean showHidden, RenderHints hints, Set rollovers, Set highlighted) {
        IFrameObject rootFrame = sheet.getRootFrame();
        hints.setSelected(sheet.getSelection().contains(rootFrame));

        hints.setRollover(isRollover(rootFrame));
        hints.setHighlighted(showHighlighted && isHighlighted(rootFrame));

        rootFrame.getFactory().getRenderer(rootFrame).render(sheet, rootFrame, g2d, hints, this);
    }

    /**
     * Uses membership in the highlighted set; whether highlights are shown is checked by the
     * caller.
     */
    private boolean isHighlighted(IFrameObject object) {
        return highlightedObjects.contains(object);
    }

    /**
     * The stored trace is drawn first and the background image after it, both anchored at the
     * canvas origin, so an opaque background image hides the stored trace where they overlap.
     */
    private void drawStoredTrace(ISheetSettings settings, Graphics2D g2d) {
        if (settings.getTraceImage() != null) {
            g2d.drawImage(settings.getTraceImage(), 0, 0, canvas);
        }

        // фоновая картинка
        if (settings.getBackgroundImage() != null) {
            g2d.drawImage(settings.getBackgroundImage(), 0, 0, canvas);
        }
    }

    /**
     * Picks quality over speed for every hint. It is applied to both the canvas graphics and the
     * trace-image graphics so the two layers look the same.
     */
    private void setupPaintingHints(Graphics2D g2d) {
        // сглаживание
        g2d.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(
            RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(
            RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(
            RenderingHints.KEY_COLOR_RENDERING,
            RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2d.setRenderingHint(
            RenderingHints.KEY_DITHERING,
            RenderingHints.VALUE_DITHER_ENABLE);
        g2d.setRenderingHint(
            RenderingHints.KEY_STROKE_CONTROL,
            RenderingHints.VALUE_STROKE_NORMALIZE);
        g2d.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(
            RenderingHints.KEY_ALPHA_INTERPOLATION,
            RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2d.setRenderingHint(
            RenderingHints.KEY_FRACTIONALMETRICS,
            RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /**
     * The cursor is looked up by name in the application resources; a name that resolves to null
     * makes the overload below throw IllegalArgumentException.
     */
    public void setCursor(String name) {
        setCursor(SketchpadResources.getCursorByName(name));
    }

    /**
     * Needs an attached canvas.
     */
    public Cursor getCursor() {
        return canvas.getCursor();
    }

    public void setCursor(Cursor cursor) {
        if (cursor==null) {
            throw new IllegalArgumentException("Cursor can't be null");
        }

        if (canvas==null) {
            throw new IllegalStateException("Cursor can't be null");
        }

        // Compares by reference, so setting the cursor that is already active does not call the
        // component again.
        if (canvas.getCursor() != cursor) {
            canvas.setCursor(cursor);
        }
    }

    /**
     * Set membership; equality is the objects' own equals.
     */
    private boolean isRollover(ICanvasObject fo) {
        return rolloverObjects.contains(fo);
    }

    /**
     * Read-only view of the live set, so later rollover changes show through it.
     */
    public Collection getRollovered() {
        return Collections.unmodifiableCollection(rolloverObjects);
    }

    /**
     * Does nothing when the set already holds exactly this object. Otherwise the old rollovers are
     * repainted and dropped, and the new one is added and repainted, so at most one object stays
     * rolled over after this call.
     */
    public void setRolloverObject(ICanvasObject object) {
        if (rolloverObjects.size() != 1
            || !rolloverObjects.contains(object)) {
            clearRollover();
            rolloverObjects.add(object);
            queueRepaint(object);
        }
    }

    /**
     * Each former rollover is queued for repaint before the set is cleared, so its rollover look
     * is erased on the next paint.
     */
    public void clearRollover() {
        if (!rolloverObjects.isEmpty()) {
            for (Iterator iterator = rolloverObjects.iterator();
                iterator.hasNext();
                ) {
                ICanvasObject object = (ICanvasObject) iterator.next();
                queueRepaint(object);
            }
            rolloverObjects.clear();
        }
    }

    /**
     * Unlike setRolloverObject this keeps the existing rollovers, so several objects can be rolled
     * over at once.
     */
    public void addRolloverObject(ICanvasObject object) {
        if (!rolloverObjects.contains(object)) {
            rolloverObjects.add(object);
            queueRepaint(object);
        }
    }

    /**
     * A repaint is queued only when the object was newly added and highlights are currently shown;
     * otherwise nothing on screen changes.
     */
    public void addHighlightedObject(ICanvasObject object) {
        if (highlightedObjects.add(object)) { 
            if (showHighlighted) {
                queueRepaint(object);
            }
        }
    }

    /**
     * Same rule as adding: repaint only on an actual removal while highlights are shown.
     */
    public void removeHighlightedObject(ICanvasObject object) {
        if (highlightedObjects.remove(object)) { 
            if (showHighlighted) {
                queueRepaint(object);
            }
        }
    }

    /**
     * Objects are repainted only if highlights were visible; the set is cleared either way.
     */
    public void clearHighlighted() {
        if (!highlightedObjects.isEmpty()) {
            if (showHighlighted) {
                for (Iterator iterator = highlightedObjects.iterator();
                    iterator.hasNext();
                    ) {
                    ICanvasObject object = (ICanvasObject) iterator.next();
                    queueRepaint(object);
                }
            }
            highlightedObjects.clear();
        }
    }

    /**
     * Toggling visibility repaints every highlighted object so it shows or hides its highlight;
     * setting the same value again does nothing.
     */
    public void showHighlighted(boolean show) {
        if (showHighlighted != show) {
            showHighlighted = show;
            for (Iterator iterator = highlightedObjects.iterator();
                iterator.hasNext();
                ) {
                ICanvasObject object = (ICanvasObject) iterator.next();
                queueRepaint(object);
            }
        }
    }

    public boolean isShowHighlighted() {
        return showHighlighted;
    }
    
    /**
     * Read-only live view of the highlighted set.
     */
    public Collection getHighlighted() {
        return Collections.unmodifiableCollection(highlightedObjects);
    }

    /**
     * A transparent ARGB image the size of the canvas, so untraced areas let the layers underneath
     * show through.
     */
    private Image createTraceCanvas() {
        return new BufferedImage(
            canvas.getWidth(),
            canvas.getHeight(),
            BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Очищает след.
     */
    public void clearTrace() {
        // With no traced objects the image is dropped; otherwise a fresh blank image replaces it,
        // and the remaining traced objects are drawn into it again on the next paint.
        if (sheet.getTracer().all().isEmpty()) {
            traceImage = null;
        } else {
            traceImage = createTraceCanvas();
        }
        queueRepaint();
    }

    /**
     * Запечатлевает след в листе.
     */
    public void storeTrace() {
        // Does nothing when there is no live trace. The sheet settings receive the result of
        // Commons.copyImage rather than traceImage itself, and drawStoredTrace paints it on every
        // later frame.
        if (traceImage != null) {
            Image imageCopy = Commons.copyImage(traceImage);
            sheet.getSettings().setTraceImage(imageCopy);
            queueRepaint();
        }
    }

    /**
     * Есть ли след на экране.
     */
    public boolean isTraceExist() {
        // Reports whether a trace image exists, which can be a blank image just made by
        // clearTrace.
        return traceImage != null;
    }

    /**
     * Показывает на экране текст в виде подсказки.
     */
    public void showToolTip(Point point, String text) {
        // Empty text shows no tooltip.
        if (text.length() > 0) {
            canvas.showToolTip(text, point);
        }
    }

    /**
     * Убирает подсказку.
     */
    public void hideToolTip() {
        canvas.hideToolTip();
    }
    
    /**
     * Asks the repaint manager to redraw the whole sheet.
     */
    public void queueRepaint() {
        repaintManager.queueFullRepaint();
    }
    
    /**
     * Asks for a repaint of one object's area; the repaint manager works out which region that is.
     */
    public void queueRepaint(ICanvasObject object) {
        repaintManager.addDirtyObject(object);
    }

    /**
     * Used for the selection rectangle, whose area is already in screen pixels.
     */
    private void queueRepaint(Rectangle2D repaintRect) {
        repaintManager.queueRepaint(repaintRect);
    }    
    
    public ISpace getSpace() {
        return space;
    }

    /**
     * Позволяет узнать масштабирование объекта. Вся отрисовка делается через
     * объекты масштабирования, которые основаны на логических и экранных
     * размерах.
     *
     * @param object объект канваса
     * @return объект масштабирования
     */
    public ISpace getSpace(ICanvasObject object) {
        // Each object is drawn in the space of the frame that owns it, not in the canvas-wide
        // space.
        return object.getOwner().getSpace();
    }

    /**
     * Ищет фрейм, находящийся в указанных координатах, и возвращает его
     * масштабирование.
     *
     * @param point координаты
     * @return масштабирование найденного фрейма
     */
    public ISpace getSpace(Point point) {
        // Resolves the point through the root frame's lookup, so the result is that of whatever
        // frame covers the point.
        return getFrame(point).getSpace();
    }

    public IFrame getFrame(Point point) {
        return sheet.getRootFrame().getFrame(point);
    }

    public double getScale() {
        return space.getScale();
    }

    /**
     * The trace image is dropped because its pixels belong to the old scale. revalidate lets the
     * scroll pane pick up the new size before the full repaint.
     */
    public void setScale(double newScale) {
        traceImage = null;
        space.setScale(newScale);
        canvas.revalidate();
        queueRepaint();
    }

    /**
     * Сдвигает видимый прямоугольник в окне на заданное смещение.
     */
    public void scroll(Point vector) {
        // Moves the current view rectangle by the vector and asks the canvas to bring it into
        // view. Example: view at (0,0) and vector (20,-10) requests the rectangle at (20,-10);
        // Swing's scrolling clamps it to the canvas bounds.
        JViewport viewport = getViewport();
        if (viewport != null) {
            Rectangle viewRect = viewport.getViewRect();
            viewRect.translate(vector.x, vector.y);
            canvas.scrollRectToVisible(viewRect);
        }
    }

    /**
     * Сдвигает видимый прямоугольник так, чтобы его центр оказался в
     * заданной точке.
     */
    public void scrollToCenter(Point2D center) {
        JViewport viewport = getViewport();
        if (viewport != null) {
            Rectangle viewRect = viewport.getViewRect();
            // The offset is the target minus the current centre, truncated to int. Example: view
            // 0,0,200x100 has centre (100,50); target (300,150) shifts it by (200,100).
            viewRect.translate((int)(center.getX() - viewRect.getCenterX()), (int)(center.getY() - viewRect.getCenterY()));
            canvas.scrollRectToVisible(viewRect);
        }

    }

    public void scrollToTopLeft(Point2D topLeft) {
        JViewport viewport = getViewport();
        if (viewport != null) {
            Rectangle viewRect = viewport.getViewRect();
            // Keeps the current view size and moves only its corner; attach uses this to restore
            // the stored position.
            viewRect.setFrame(topLeft.getX(), topLeft.getY(), viewRect.getWidth(), viewRect.getHeight());
            canvas.scrollRectToVisible(viewRect);
        }

    }

    /**
     * Возвращает координаты центра видимого прямоугольника.
     */
    public Point2D getViewportCenter() {
        // Returns null when the canvas is not inside a viewport.
        JViewport viewport = getViewport();
        if (viewport != null) {
            Rectangle viewRect = viewport.getViewRect();
            return new Point2D.Double(
                viewRect.getCenterX(),
                viewRect.getCenterY());
        }
        return null;
    }

    public Rectangle2D getVisibleRectangle() {
        JViewport viewport = getViewport();
        // Returns the viewport's view rectangle in screen pixels, or null without a viewport.
        if (viewport != null) {
            return viewport.getViewRect();
        }
        return null;
    }

    /**
     * Убеждается, что точка попадает на видимый прямоугольник. Если нет, то
     * видимая часть сдвигается.
     */
    public void ensureVisible(Point point) {
        JViewport viewport = getViewport();
        if (viewport != null) {
            // A 1x1 rectangle at the point is the smallest area that brings it into view.
            if (!viewport.getViewRect().contains(point)) {
                canvas.scrollRectToVisible(
                    new Rectangle(point.x, point.y, 1, 1));
            }
        }
    }

    /** Убеждается, что объект попадает на видимый прямоугольник. Если нет, то
     * сдвигает его внутрь,
     * если сможет.
     */
    public void ensureVisible(ICanvasObject canvasObject) {
        // Moves the object back inside the view rather than scrolling, and only for directly
        // movable objects.
        JViewport viewport = getViewport();
        if (null!=viewport && canvasObject.isDirectlyMovable()) {
            // The object's screen bounds come from its renderer, the same one that draws it.
            Rectangle2D bound = canvasObject.getFactory().getRenderer(canvasObject).getBoundRectangle(canvasObject, sheet, this);
            Rectangle viewRect = viewport.getViewRect();
            int x1 = (int) (bound.getX());
            int x2 = (int) (bound.getX() + bound.getWidth());
            int y1 = (int) (bound.getY());
            int y2 = (int) (bound.getY() + bound.getHeight());
            int vx1 = (int) (viewRect.getX());
            int vx2 = (int) (viewRect.getX() + viewRect.getWidth());
            int vy1 = (int) (viewRect.getY());
            int vy2 = (int) (viewRect.getY() + viewRect.getHeight());
            int DX = 0;
            int DY = 0;
            // Each side is checked on its own. Example: object x 90..130 in view x 0..100 gives
            // DX=100-130=-30. When the object is wider than the view both tests hit, and the
            // left-edge test, run second, wins.
            if (x2>vx2) {
                DX = vx2-x2; 
            }
            if (x1<vx1) {
                DX = vx1-x1; 
            }
            if (y2>vy2) {
                DY = vy2-y2;
            }
            if (y1<vy1) {
                DY = vy1-y1;
            }
            // The pixel shift is converted to logical units with the canvas-wide space, and the
            // vertical part is passed with its sign flipped.
            ISpace space = getSpace();
            canvasObject.move(new Vector2D(space.scaleToLogical(DX), space.scaleToLogical(-DY)));
        }
    }

    public void setSelectionRect(Rectangle rect) {
        // Both the old and new areas are repainted, each widened by the border width, so the old
        // outline is erased and the new one drawn. The passed rectangle is kept as the same
        // reference.
        if (selectionRect==null || !selectionRect.equals(rect)) {
            if (selectionRect != null) {
                queueRepaint(Utils.extendRectCopy(selectionRect, SELECTION_RECT_BORDER_WIDTH));
            }
            queueRepaint(Utils.extendRectCopy(rect, SELECTION_RECT_BORDER_WIDTH));
            selectionRect = rect;
        }
    }

    /**
     * Repaints the last area, widened by the border width, and forgets the rectangle, so paint
     * stops drawing it.
     */
    public void clearSelectionRect() {
        if (selectionRect != null) {
            queueRepaint(Utils.extendRectCopy(selectionRect, SELECTION_RECT_BORDER_WIDTH));
            selectionRect = null;
        }
    }

    /**
     * @see IViewCanvas#getComponent()
     */
    public JComponent getComponent() {
        return canvas;
    }

    /**
     * The nearest JViewport ancestor of the canvas, or null when the canvas is not in a scroll
     * pane.
     */
    final JViewport getViewport() {
        return
            (JViewport) SwingUtilities.getAncestorOfClass
                (JViewport.class, canvas);
    }

    // ------------- делегирование менеджеру перерисовки --------------------------
    public Collection getDependencies(DependencyType type, int depth) {
        // Dependency-tracking calls from here to the end of this block are forwarded unchanged to
        // the repaint manager.
        return repaintManager.getDependencies(type, depth);
    }

    public boolean doesDependOn(DependencyType type, IDependencyTracker dependOn) {
        return repaintManager.doesDependOn(type, dependOn);
    }

    public Collection getDependenciesOfType(DependencyType type) {
        return repaintManager.getDependenciesOfType(type);
    }

    public void fireHierarchyInvalidation(DependencyType type) {
        repaintManager.fireHierarchyInvalidation(type);
    }

    public void hierarchyInvalidated(DependencyType type) {
        repaintManager.hierarchyInvalidated(type);
    }

    public void dumpDependencies() {
        repaintManager.dumpDependencies();
    }

    public Collection getParents(DependencyType type) {
        return repaintManager.getParents(type);
    }

    public void dependencyChanged(DependencyChangedEvent event) {
        repaintManager.dependencyChanged(event);
    }

    public void addChild(DependencyType type, IDependencyTracker child) {
        repaintManager.addChild(type, child);
    }

    public void removeChild(DependencyType type, IDependencyTracker child) {
        repaintManager.removeChild(type, child);
    }

    // ----------------------- слушатель настроек листа

    private final ChangeListener settingsListener =
        new ChangeListener() {
            // Any change to the sheet settings, such as background colour or show-hidden, redraws
            // the whole sheet.
            public void stateChanged(ChangeEvent e) {
                queueRepaint();
            }
        };

    private transient int unusedCounter = 0;

    // ------------------------- Listener classes ----------------------------
    private final class SelectionListener implements IDetailedSelectionListener {
        /**
         * Selection changes redraw only the affected object.
         */
        public void objectSelected(ICanvasObject object) {
            queueRepaint(object);
        }

        public void objectUnselected(ICanvasObject object) {
            queueRepaint(object);
        }
    }

    private final class FrameListener implements IFrameListener {
        public void objectAdded(ICanvasObject object, IFrameObject newParent) {
            queueRepaint(object);
        }

        /**
         * The removed object is dropped from both view sets first, so neither set keeps an object
         * that is no longer on the sheet.
         */
        public void objectRemoved(ICanvasObject object, IFrameObject oldParent) {
            rolloverObjects.remove(object);
            highlightedObjects.remove(object);
            queueRepaint(object);
        }

        public void objectUidChanged(ICanvasObject object, IFrameObject parent,
                                     String oldUid, String newUid) {
            queueRepaint(object);
        }

        public void objectChanged(ICanvasObject object, IFrameObject parent) {
            // An object that is no longer actually visible under the current show-hidden setting
            // stops being rolled over or highlighted.
            if (!object.getVisibility().isActuallyVisible(sheet.getSettings().isShowHidden())) {
                highlightedObjects.remove(object);
                rolloverObjects.remove(object);
            }
            queueRepaint(object);
        }

        public void frameSizeChanged(IFrameObject frame) {
            // Marks the canvas layout invalid so its size can be recomputed after the frame
            // changes size.
            canvas.invalidate();
        }
    }

    /**
     * Identifies the canvas by its sheet, for logs and debugging.
     */
    public String toString() {
        return "canvas [" + sheet + "]";
    }
}
