/*
 * Handles a slider component on the canvas. Presses and drags in its content area, and arrow keys,
 * change the value of the bound parameter. Presses on the frame pick a move or resize handle, and
 * later drags resize the component. Changes go into the transaction returned by beginTransaction.
 * commitResize ends it under the resize label when a resize is pending, and onFocusLost ends it
 * under the set-value label. The resizePending, resizeHandleMask and dragging fields carry state
 * from mouse down, through drags, to release.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.undo.MoveAction;
import app.undo.Transaction2;
import frame.SketchFrameObject;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.SnapType;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;
import rus.sketchpad.model.impl.decorative.components.ComponentFactory;
import rus.sketchpad.model.impl.decorative.components.SliderObject;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.styles.ComponentStyle;

/**
 * Контроллер ползунка.
 */
public class SliderController extends AbstractCanvasController {
    private static final Log log = LogFactory.getLog(SliderController.class);
    /**
     * The largest possible distance, returned for points outside the border.
     */
    public static final ProximityDistance OUTSIDE_PROXIMITY = new ProximityDistance(
        Double.MAX_VALUE,
        2
    );

    public static final ProximityDistance INSIDE_PROXIMITY = new ProximityDistance(
        0.0,
        2
    );

    private final boolean dragEnabled = false;
    /**
     * Set on mouse down over an editable resize handle (any mask but 1) and cleared once the
     * resize is committed. Drags in between resize the component.
     */
    private boolean resizePending;
    /**
     * True from a mouse down that starts a value drag or grabs a non-move handle until release or
     * focus loss. It lets drags keep changing the value after the pointer leaves the content.
     */
    private boolean dragging;
    /**
     * Handle bits from ComponentBorder.getHandleMask, taken at mouse down. resizeComponent reads 2
     * as the top edge, 8 the bottom, 4 the left and 0x10 the right, applying each set bit in turn.
     */
    private int resizeHandleMask;

    /**
     * Базовый конструктор.
     *
     * @param factory фабрика
     * @param object  объект
     */
    public SliderController(ComponentFactory factory, SliderObject object) {
        super(factory, object);
    }

    public int getProximityClass() {
        return 2;
    }

    /**
     * Rectangle selection is tested against the component border.
     */
    @Override
    public boolean intersectsBorder(ISheet context, ViewCanvas canvas, Rectangle intersectArea) {
        ComponentBorder border = ((SliderObject) this.object).getComponentBorder();
        return border.intersects(intersectArea);
    }

    @Override
    public ProximityDistance proximityAt(ISheet context, ViewCanvas canvas, Point mousePoint) {
        SliderObject slider = (SliderObject) this.object;
        // Any point inside the border counts as a direct hit (0) and anything else as a miss.
        if (slider.getComponentBorder().contains(mousePoint)) {
            return INSIDE_PROXIMITY;
        } else {
            return OUTSIDE_PROXIMITY;
        }
    }

    @Override
    public ICanvasObject getObjectForEditing() {
        // Property editing targets the parameter the slider controls rather than the slider
        // itself.
        return ((SliderObject) this.object).getParameter();
    }

    @Override
    public void onMousePressed(ISheet context, ViewCanvas canvas, MouseEvent e, boolean immediate) {
        ComponentBorder border = ((SliderObject) this.object).getComponentBorder();
        Point mousePoint = e.getPoint();
        // A drag-button press inside the content sets the value at once. A press elsewhere inside
        // the border only resets the cursor. The superclass handler runs afterwards in every case.
        if (border.isInContent(mousePoint) && MouseEventUtils.isDragButton(e)) {
            this.showDefaultCursor(canvas, e);
            this.applyValueFromEvent(e);
        } else if (border.contains(mousePoint)) {
            this.showDefaultCursor(canvas, e);
        }
        super.onMousePressed(context, canvas, e, immediate);
    }

    @Override
    public void onMouseMoved(ISheet context, ViewCanvas canvas, MouseEvent e, boolean immediate) {
        super.onMouseMoved(context, canvas, e, immediate);
        ComponentBorder border = ((SliderObject) this.object).getComponentBorder();
        Point mousePoint = e.getPoint();
        if (border.isInContent(mousePoint)) {
            this.showDefaultCursor(canvas, e);
            // This call changes nothing, because applyValueFromEvent accepts only key-press,
            // mouse-press and mouse-drag events.
            this.applyValueFromEvent(e);
        } else if (ModelHelpers.isSelectable(this.object, context) && border.isOnFrame(mousePoint)) {
            int cursorType = border.getHandleMask(mousePoint);
            Cursor resizeCursor = ComponentResizeController.getResizeCursor(cursorType);
            // маска 1 означает перемещение всего компонента
            if (cursorType == 1) {
                if (ModelHelpers.isEditable(this.object, context) && ModelHelpers.isMovable(this.object, context)) {
                    canvas.setCursor(resizeCursor);
                } else {
                    this.showDefaultCursor(canvas, e);
                }
            } else {
                if (ModelHelpers.isEditable(this.object, context)) {
                    canvas.setCursor(resizeCursor);
                } else {
                    this.showDefaultCursor(canvas, e);
                }
            }
            // Only frame hovering consumes the move event.
            e.consume();
        }
    }

