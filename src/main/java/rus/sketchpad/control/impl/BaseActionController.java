package rus.sketchpad.control.impl;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ModeSettings;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.helpers.filters.AndObjectFilter;
import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.helpers.filters.OnlyVisibleObjectFilter;
import rus.sketchpad.helpers.filters.SelectableObjectFilter;
import rus.sketchpad.helpers.filters.TypeObjectFilter;
import rus.sketchpad.helpers.undo.UndoManager;
import rus.sketchpad.helpers.visitors.CollectAllInSpotVisitor;
import rus.sketchpad.helpers.visitors.CollectTopInSpotVisitor;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.IViewCanvas;
import rus.sketchpad.view.ViewHelpers;
import rus.sketchpad.view.ViewUtils;

/**
 * Base class for object action controller. Keep track of objects user should select, high-light objects
 * to be selected and internal flags for cursor status.
 */
public abstract class BaseActionController extends AbstractUserActionController {
	private static final Log log = LogFactory.getLog(BaseActionController.class);

	/**
	 * Logical names of this action
	 */
	protected String toolName;
	/**
	 * Filters for objects
	 */
	protected IBooleanObjectFilter[] filters;
	/**
	 * Messages shown at each construction step.
	 */
	protected String[] messagesIds = null;
	/**
	 * List of cursors used in this controller.
	 */
	protected String[] cursors = null;
	/**
	 * Found objects. Some may be 'null'.
	 */
	protected ICanvasObject[] foundObjects = null;
	/**
	 * Points used in the construction.
	 */
	protected Vector2D[] points = null;
	/**
	 * Bits for types that were found.
	 */
	protected BitSet foundTypes = null;
	protected long time;
	/**
	 * Finish controller execution immediately for used selection mode.
	 */
	private boolean finishWhenDone;

	/**
	 * Initialize controlloer instance.
	 * @param name Unique action name. Used to identify action in {@link IActionDispatcher}.
	 * @param typeIds Set of object types to be detected.
	 * @param msgIds List of messages shown after each object selection.
	 * @param cursors List of cursors used in controller.
	 * @param toolType Logical name of the tool used for resource lookup.
	 */
	protected BaseActionController(String name, Class[] typeIds, String[] msgIds, String[] cursors, String toolType) {
		super(name);
        // Builds one TypeObjectFilter per class, so step i accepts only instances of typeIds[i].
        IBooleanObjectFilter[] tmp = new IBooleanObjectFilter[typeIds.length];
        for (int i = 0; i < typeIds.length; i++) {
            Class clazz = typeIds[i];
            tmp[i] = new TypeObjectFilter(clazz);

		}
		reinitialize(tmp, msgIds, cursors, toolType);
	}

	/**
	 * Initialize controlloer instance.
	 * @param name Unique action name. Used to identify action in {@link IActionDispatcher}.
	 * @param typeIds Set of object types to be detected.
	 * @param msgIds List of messages shown after each object selection.
	 * @param cursors List of cursors used in controller.
	 * @param toolType Logical name of the tool used for resource lookup.
	 */
    protected BaseActionController(String name, IBooleanObjectFilter[] typeIds, String[] msgIds, String[] cursors,
			String toolType) {
		super(name);
		reinitialize(typeIds, msgIds, cursors, toolType);
	}

    /**
	 * Initialize controlloer instance.
	 * @param typeIds Set of object types to be detected.
	 * @param msgIds List of messages shown after each object selection.
	 * @param cursors List of cursors used in controller.
	 * @param toolType Logical name of the tool used for resource lookup.
	 */
	protected void reinitialize(IBooleanObjectFilter[] typeIds, String[] msgIds, String[] cursors,
			String toolType) {
		// Runs before the arrays are replaced; on the first call from a constructor foundTypes is
		// still null, so clear() does nothing.
		clear();
		this.toolName = SketchpadResources.getString(toolType);
		this.cursors = cursors;
		this.filters = typeIds;

		// Each step needs exactly one status message, and the found-object and point arrays are
		// sized from the filter count.
		if (this.filters.length != msgIds.length) {
			throw new IllegalArgumentException(
					"Length of 'filters' and 'msgIds' arrays should be the same!");
		}
		this.messagesIds = msgIds;
		this.foundObjects = new ICanvasObject[this.filters.length];
		// Bit i is set once step i has an object; the lowest clear bit is always the step
		// currently being filled.
		foundTypes = new BitSet(this.filters.length);
		this.points = new Vector2D[this.filters.length];
	}

