/*
 * Handles canvas mouse events for a text component: moving it, resizing it by dragging its border,
 * and forwarding presses, moves and drags inside its content to the Swing component that renders
 * the text. Each handler first stores the sheet and canvas through setContext, then rebuilds the
 * screen-space border through getComponentBorder. A press on the border chooses the mode by
 * setting resizing, resizeDirection and dragPending. Later drags then either call resizeObject,
 * which fills an undo transaction, or forward the event. Release and deselect call commitResize,
 * which ends that transaction.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.undo.MoveAction;
import app.undo.Transaction2;
import frame.SketchFrameObject;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.SnapType;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;
import rus.sketchpad.model.impl.decorative.components.TextComponent;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.styles.ComponentStyle;

/**
 * Процедуры обработки событий Canvas для перемещения и масштабирования
 * компонента.
 */
public class ComponentResizeController extends AbstractCanvasController
{
	private static final Log log = LogFactory.getLog(ComponentResizeController.class);

	/**
	 * Both results use proximity class 2, the value getProximityClass returns. FAR_RESULT uses the
	 * largest distance for points outside the border.
	 */
	public static final ProximityDistance FAR_RESULT = new ProximityDistance(Double.MAX_VALUE, 2);
	public static final ProximityDistance NEAR_RESULT = new ProximityDistance(0.0, 2);

	/** Флаг - компонент в процессе перемещения. */
	private boolean dragPending = false;

	/** Если истина - идет обработка события изменения размера. */
	protected boolean resizing = false;

	/**
	 * Bit mask of the edges being dragged, set by a press on the border of an editable component
	 * and read by resizeObject: 2 top, 4 left, 8 bottom, 16 right, with a corner being a sum, e.g.
	 * 6 for top plus left.
	 */
	protected int resizeDirection = 0;

	/**
	 * When false, a drag-button press inside the content sets dragPending, so later drags keep
	 * being forwarded to the renderer.
	 */
	protected boolean autoSelect = true;

	
	/**
	 * Cursor name passed to the canvas by applyDefaultCursor; subclasses can replace it through
	 * setDefaultCursor.
	 */
	private String defaultCursorName = "SINGLESELECTION_CURSOR";
	
	/**
	 * Stored by setContext at the start of every handler so helpers such as resizeObject and
	 * applyDefaultCursor can reach the current sheet and canvas.
	 */
	protected ISheet activeSheet;
	protected ViewCanvas activeCanvas;

	
	public ComponentResizeController(ICanvasObjectFactory renderer, TextComponent model)
	{
		super(renderer, model);
	}

	@Override
	public boolean hitTestRect(ISheet activeSheet, ViewCanvas activeCanvas, Rectangle rect)
	{
		// The border is in screen coordinates, so the test matches what is drawn at the current
		// view.
		setContext(activeSheet, activeCanvas);
		return getComponentBorder().intersects(rect);
	}

	@Override
	public ProximityDistance hitTest(ISheet activeSheet, ViewCanvas activeCanvas, Point screenPoint)
	{
		setContext(activeSheet, activeCanvas);
		if (getComponentBorder().contains(screenPoint))
		{
			return NEAR_RESULT;
		}

		return FAR_RESULT;
	}

	@Override
	public void handleMouseDown(ISheet activeSheet, ViewCanvas activeCanvas, MouseEvent e, boolean processNext)
	{
		setContext(activeSheet, activeCanvas);
		ComponentBorder b = getComponentBorder();
		Point pt = e.getPoint();
		// Only a drag-button press inside the content goes to the renderer; a press elsewhere
		// inside the border just resets the cursor. The inherited handler runs in every case.
		if (b.isInsideContent(pt) && MouseEventUtils.isDragButton(e))
		{
			applyDefaultCursor(e);
			
			dispatchEvent(e);
		}
		else if (b.contains(pt))
		{
			applyDefaultCursor(e);
		}

		super.handleMouseDown(activeSheet, activeCanvas, e, processNext);
	}