    @Override
    public void onMouseDown(ISheet context, ViewCanvas canvas, MouseEvent e, boolean immediate) {
        Point mousePoint = e.getPoint();
        ComponentBorder border = ((SliderObject) this.object).getComponentBorder();
        // Drag state is set up before the superclass handler runs. A content press starts a value
        // drag, and a press on the move handle clears resizePending. A press on any other handle
        // sets dragging and, if the object is editable, marks a pending resize with that handle's
        // mask.
        if (border.isInContent(mousePoint) && MouseEventUtils.isDragButton(e)) {
            this.showDefaultCursor(canvas, e);
            this.applyValueFromEvent(e);
            this.dragging = true;
            this.resizePending = false;
        } else if (border.isOnFrame(mousePoint)) {
            int cursorType = border.getHandleMask(mousePoint);
            Cursor resizeCursor = ComponentResizeController.getResizeCursor(cursorType);
            if (cursorType == 1) {
                if (ModelHelpers.isEditable(this.object, context) && ModelHelpers.isMovable(this.object, context)) {
                    canvas.setCursor(resizeCursor);
                } else {
                    this.showDefaultCursor(canvas, e);

                }
                this.resizePending = false;
            } else {
                if (ModelHelpers.isEditable(this.object, context)) {
                    canvas.setCursor(resizeCursor);
                    this.resizePending = true;
                    this.resizeHandleMask = cursorType;
                } else {
                    this.showDefaultCursor(canvas, e);
                    this.resizePending = false;
                }
                this.dragging = true;
            }
        }
        super.onMouseDown(context, canvas, e, immediate);
    }

    @Override
    public void onMouseReleased(ISheet context, ViewCanvas canvas, MouseEvent e, boolean immediate) {
        // The superclass handler runs first here, unlike in the press and down handlers.
        super.onMouseReleased(context, canvas, e, immediate);

        ComponentBorder border = ((SliderObject) this.object).getComponentBorder();
        Point mousePoint = e.getPoint();
        // As in onMouseMoved, the release event's ID makes applyValueFromEvent return without
        // changing the value.
        if (border.isInContent(mousePoint) && MouseEventUtils.isDragButton(e)) {
            this.showDefaultCursor(canvas, e);
            this.applyValueFromEvent(e);
        }
        // A pending resize is ended here under the resize label. Value changes stay open until
        // focus is lost.
        this.commitResize();
        this.dragging = false;
    }

    @Override
    public void onMouseDragged(ISheet context, ViewCanvas canvas, MouseEvent e, boolean immediate) {
        super.onMouseDragged(context, canvas, e, immediate);

        ComponentBorder border = ((SliderObject) this.object).getComponentBorder();
        // A pending resize takes priority, and editability is checked again on each drag event.
        if (this.resizePending && ModelHelpers.isEditable(this.object, context)) {
            this.resizeComponent(canvas, (SliderObject) this.object, border, e);
        } else if (this.dragging) {
            this.applyValueFromEvent(e);
            e.consume();
        }
    }

    @Override
    public void onKeyPressed(ISheet context, BoundsContext boundsContext, KeyEvent e, boolean immediate) {
        super.onKeyPressed(context, boundsContext, e, immediate);
        // Arrow keys move the value by one minor tick; other key presses leave it unchanged.
        this.applyValueFromEvent(e);
    }