	/**
	 * Called when user select all required objects.
	 * @param foundObjects List (array) of objects that was selected. Objects length equals to {@code TYPES} length.
	 * @param points List (array) of found points.
	 */
	protected abstract void complete(ICanvasObject[] foundObjects, Vector2D[] points);

    /**
     * Called when first found object is not completes action. (For example, base for parallelograms)
     * @param objects Objects found.
     * @param points Points computed.
     */
    protected void onNextFound(ICanvasObject[] objects, Vector2D[] points, BitSet foundTypes, int index) {
    }

    /**
     * Called when user selected blank point.
     * @param objects Objects found.
     * @param points Points computed.
     */
    protected void onNextBlank(ICanvasObject[] objects, Vector2D[] points, Point selectedPoint) {
        // Resets to the first-step cursor, not the cursor of the current step.
        getViewCanvas().setCursor(SketchpadResources.getCursorByName(cursors[0]));
    }

    /**
     * Called when user roll over object. Does nothing.
     * @param object Object detected.
     * @param foundPoint Point rolled over.
     */
    protected void onRollOverObject(ICanvasObject object, Vector2D foundPoint) {

    }

    /**
     * Called when user roll over blank space. By default does nothing.
     * @param foundPoint Point rolled over, but in logical coordinates.
     */
    protected void onRollOverBlank(Vector2D foundPoint) {

    }