	@Override
	public void handleMouseMoved(ISheet activeSheet, ViewCanvas activeCanvas, MouseEvent e, boolean processNext)
	{
		// The inherited handler runs before the cursor is chosen here, so the cursor set below
		// wins.
		super.handleMouseMoved(activeSheet, activeCanvas, e, processNext);
		setContext(activeSheet, activeCanvas);
		Point pt = e.getPoint();
		ComponentBorder b = getComponentBorder();
		if (b.isInsideContent(pt))
		{
			applyDefaultCursor(e);
			dispatchEvent(e);
		}
		else if (ModelHelpers.isSelectable(object, activeSheet) && b.isOnBorder(pt))
		{
			// Direction 1 is a move, which needs the object to be both editable and movable; any
			// edge or corner direction needs only editability.
			int d = b.getDirection(pt);
			Cursor cursor = getResizeCursor(d);
			if (d == 1)
			{
				if (ModelHelpers.isEditable(object, activeSheet) && ModelHelpers.isMovable(object, activeSheet))
					activeCanvas.setCursor(cursor);
				else
					applyDefaultCursor(e);
			}
			else
			{
				if (ModelHelpers.isEditable(object, activeSheet))
					activeCanvas.setCursor(cursor);
				else
					applyDefaultCursor(e);
			}
			// Consumed on the border whichever cursor was applied.
			e.consume();
		}
	}

	@Override
	public void handleMousePressed(ISheet activeSheet, ViewCanvas activeCanvas, MouseEvent e, boolean processNext)
	{
		setContext(activeSheet, activeCanvas);
		Point screenPt = e.getPoint();
		ComponentBorder b = getComponentBorder();
		if (b.isInsideContent(screenPt) && MouseEventUtils.isDragButton(e))
		{
			applyDefaultCursor(e);
			// After forwarding, both flags are reset. With autoSelect true, later drags are not
			// forwarded; with it false, dragPending makes handleMouseDragged keep forwarding them.
			dispatchEvent(e);
			// Сбрасываем флаг перемещения и изменения размера. Событие все
			// равно будет передано дочерним элементам.
			
			if (autoSelect)
				dragPending = false; 
			else
				dragPending = true;
			
			resizing = false;
		}
		else if (b.isOnBorder(screenPt))
		{
			int d = b.getDirection(screenPt);
			Cursor cursor = getResizeCursor(d);
			if (d == 1)
			{
				if (ModelHelpers.isEditable(object, activeSheet) && ModelHelpers.isMovable(object, activeSheet))
				{
					activeCanvas.setCursor(cursor);
				}
				else
				{
					applyDefaultCursor(e);
				}
				// A move press leaves dragPending as it was, so a move drag is forwarded only if
				// an earlier press set it.
				resizing = false; // Разрешаем перемещение.
			}
			else
			{
				if (ModelHelpers.isEditable(object, activeSheet))
				{
					activeCanvas.setCursor(cursor);
					// The direction is recorded only here, so resizeObject always sees the edges
					// of the latest editable border press.
					resizing = true; // Разрешаем изменение размера.
					resizeDirection = d;
				}
				else
				{
					applyDefaultCursor(e);
					resizing = false; // Разрешаем перемещение.
				}
				// Set for any edge press, but handleMouseDragged tests resizing first, so it only
				// matters when the component is not editable.
				dragPending = true;
			}
		}
		super.handleMousePressed(activeSheet, activeCanvas, e, processNext);
	}

	@Override
	public void handleMouseReleased(ISheet activeSheet, ViewCanvas activeCanvas, MouseEvent e, boolean processNext)
	{
		// The inherited handler runs first, then content events are forwarded, then any open
		// resize transaction is ended and dragging stops.
		super.handleMouseReleased(activeSheet, activeCanvas, e, processNext);
		setContext(activeSheet, activeCanvas);
		Point pt = e.getPoint();
		ComponentBorder b = getComponentBorder();
		if (b.isInsideContent(pt) && MouseEventUtils.isDragButton(e))
		{
			applyDefaultCursor(e);
			dispatchEvent(e);
		}
		commitResize();
		dragPending = false;
	}

	@Override
	public void handleMouseDragged(ISheet activeSheet, ViewCanvas activeCanvas, MouseEvent e, boolean processNext)
	{
		super.handleMouseDragged(activeSheet, activeCanvas, e, processNext);
		setContext(activeSheet, activeCanvas);

		ComponentBorder b = getComponentBorder();
		// Editability is checked again on every drag, so a component that stops being editable
		// mid-drag falls through to the dragPending branch.
		if (resizing && ModelHelpers.isEditable(object, activeSheet))
		{
			resizeObject((TextComponent) object, b, e);
		}
		else if (dragPending)
		{
			dispatchEvent(e);
			e.consume();
		}
	}

