/*
 * Lets a state-machine step pick canvas objects under the mouse that pass a filter, and hands each
 * pick to the machine as arguments followed by COMPLETED_EVENT. Mouse moves and drags build a
 * candidate list with a HitCollector and highlight it. A drag-button press builds the same list;
 * one candidate is submitted at the click point, and several open a popup menu where each item
 * submits its own object. The dragged and pressed flags are shared by the mouse handlers and reset
 * in start(). They let a release that ends a long enough drag be handled as a second press.
 */
package rus.sketchpad.control.impl.fsm.steps;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import app.UiUtils;
import filter.AndFilter;
import filter.ExactTypeFilter;
import filter.Filter;
import filter.ValidatedFilter;
import filter.VisibilityFilter;
import frame.SketchFrameObject;
import pick.HitCollector;
import pick.HitVisitor;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.control.impl.controllers.SelectionController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.ObjectReferences;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.ViewCanvas;

/**
 * Шаг-инструмент, реагирует на объекты из фрейма с учетом фильтра и передает
 * их действию при помощи <code>submitObject()</code>
 */
public class FilteredTool extends AbstractStep {
	/**
	 * Wraps the popup's visible lifetime in lockEvents/unlockEvents on the controller; both a
	 * cancel and the menu hiding unlock, so either way of closing releases the lock.
	 */
	private final class PopupMenuLocker implements PopupMenuListener {
		public void popupMenuCanceled(PopupMenuEvent e) {
			getController().unlockEvents();
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			getController().unlockEvents();
		}
		
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			getController().lockEvents();
		}
	}

	/** Фильтр для целей шага */
	protected final Filter	filter;

	/**
	 * dragged is set by mouseDragged and cleared after a press and on release; pressed is set only
	 * by a drag-button press, and mouseReleased ignores releases without one.
	 */
	protected transient boolean	dragged		= false;
	protected transient boolean	pressed		= false;

	/**
	 * When true, the target frame becomes a candidate if it passes the actual filter; on press the
	 * sheet's root frame is tried as a fallback.
	 */
	protected boolean mayChooseFrame;
	/**
	 * When true, a release that ends a drag is treated as a new press if more than 500 ms have
	 * passed since the controller's last press.
	 */
	protected boolean treatReleaseAsPressed = true;

	public FilteredTool(String id, String name, String description, Filter filter) {
		super(id, name, description);
		this.filter = filter;
	}

	/**
	 * The class is wrapped in an ExactTypeFilter, so only that exact type is accepted.
	 */
	public FilteredTool(String id, String name, String description, Class targetType) {
		super(id, name, description);
		this.filter = new ExactTypeFilter(targetType);
	}
	
	/**
	 * Clears the gesture flags so a press or drag from an earlier run of the step cannot affect
	 * mouseReleased.
	 */
	@Override
	public void start() {
		super.start();
		dragged = false;
		pressed = false;
	}
	
	public boolean isTreatReleaseAsPressed() {
		return treatReleaseAsPressed;
	}
	
	public void setTreatReleaseAsPressed(boolean treatReleaseAsPressed) {
		this.treatReleaseAsPressed = treatReleaseAsPressed;
	}
	
	public boolean isMayChooseFrame() {
		return mayChooseFrame;
	}
	
	public void setMayChooseFrame(boolean mayChooseFrame) {
		this.mayChooseFrame = mayChooseFrame;
	}
	
	@Override
	public void end() {
		super.end();
		// Highlight and view are only touched when the step runs interactively with a canvas.
		if (isInteractiveMode()) {
			ViewCanvas canvas = getViewCanvas();
			canvas.clearHighlight();
			canvas.resetView();
		}
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		super.keyPressed(e);
		// Holding Tab highlights every object in the target frame that passes the actual filter;
		// keyReleased clears it again.
		if (e.getKeyCode() == KeyEvent.VK_TAB) {
			showFrameObjects(getViewCanvas());
		}
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
		super.keyReleased(e);
		if (e.getKeyCode() == KeyEvent.VK_TAB) {
			getViewCanvas().clearHighlight();
		}
	}
	
	/**
	 * Hover builds the same candidates as a press, except that it has no root-frame fallback;
	 * dispatchHover decides what to show.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		super.mouseMoved(e);
		Point origin = e.getPoint();

		// составляем список подходящих кандидатов
		HitCollector hits = createSelector(origin);
		visitTargets(origin, hits);
		List result = hits.getResult();

		// получение активного фрейма (может не быть)
		IFrame frame = getTargetFrame();
		if (mayChooseFrame) {
			Filter actualFilter = getActualFilter();
			if (actualFilter.evaluate((SketchFrameObject)frame)) {
				result.add((SketchFrameObject)frame);
			}
		}

		dispatchHover(result, e, origin);
	}

	/**
	 * Chooses which objects the hit collector visits: only the target frame's objects when the
	 * controller fixes that frame, otherwise the visible objects the sheet has at the point.
	 */
	private void visitTargets(Point origin, HitVisitor hits) {
		/*
		 * Если фрейм не выбирается автоматически - в нем и действия,
		 * иначе - объекты должны в списке любого фрейма (или вне),
		 * а действие происходит в том фрейме, где объект
		 */
		if (getController().isTargetFrameFixed())
			ModelHelpers.visit(getTargetFrame(), hits);
		else
			ModelHelpers.visit(SelectionController.findVisibleObjects(getSheet(), origin), hits);
	}

	/**
	 * Sets the drag flag without calling super, then reuses hover handling so candidates under the
	 * cursor stay highlighted while dragging.
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		dragged = true;
		// как бы выделение
		mouseMoved(e);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		// Non-drag buttons are ignored and leave pressed unset, so their release is ignored too.
		if (!MouseEventUtils.isDragButton(e))
			return;

		pressed = true;
		Point origin = e.getPoint();

		// составляем список подходящих кандидатов
		HitCollector hits = createSelector(origin);
		visitTargets(origin, hits);
		List result = hits.getResult();

		// получение активного фрейма (может не быть)
		IFrame frame = getTargetFrame();
		Filter actualFilter = getActualFilter();

		// если определяет фрейм, то предлагается выбрать и его
		if (mayChooseFrame)
			if (actualFilter.evaluate((SketchFrameObject)frame)) {
				result.add((SketchFrameObject)frame);
			} else {
				IFrameObject rootFrame = getSheet().getRootFrame();
				if (actualFilter.evaluate(rootFrame))
					result.add(rootFrame);
			}

		// Clearing dragged afterwards means only drags that follow this press count for the next
		// release.
		dispatchObjects(result, e, origin);
		dragged = false;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Example: press at time 1000 ms, drag, release at 1700 ms; 700 > 500, so with
		// treatReleaseAsPressed the release point is picked as if pressed. A release at 1300 ms
		// only resets the flags.
		if (MouseEventUtils.isDragButton(e) && pressed) {
			if (dragged) {
				long currentTime = System.currentTimeMillis();
				long lastPressTime = getController().getLastTimePressed();
				if (treatReleaseAsPressed && currentTime - lastPressTime > 500L) {
					mousePressed(e);
				}
				dragged = false;
			}
			pressed = false;
		}
	}

	/**
	 * Checks only the configured filter, not the validation and visibility parts added by
	 * getActualFilter.
	 */
	public void acceptPoint(ICanvasObject obj) {
		if (filter.evaluate(obj))
			submitObject(obj);
	}

	protected void showFrameObjects(ViewCanvas canvas) {
		List<ICanvasObject> list;
		IFrame frame = getTargetFrame();
		// With no target frame nothing is highlighted.
		if (frame != null) {
			list =
					ModelHelpers.findObjects(frame
							.getObjects(), getActualFilter());
			for (ICanvasObject o : list)
				canvas.highlight(o);
		}
	}

	protected void dispatchObjects(List objects, MouseEvent event, Point point) {
		// An empty list does nothing; one object is submitted directly; several go to a menu.
		if (objects.size() == 1) // действие
			submitAtPoint((ICanvasObject)objects.get(0), point);
		else if (objects.size() > 1) { // список выбора
			showObjectsPopup(objects, point);
		}
	}

	/**
	 * Ignores event and point; subclasses override it to use them.
	 */
	protected void dispatchHover(List objects, MouseEvent event, Point point) {
		getViewCanvas().clearHighlight();
		highlightObjects(objects);
	}

	protected void highlightObjects(List objects) {
		ViewCanvas canvas = getViewCanvas();
		for (Object o : objects)
			canvas.highlight((ICanvasObject)o);
	}

	/**
	 * Builds two parallel lists, an action and a hover listener per candidate at the same index,
	 * as showPopupMenu expects.
	 */
	protected void showObjectsPopup(List objects, Point point) {
		ViewCanvas canvas = getViewCanvas();
		List actions = new ArrayList();
		List hightMl = new ArrayList();
		for (Object o : objects) {
			hightMl.add(new HoverHighlightListener(canvas, (ICanvasObject)o));
			actions.add(new PopupAction((ICanvasObject)o, point));
		}
		showPopupMenu(actions, hightMl, point);
	}
	
	/**
	 * Item i gets listener i from hightMl, so a non-null hightMl must be at least as long as
	 * objects; the menu opens at point on the canvas component.
	 */
	protected void showPopupMenu(List objects, List hightMl, Point point) {
		JPopupMenu menu = new JPopupMenu();
		int i = 0;
		ObjectReferences refs = new ObjectReferences(getSheet(), false);
		for (Object o : objects) {
			JMenuItem item = UiUtils.createMenuItem((Action)o, refs, ObjectFormatters.MENU_ITEM_FORMAT);
			if (hightMl != null)
				item.addMouseListener((MouseListener)hightMl.get(i));
			menu.add(item);
			++i;
		}
		menu.addPopupMenuListener(new PopupMenuLocker());
		menu.show(getViewCanvas().getComponent(), point.x, point.y);
	}

	protected void submitObject(ICanvasObject obj) {
		// Consumers see a single argument, then the completion event.
		pushArgument(obj);
		postEvent(COMPLETED_EVENT);
	}

	protected void submitInFrame(ICanvasObject obj, IFrame frame) {
		// An object with no owner, such as a newly created point, is first added to the given
		// frame.
		if (obj != null && obj.getOwner() == null)
			getController().addObject(obj, frame);
		submitObject(obj);
	}

	protected void submitAtPoint(ICanvasObject obj, java.awt.Point p) {
		// A frame object converts the screen point in its own space; any other object uses its
		// owner's space, so it needs an owner.
		if (obj instanceof IFrameObject) {
			IFrameObject frObj = (IFrameObject) obj;
			submitAt(frObj,
					frObj.getSpace().toLogical(p));
		} else {
			submitAt(obj, obj.getOwner().getSpace().toLogical(p));
		}
	}

	protected void submitAt(ICanvasObject obj, Vector2D logical) {
		// Pushes two arguments in this order: the object, then its logical position.
		pushArgument(obj);
		pushArgument(logical);
		postEvent(COMPLETED_EVENT);
	}

	protected void submitInFrameAt(ICanvasObject obj, IFrame frame,
			Vector2D logical) {
		if (obj != null && obj.getOwner() == null)
			getController().addObject(obj, frame);
		submitAt(obj, logical);
	}

	protected void submitArguments(Object... args) {
		for (Object arg : args)
			pushArgument(arg);
		postEvent(COMPLETED_EVENT);
	}

	/**
	 * Hits are gathered around p within the selection spot from the construction defaults, using
	 * the actual filter.
	 */
	protected HitCollector createSelector(Point p) {
		return new HitCollector(getSheet(), getViewCanvas(),
				getActualFilter(), p, getApplication().getConstructionDefaults().getSelectionSpot());
	}

	/**
	 * Built anew on each call: the configured filter validated against the mode settings, AND a
	 * visibility filter whose flag is the negation of the sheet's show-hidden setting.
	 */
	protected Filter getActualFilter() {
		return new AndFilter(new ValidatedFilter(filter, getApplication().getModeSettings()),
				new VisibilityFilter(!getSheet().getSettings().isShowHidden()));
	}

	@Override
	public String toString() {
		return super.toString() + " [" + filter + "]";
	}
	
	private class PopupAction extends AbstractAction {
		private final ICanvasObject	object;
		private final Point			location;

		public PopupAction(ICanvasObject object, Point location) {
			// The menu label is the object's rich-text rendering; choosing the item submits the
			// object at the original click point.
			super(object.toString(FormatType.RICH_TEXT).getText());
			this.object = object;
			this.location = location;
		}

		public void actionPerformed(ActionEvent e) {
			submitAtPoint(object, location);
		}

	}
}