	/**
	 * {@inheritDoc}
	 */
	public void execute(ActionControllerEvent event) {
		super.execute(event);
		ISheet sheet = getActiveSheet();
		IViewCanvas canvas = getViewCanvas();
		ISelection selection = sheet.getSelection();
		UndoManager manager = sheet.getUndoManager();
		// Undo history size before the pre-selection is replayed, so any undo entries it creates
		// can be rolled back.
		int bw = manager.getUndoHistory().size();

		boolean isToolMatch = false;
		// Copied because the selection is cleared next and checkObject re-adds matching objects to
		// it.
		List list = new ArrayList(selection.list());
		// clear selection and highlits, since we may provide some selection to check
		selection.clear();
		canvas.clearHighlighted();

		finishWhenDone = false;
		try {
			for (Object aList : list) {
				ICanvasObject o = (ICanvasObject) aList;
				// The pre-selection is fed through the same step checks as clicks; one object that
				// fails marks it as not for this tool.
				if (!checkObject(o, null)) {
					isToolMatch = true;
					break;
				}
			}
		} catch (ClassCastException ignore) {
			// A selected item that is not an ICanvasObject also counts as a mismatch.
			isToolMatch = true;
		}

		// A complete match calls clear(), which empties foundTypes; bits left set mean the
		// pre-selection only partly filled the steps.
		if (foundTypes.cardinality() != 0) {
			// selection did not complete the construction
			isToolMatch = true;
		}

		if (isToolMatch) {
			int aw = manager.getUndoHistory().size();
			// Undoes whatever complete() recorded while the pre-selection was replayed, so the
			// retry starts from the earlier history.
			if (aw - bw > 0) {
				manager.undo(aw - bw);
			}
			// selection was for another controller, reset found objects and retry
			clear();
			execute(event);
		} else {
			if (!list.isEmpty()) {
				// selection was for us, nice!
				getActionDispatcher().constructionCompleted(null);
			} else {
				// nothing selected, wait for the user to pick objects and finish when done
				finishWhenDone = true;
				getViewCanvas().setCursor(cursors[0]);
				getApplication().getViewManager().showStatus(SketchpadResources.getString(messagesIds[0]));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void mousePressed(MouseEvent event) {
		super.mousePressed(event);
		if (MouseEventUtils.isLeftClick(event)) {
			foundPressedObject(event.getPoint());
		}
		// Recorded for every button, not only the left one.
		time = System.currentTimeMillis();
	}

	protected long whenLeftButtonPressed() {
		return time;
	}

	public void foundPressedObject(Point point) {
		// Only objects that pass the filter of the current step are collected.
		CollectAllInSpotVisitor visitor = createAllVisitor(foundTypes.nextClearBit(0), point);
		ModelHelpers.visit(getActiveSheet(), visitor);
		List selected = visitor.getResult();
		if (selected.size() == 0) {
			mousePressedNoneObjects(point);
		} else if (selected.size() == 1) {
			ICanvasObject selectedObject = (ICanvasObject) selected.get(0);
			if (selectedObject != null) {
				if (!checkObject(selectedObject, point)) {
					onNextBlank(foundObjects, points, point);

				}
			} else {
				onNextBlank(foundObjects, points, point);
			}
		} else if (selected.size() > 1) {
			// With more than one candidate the user chooses from a dialog, first entry
			// preselected.
			mousePressedMultiObjects(selected, point);
		}
	}

	protected void mousePressedNoneObjects(Point point) {
		onNextBlank(foundObjects, points, point);
	}

	/**
	 * Called when several objects are found under the cursor; lets the user pick one of them.
	 * @param selected Collection of items. Contract - all components are {@link ICanvasObject} only.
	 */
	protected void mousePressedMultiObjects(List selected, Point point) {
		// A null result, meaning nothing was picked, falls back to the blank-click path.
		Object object = ViewHelpers.showSelectionDialog(selected, selected.get(0));
		if (object != null) {
			if (!checkObject((ICanvasObject) object, point)) {
				onNextBlank(foundObjects, points, point);
			} else {
				// checkObject already ran checkComplete on success, so this second call mainly
				// refreshes the cursor, status and highlights.
				checkComplete();
			}
		} else {
			onNextBlank(foundObjects, points, point);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseMoved(MouseEvent event) {
		super.mouseMoved(event);
		Point point = event.getPoint();
		// Rollover only considers objects acceptable for the current step.
		int bit = foundTypes.nextClearBit(0);
		Vector2D foundPoint = getViewCanvas().getSpace(point).toLogical(point);
		ISheet sheet = getActiveSheet();
		CollectAllInSpotVisitor visitor = createAllVisitor(bit, event.getPoint());
		ModelHelpers.visit(sheet, visitor);
		List selected = visitor.getResult();
		if (selected.size() > 0) {
			ICanvasObject object = (ICanvasObject) selected.get(0);

			// Only the first hit gets the tooltip; subclasses can inspect the rest through
			// multiRollover.
			if (object != null
					&& (ModelHelpers.isSelectable(object, sheet) || ModelHelpers.isEditable(object,
							sheet))) {
				getViewCanvas().setRolloverObject(object);
				getViewCanvas().showToolTip(point, object.getController().getTooltip());
				onRollOverObject(object, foundPoint);
				multiRollover(selected, foundPoint);
			}
		} else {
			getViewCanvas().clearRollover();
			getViewCanvas().hideToolTip();
			onRollOverBlank(foundPoint);
		}
	}

	/**
	 * minimal action - do nothing.
	 */
	protected void multiRollover(List selected, Vector2D foundPoint) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseDragged(MouseEvent event) {
		super.mouseDragged(event);
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseWheelMoved(MouseWheelEvent event) {
		super.mouseWheelMoved(event);
	}

	/**
	 * Called when pending action is cancelled. By default clears all object found and resets cursor.
	 */
	public void operationCancelled() {
		super.operationCancelled();
		clear();
		getApplication().getViewManager().showStatus("");
	}

	private boolean wasPreviouslySelected(ICanvasObject object) {
		for (int i = 0; i < foundObjects.length; i++) {
			ICanvasObject foundObject = foundObjects[i];
			// Called with a non-null object, so the null slots of foundObjects match nothing.
			if (object.equals(foundObject)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Detect if provided object match requirements: has required type and (optionally) is selectable.
	 * A matching object is placed to current collection.
	 * @return 'true' if object type matches requirement and apply for selection. (Predicate)
	 */
	protected boolean checkObject(ICanvasObject object, Point point) {
		// nextClearBit never returns a negative value, so the bi >= 0 guards always pass.
		int bi = foundTypes.nextClearBit(0);
		ISpace space = getActiveSheet().getRootSpace();
		if (bi >= 0) {
			// An object already used in an earlier step cannot fill the current one.
			for (int i = 0; i < bi; i++) {
				if (foundObjects[i] == object) {
					return false;
				}
			}
		}

		ModeSettings ms = getApplication().getModeSettings();
		// The object must pass the current step's type filter and also be selectable under the
		// current mode settings.
		if (bi >= 0 && new SelectableObjectFilter(filters[bi], ms).evaluate(object)) {
			// can select, lets do it
			if (!wasPreviouslySelected(object)) {
				foundTypes.set(bi);
				foundObjects[bi] = object;
				// point is null when the pre-selection is replayed from execute; the stored point
				// then depends on how toLogical handles null.
				points[bi] = space.toLogical(point);
				getActiveSheet().getSelection().add(object);
				// onNextFound is skipped on the final step, because checkComplete has already
				// passed the arrays to complete() and cleared them.
				if (!checkComplete()) {
					onNextFound(foundObjects, points, foundTypes, bi);
				}
				return true;
			}
		}
		// Rejected objects are taken out of the selection so they do not stay highlighted as
		// chosen.
		getActiveSheet().getSelection().remove(object);
		return false;
	}

	/**
	 * Internal check if construction process is finished. if yes - then calls 'complete' and 'clear'
	 * methods. Also by default displays another cursor and message.
	 * Updates highlighed shapes.
	 */
	protected boolean checkComplete() {
		boolean allDone = false;
		// Done only when every step holds an object, for example 3 of 3 bits set with three
		// filters.
		if (foundTypes.cardinality() == foundObjects.length) {
			complete(foundObjects, points);
			clear();
			allDone = true;
		}
		// cwi is one past the highest filled slot: with slots 0 and 1 filled it is 2. It is 0
		// after clear(), so it indexes the next step's cursor and message.
		int cwi = 0;
		for (int i = foundObjects.length; i > 0; i--) {
			if (foundObjects[i - 1] != null) {
				cwi = i;
				break;
			}
		}
		IViewCanvas canvas = getViewCanvas();
		canvas.setCursor(cursors[cwi]);
		getApplication().getViewManager().showStatus(SketchpadResources.getString(messagesIds[cwi]));
		// highlight
		int bi = foundTypes.nextClearBit(0);
		// After completion this is 0 again, so the first step's candidates are highlighted for the
		// next round.
		List te = ModelHelpers.findObjects(getActiveSheet().getObjects(), createObjectFilter(bi));
		canvas.clearHighlighted();
		for (Object aTe : te) {
			ICanvasObject o = (ICanvasObject) aTe;
			// Objects already chosen are not highlighted as candidates.
			if (!getActiveSheet().getSelection().contains(o)) {
				canvas.addHighlightedObject(o);
			}
		}
		ViewUtils.flushHightlight(canvas);
		if (allDone) {
			if (finishWhenDone) {
				// selection was for us, nice!
				getActionDispatcher().constructionCompleted(null);
			}
		}
		return allDone;
	}

	/**
	 * {@inheritDoc}
	 */
	public void keyPressed(KeyEvent event) {
		super.keyPressed(event);
		char ch = event.getKeyChar();
		// While 'p' is held, the candidates for the current step are shown; releasing any key
		// hides them again.
		if (ch == 'p') {
			getViewCanvas().showHighlighted(true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void keyReleased(KeyEvent event) {
		super.keyReleased(event);
		getViewCanvas().showHighlighted(false);
	}

	/**
	 * Create object filter that fits current construction step.
	 * @param bi Bit index for step (used in method where all arrays has same length.
	 * @return Filter for selectable objects of the current step, hiding hidden ones when required.
	 */
	protected IBooleanObjectFilter createObjectFilter(int bi) {
		return new AndObjectFilter(
		// current construction object type
				new SelectableObjectFilter(filters[bi], getApplication().getModeSettings()),
				// non hidden object otherwise
				new OnlyVisibleObjectFilter(!getActiveSheet().getSettings().isShowHidden(), false));

	}

	/**
	 * Creates a visitor collecting all objects in the spot around the point. This use default spot
	 * from application global.
	 * @return Visitor collecting {@link ICanvasObject}s fitting the given step.
	 */
	protected CollectAllInSpotVisitor createAllVisitor(int bi, Point where) {
		return new CollectAllInSpotVisitor(getActiveSheet(), getViewCanvas(), getActiveSheet()
				.getRootSpace(), createObjectFilter(bi), where, getApplication()
				.getConstructionDefaults().getSelectionSpot());
	}

	/**
	 * Creates a visitor collecting the top object in the spot around the point. This use default spot
	 * from application global.
	 * @return Visitor collecting {@link ICanvasObject}s fitting the given step.
	 */
	protected CollectTopInSpotVisitor createTopVisitor(int bi, Point where) {
		return new CollectTopInSpotVisitor(getActiveSheet(), getViewCanvas(), getActiveSheet()
				.getRootSpace(), createObjectFilter(bi), where, getApplication()
				.getConstructionDefaults().getSelectionSpot());
	}

	/**
	 * Default one - clears highlighted objects.
	 */
	public void focusLost() {
		super.focusLost();
		getViewCanvas().clearHighlighted();
	}

	/**
	 * Clear selection, found objects and points.
	 * Also resets cursor to default one.
	 * If found list is 'null' - i.e. constructor didn't finished - nothing
	 * done.
	 */
	protected void clear() {
		// foundTypes is null only when clear() is called before reinitialize has set up the
		// arrays.
		if (foundTypes != null) {
			getActiveSheet().getSelection().clear();
			foundTypes.clear();
			Arrays.fill(foundObjects, null);
			Arrays.fill(points, null);
			getViewCanvas().setCursor(cursors[0]);
			// remove all temporary items
			getActiveSheet().rollbackTemporary();
		}
	}
}