	/**
	 * Moves each edge named in resizeDirection to the snapped pointer position, keeping at least 5
	 * units between opposite edges. For example, with r0 at y=50 and height 80 (maxY 130),
	 * direction 2, and a pointer snapping to y=140, the new top is min(140, 125)=125 and the
	 * height becomes 5. A position change becomes a MoveAction and a size change becomes style
	 * property updates, all in the transaction that commitResize later ends.
	 */
	protected void resizeObject(TextComponent comp, ComponentBorder b, MouseEvent e)
	{
		Point pt = e.getPoint();
		ISpace s = activeCanvas.getObjectSpace(object);
		SketchFrameObject frame = (SketchFrameObject) comp.getOwner();
		// Holding the modifier key toggles the frame's snap type for this drag.
		SnapType snapType = frame.getSnapType().toggle(MouseEventUtils.isModifierDown(e));
		Rectangle2D r0 = b.getInnerRectangle();
		// r1 is a copy, so r0 keeps the original bounds for the comparisons below. Corner
		// directions run two of the edge steps in turn on r1.
		Rectangle2D r1 = (Rectangle2D) r0.clone();

		// Биты направления: 2 - вверх, 8 - вниз, 4 - влево, 16 - вправо.
		if ((resizeDirection & 2) != 0)
		{
			double y1 = snapType.snapY(pt.getY(), frame);
			r1.setFrameFromDiagonal(r1.getX(), Math.min(y1, r1.getMaxY() - 5.0),
					r1.getMaxX(), r1.getMaxY());
		}

		if ((resizeDirection & 8) != 0)
		{
			double y1 = snapType.snapY(pt.getY(), frame);
			r1.setFrameFromDiagonal(r1.getX(), r1.getY(), r1.getMaxX(), Math.max(y1, r1.getY()
					+ 5.0));
		}

		if ((resizeDirection & 4) != 0)
		{
			double x1 = snapType.snapX(pt.getX(), frame);
			r1.setFrameFromDiagonal(Math.min(x1, r1.getMaxX() - 5.0), r1.getY(), r1
					.getMaxX(), r1.getMaxY());
		}

		if ((resizeDirection & 16) != 0)
		{
			double x1 = snapType.snapX(pt.getX(), frame);
			r1.setFrameFromDiagonal(r1.getX(), r1.getY(), Math.max(x1, r1.getX()
					+ 5.0), r1.getMaxY());
		}
		// Width and height are rounded to whole pixels, e.g. 200.4 becomes 200.
		Dimension newSize = new Dimension((int) Math.round(r1.getWidth()), (int) Math.round(r1.getHeight()));

		// Only a top or left edge drag changes the origin. The offset is taken between the two
		// corners converted to logical coordinates of the object's space, so it does not depend on
		// zoom.
		if (r1.getX() != r0.getX() || r1.getY() != r0.getY())
		{
			// Нельзя изменить позицию компонента, если его положение
			// определяется, например, фреймом.
			if (comp.isDirectlyMovable())
			{
				Vector2D p0 = s.toLogical(r0.getX(), r0.getY());
				Vector2D p1 = s.toLogical(r1.getX(), r1.getY());
				Vector2D d = p1.diff(p0);
				// The move joins the same transaction as the size change, so one undo step reverts
				// both.
				Transaction2 t = beginTransaction();
				MoveAction action = new MoveAction(comp, d);
				t.add(action);

			}
		}
		if (r1.getWidth() != r0.getWidth() || r1.getHeight() != r0.getHeight())
		{
			ComponentStyle style = (ComponentStyle)comp.getStyle();
			Transaction2 t = beginTransaction();
			// Изменение размеров компонента выключает режим авто-определения
			// размера (resizeByContent).
			if (style.isResizeByContent())
			{
				// resizeByContent is switched off before the bounds are set, so the explicit size
				// is not overridden by content sizing.
				ModelHelpers.setProperty(t, comp, "style.resizeByContent", Boolean.FALSE);
			}
			ModelHelpers.setProperty(t, comp, "style.bounds", newSize);
		}

		// The drag is consumed even when nothing changed, e.g. when the pointer is past the 5-unit
		// limit.
		e.consume();
	}