    /**
     * Recomputes the inner rectangle from the mouse position for each handle bit, then records a
     * move and/or a size change in the transaction. Positions stay in canvas coordinates until the
     * origin shift is converted to logical units.
     */
    protected void resizeComponent(ViewCanvas canvas, SliderObject model, ComponentBorder border, MouseEvent e) {

        // 1. Точка мыши в координатах экрана
        Point mousePoint = e.getPoint();
        // 2. Получим состояние фиксирования
        ISpace view = canvas.getSpaceOf(this.object);
        SketchFrameObject parent = (SketchFrameObject) model.getOwner();
        // The owner's snap mode applies to the new edges, and holding the modifier toggles it for
        // this drag.
        SnapType snapType = parent.getSnapType().toggle(MouseEventUtils.isModifierDown(e));
        // 3. Вычислим размеры границ в координатах холста
        Rectangle2D oldCanvasBounds = border.getInnerRectangle();
        // The clone keeps the old bounds available for the change checks below.
        Rectangle2D canvasBounds = (Rectangle2D) oldCanvasBounds.clone();
        // Top edge: the new y is capped at maxY - 5, so the height stays at least 5. With y 100,
        // maxY 150 and a snapped mouse y of 148, the top moves to 145.
        if ((this.resizeHandleMask & 2) != 0) {
            double dy = snapType.snapY(mousePoint.getY(), parent);
            canvasBounds.setFrameFromDiagonal(
                canvasBounds.getX(),
                Math.min(
                    dy,
                    canvasBounds.getMaxY() - 5.0),
                canvasBounds.getMaxX(),
                canvasBounds.getMaxY()
            );
        }
        // Bottom edge: the new maxY is held at no less than y + 5.
        if ((this.resizeHandleMask & 8) != 0) {
            double dy = snapType.snapY(mousePoint.getY(), parent);
            canvasBounds.setFrameFromDiagonal(
                canvasBounds.getX(),
                canvasBounds.getY(),
                canvasBounds.getMaxX(),
                Math.max(
                    dy,
                    canvasBounds.getY() + 5.0
                )
            );
        }
        // Left edge: the new x is capped at maxX - 5, keeping the width at least 5.
        if ((this.resizeHandleMask & 4) != 0) {
            double dx = snapType.snapX(mousePoint.getX(), parent);
            canvasBounds.setFrameFromDiagonal(
                Math.min(
                    dx,
                    canvasBounds.getMaxX() - 5.0
                ),
                canvasBounds.getY(),
                canvasBounds.getMaxX(),
                canvasBounds.getMaxY()
            );
        }
        // Right edge: the new maxX is held at no less than x + 5.
        if ((this.resizeHandleMask & 0x10) != 0) {
            double dx = snapType.snapX(mousePoint.getX(), parent);
            canvasBounds.setFrameFromDiagonal(
                canvasBounds.getX(),
                canvasBounds.getY(),
                Math.max(dx,
                    canvasBounds.getX() + 5.0),
                canvasBounds.getMaxY()
            );
        }
        // Rounded to whole units for the bounds property, so a width of 120.6 becomes 121.
        Dimension size = new Dimension((int) Math.round(canvasBounds.getWidth()), (int) Math.round(canvasBounds.getHeight()));

        // Трансформируем настройки
        if (canvasBounds.getX() != oldCanvasBounds.getX() || canvasBounds.getY() != oldCanvasBounds.getY()) {
            if (model.isDirectlyMovable()) {
                Vector2D prevOrigin = view.toLogical(oldCanvasBounds.getX(), oldCanvasBounds.getY());
                Vector2D newOrigin = view.toLogical(canvasBounds.getX(), canvasBounds.getY());
                Vector2D correction = newOrigin.diff(prevOrigin);

                MoveAction move = new MoveAction(model, correction);
                this.beginTransaction().addAction(move);
            }
        }

        // A width or height change writes the new size. Resize-by-content is switched off first,
        // so the style stops sizing itself to its content.
        if (canvasBounds.getWidth() != oldCanvasBounds.getWidth() || canvasBounds.getHeight() != oldCanvasBounds.getHeight()) {
            final ComponentStyle style = (ComponentStyle) model.getStyle();
            final Transaction2 sub = this.beginTransaction();
            // Отключаем подгонку размера под содержимое
            if (style.isResizeByContent()) {
                ModelHelpers.setProperty(sub, model, "style.resizeByContent", Boolean.FALSE);
            }
            ModelHelpers.setProperty(sub, model, "style.bounds", size);
        }
        e.consume();
    }

    @Override
    public void onFocusLost(ISheet context, ViewCanvas canvas, ICanvasObject nextFocus) {
        log.debug("focusLost");

        this.dragging = false;
        this.commitResize();
        this.endTransaction(
            ResourceHelper.formatVarargMessage("undo.parameter.set-value",
                ((SliderObject) this.object).getParameter()));
        this.showDefaultCursor(canvas, null);
        super.onFocusLost(context, canvas, nextFocus);
    }

    /**
     * Only a pending resize is ended here, which keeps value changes in the open transaction.
     */
    protected void commitResize() {
        if (this.resizePending) {
            this.endTransaction(
                ResourceHelper.formatMessage("undo.resize.single", this.object));
            this.resizePending = false;
        }
    }

    /**
     * The event argument is ignored, so callers may pass null, as onFocusLost does.
     */
    protected void showDefaultCursor(ViewCanvas canvas, MouseEvent e) {
        canvas.setCursor("SINGLESELECTION_CURSOR");
    }