	@Override
	public void onDeselect(ISheet activeSheet, ViewCanvas activeCanvas, ICanvasObject deselectedObject)
	{
		log.debug("focusLost");
		setContext(activeSheet, activeCanvas);
		// Deselecting mid-gesture stops forwarding drags and ends any open resize transaction. The
		// cursor is reset with a null event, which applyDefaultCursor never reads.
		dragPending = false;
		commitResize();
		applyDefaultCursor(null);
		super.onDeselect(activeSheet, activeCanvas, deselectedObject);
	}

	protected void dispatchEvent(MouseEvent e)
	{
		// A component without an owner has no space to map coordinates, so nothing is forwarded.
		if (((TextComponent) object).getOwner() != null)
		{

			if (e.isConsumed())
				// Событие уже было обработано; не передаем его дальше.
				return;

			Point pt = e.getPoint();

			JComponent comp = ((TextComponent) object).getTextRenderer().getComponent();

			Point2D p0 = getOriginScreenPoint();
			// The copy targets the renderer component, with coordinates relative to the component
			// origin on screen, e.g. pointer (150, 90) and origin (100, 50) give (50, 40).
			// Fractions are truncated by the int cast.
			MouseEvent e1 = new MouseEvent(comp, e.getID(), e.getWhen(), e.getModifiers(), (int) (pt.getX() - p0
					.getX()), (int) (pt.getY() - p0.getY()), e.getClickCount(), e.isPopupTrigger());
			comp.dispatchEvent(e1);
			// Consumption by the renderer is copied back, so the canvas handlers see the event as
			// handled.
			if (e1.isConsumed())
				e.consume();
		}
	}

	protected Point2D getOriginScreenPoint()
	{
		// Converts the component's logical origin to screen coordinates through its owner's space,
		// so the owner must be non-null.
		Vector2D origin = ((TextComponent) object).getOrigin();
		ISpace s = ((TextComponent) object).getOwner().getSpace();
		return s.toScreen(origin);
	}

	protected void commitResize()
	{
		if (resizing)
		{
			// Closes the resize undo step under the undo.resize.single message. The flag is then
			// cleared, so a second call, e.g. release followed by deselect, does nothing.
			endTransaction(ResourceHelper.formatMessage("undo.resize.single", object));

			resizing = false;
		}
	}

	protected void setContext(ISheet activeSheet, ViewCanvas activeCanvas)
	{
		// The asserts run only when assertions are enabled; otherwise a null is stored as is.
		assert activeSheet != null : "ActiveSheet can't be null";
		assert activeCanvas != null : "ActiveCanvas can't be null";
		this.activeSheet = activeSheet;
		this.activeCanvas = activeCanvas;
	}

	/**
	 * Возвращает габарит компонента в экранных координатах.
	 */
	public ComponentBorder getComponentBorder()
	{
		// The border object from the component is updated in place with the renderer's size and
		// the current screen origin before it is returned, so every caller gets bounds for the
		// current view.
		richtext.TextComponent renderer = ((TextComponent) object)
				.getTextRenderer();
		Point2D screenPt = getOriginScreenPoint();
		ComponentBorder b = ((TextComponent) object)
				.getComponentBorder();
		b.update(renderer.getSizeable(), screenPt);

		return b;
	}

	protected String getDefaultCursor()
	{
		return defaultCursorName;
	}
	
	protected void applyDefaultCursor(MouseEvent e)
	{
		// The event argument is not read, which lets onDeselect pass null.
		activeCanvas.setCursor(getDefaultCursor());
	}
	
	protected void setDefaultCursor(String defCursor) {
		
		// Takes effect at the next applyDefaultCursor call.
		defaultCursorName = defCursor;
	}

	/**
	 * Возвращает курсор для заданного направления: 1 - внутри компонента,
	 * 2 - вверх, 4 - влево, 8 - вниз, 16 - вправо, а также их сочетания.
	 */
	public static Cursor getResizeCursor(int d)
	{
		// Corner codes are sums of edge bits: 6 is top plus left, 24 bottom plus right, 18 top
		// plus right, 12 bottom plus left. Any other value, such as 0 or 10 (top plus bottom),
		// throws IllegalArgumentException.
		switch (d)
		{
			case 1:
				return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
			case 2:
				return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			case 8:
				return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
			case 4:
				return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			case 16:
				return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			case 6:
				return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
			case 24:
				return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
			case 18:
				return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
			case 12:
				return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
			default:
				throw new IllegalArgumentException("Direction " + d + " is unrecognized");
		}
	}

	public int getProximityClass()
	{
		// Matches the class carried by NEAR_RESULT and FAR_RESULT.
		return 2;
	}
}