    /**
     * Turns a mouse position or arrow key into a new parameter value, snapping to minor ticks when
     * enabled and clamping to [min, max]. Other event types return before anything changes or is
     * consumed.
     */
    protected void applyValueFromEvent(InputEvent e) {

        double min = ((SliderObject) this.object).getMinValue();
        double max = ((SliderObject) this.object).getMaxValue();
        switch (e.getID()) {
            case KeyEvent.KEY_PRESSED:
            case MouseEvent.MOUSE_PRESSED:
            case MouseEvent.MOUSE_DRAGGED:
                break;
            default:
                return;
        }

        Rectangle2D compound = ((SliderObject) this.object).getComponentBorder().getInnerRectangle();
        double value = ((SliderObject) this.object).getValue();
        double M = ((SliderObject) this.object).getMajorTicksSize();
        double m = ((SliderObject) this.object).getMinorTicksSize();
        // The track is split into majors + 1 steps, with half a step of margin at each end, so the
        // value range spans width - step. With min 0, max 10 and major 5, majors is 3; a width of
        // 400 gives step 100, so x = minX + 50 maps to 0 and minX + 350 maps to 10.
        int majors = (int) Math.floor((max - min) / M) + 1;
        if (e instanceof MouseEvent) {
            MouseEvent me = (MouseEvent) e;
            Point mousePoint = me.getPoint();
            double newValue;
            // переведём позицию мыши в значение
            if (((SliderObject) this.object).isHorizontal()) {
                // ось x
                double step = compound.getWidth() / (majors + 1);
                newValue = (mousePoint.getX() - (compound.getMinX() + (step / 2))) /
                    (compound.getWidth() - step) *
                    (max - min) + min;
            } else {
                // ось y - коррекция
                double step = compound.getHeight() / (majors + 1);
                // Vertical sliders grow upward: the bottom end, at maxY - step / 2, maps to min.
                newValue = (-mousePoint.getY() + (compound.getMaxY() - (step / 2))) /
                    (compound.getHeight() - step) *
                    (max - min) + min;
            }
            if (((SliderObject) this.object).isSnapToTicks()) {
                // Snapping rounds to the nearest minor tick counted from min. With min 0 and minor
                // 2, a value of 4.9 becomes 4.
                newValue = Math.round((newValue - min) / m) * m + min;
            }
            // проверяем, чтобы не вышли за грани
            newValue = Math.min(max, Math.max(min, newValue));
            // Nothing is written when the clamped value equals the current one, so unchanged
            // positions add no action.
            if (newValue != value) {
                // изменяем значение свойства
                ModelHelpers.setProperty(
                    this.beginTransaction(),
                    ((SliderObject) this.object).getParameter(),
                    "value",
                    newValue
                );
            }
        } else if (e instanceof KeyEvent) {
            KeyEvent ke = (KeyEvent) e;
            double newValue;
            // стрелки сдвигают значение на малое деление
            if (((SliderObject) this.object).isHorizontal()) {
                // Horizontal sliders use Left and Right; vertical ones use Down and Up.
                if (ke.getKeyCode() == KeyEvent.VK_LEFT) {
                    newValue = value - m;
                } else if (ke.getKeyCode() == KeyEvent.VK_RIGHT) {
                    newValue = value + m;
                } else {
                    // Other keys return without consuming the event.
                    return;
                }
            } else {
                if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
                    newValue = value - m;
                } else if (ke.getKeyCode() == KeyEvent.VK_UP) {
                    newValue = value + m;
                } else {
                    return;
                }
            }
            if (((SliderObject) this.object).isSnapToTicks()) {
                // Snapping can move an off-tick value: with min 1, minor 2 and value 4, Right
                // gives 6, which snaps to 7.
                newValue = Math.round((newValue - min) / m) * m + min;
            }
            // проверяем, чтобы не вышли за грани
            newValue = Math.min(max, Math.max(min, newValue));
            if (newValue != value) {
                // изменяем значение свойства
                ModelHelpers.setProperty(
                    this.beginTransaction(),
                    ((SliderObject) this.object).getParameter(),
                    "value",
                    newValue
                );
            }
        }
        // Reached only for accepted mouse events and arrow keys, whether or not the value changed.
        e.consume();
    }

    @Override
    public boolean isRolloverAllowed(ISheet context, ViewCanvas canvas, Point mousePoint) {
        ComponentBorder border = ((SliderObject) this.object).getComponentBorder();
        return border.isOnFrame(mousePoint);
    }

    @Override
    public boolean isClickAllowed(ISheet context, ViewCanvas canvas, Point mousePoint) {
        ComponentBorder border = ((SliderObject) this.object).getComponentBorder();
        return border.isOnFrame(mousePoint);
    }
}
