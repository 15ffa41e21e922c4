/*
 * Aligns canvas components in one undoable step, choosing one of two modes by whether the sheet
 * selection is empty. With nothing selected, the root frame's objects that pass the alignable
 * filter and a visibility filter built from the sheet's show-hidden setting are handed one by one
 * to the root frame's component positioner. With a selection, the selected simple components are
 * sorted by vertical center and stacked in one column, each placed right under the previous one's
 * full border. Both modes record into one transaction and commit it with an align message listing
 * the objects.
 */
package rus.sketchpad.control.impl.controllers;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.transform3.TransformationComponent;
import app.undo.PropertyChange;
import app.undo.Transaction2;
import controller.AbstractTool;
import filter.AndFilter;
import filter.AnyFilter;
import filter.ExactTypeFilter;
import filter.Filter;
import filter.ValueFilter;
import filter.VisibilityFilter;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.canvascontrollers.ResizableComponentController;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.ComponentPositioner;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.IComponentObject;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ISimpleComponentObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;
import rus.sketchpad.model.impl.decorative.components.TextComponent;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewCanvas;

public class AlignComponentsController extends AbstractTool {
	private static final Log log = LogFactory.getLog(AlignComponentsController.class);
	/**
	 * The filter that determines which component objects can be aligned
	 */
	public static final Filter alignableComponentFilter = new AndFilter(
			new ExactTypeFilter(TextComponent.class),
			new AnyFilter(
					new ExactTypeFilter(AbstractFunctionComponent.class),
					new ExactTypeFilter(TransformationComponent.class),
					ValueFilter.INSTANCE));

	/**
	 * The filter that accepts ISimpleComponentObject instances
	 */
	public static final Filter simpleComponentFilter = new ExactTypeFilter(ISimpleComponentObject.class);

	/**
	 * Orders simple components top to bottom by the vertical center of their inner border
	 * rectangle; both arguments are cast to ISimpleComponentObject without a check.
	 */
	private static final Comparator centerYComparator = new Comparator() {
		public int compare(Object obj1, Object obj2) {
			ISimpleComponentObject first = (ISimpleComponentObject) obj1;
			ISimpleComponentObject second = (ISimpleComponentObject) obj2;
			return Double.compare(getBorder(first).getInnerRectangle().getCenterY(), getBorder(second).getInnerRectangle().getCenterY());
		}
	};

	/**
	 * An IComponentObject carries its own border; for any other object the controller must be a
	 * ResizableComponentController, or the cast throws ClassCastException.
	 */
	private static ComponentBorder getBorder(ISimpleComponentObject object) {
		if (object instanceof IComponentObject)
			return ((IComponentObject) object).getComponentBorder();
		else
			return ((ResizableComponentController) object.getController()).getComponentBorder();
	}


	public AlignComponentsController() {
		super("align-components");
	}

	public void handleAction(ActionControllerEvent event) {
		ISheet sheet = getActiveSheet();
		ViewCanvas viewCanvas = getViewCanvas();
		ISelection selection = sheet.getSelection();
		List/*<ICanvasObject>*/ objectsToAlign = new ArrayList();
		IFrameObject rootFrame = sheet.getRootFrame();
		ComponentPositioner componentPositioner = rootFrame.getPositioner();
		if (selection.empty()) {
			// If nothing is selected, align all the components using component positioner
			objectsToAlign.addAll(rootFrame.getObjects());
			// Keeps only objects passing both the alignable filter and a visibility filter given
			// the inverse of the sheet's show-hidden setting.
			ModelHelpers.filter(objectsToAlign, new AndFilter(alignableComponentFilter, new VisibilityFilter(!sheet.getSettings().isShowHidden())));
			// The positioner is reset once, then receives each remaining component in turn,
			// recording its moves into the same transaction m.
			componentPositioner.reset();
			Transaction2 m = openSheetView(sheet);
			for (Object aObjectsToAlign : objectsToAlign) {
				// The cast holds because the alignable filter requires the exact TextComponent
				// type.
				TextComponent textComponent = (TextComponent) aObjectsToAlign;
				componentPositioner.positionWithRecorder(viewCanvas, textComponent, m);
			}
			m.commitWithDescription(ResourceHelper.formatCollectionMessage(
					"undo.align", objectsToAlign));
		} else {
			// If something is selected, stack the selected components vertically from the top-left of their bounds
			objectsToAlign.addAll(selection.list());
			// Only simple components take part; other selected objects are dropped before any
			// geometry is read.
			ModelHelpers.filter(objectsToAlign, simpleComponentFilter);

			// Returns before any transaction is opened, so a selection with no simple components
			// leaves no undo entry.
			if (objectsToAlign.isEmpty()) return;

			// The union starts from a zero-size rectangle at (0, 0) and grows in place with each
			// inner rectangle; its min X and min Y become the column's starting corner.
			Rectangle2D boundingRect = new Rectangle2D.Double(0, 0, 0, 0);
			double totalHeight = 0;

			for (Object aObjectsToAlign : objectsToAlign) {
				ISimpleComponentObject object = (ISimpleComponentObject) aObjectsToAlign;
				ComponentBorder border = getBorder(object);
				Rectangle2D rect = border.getInnerRectangle();
				GeometryHelper.union(boundingRect, rect, boundingRect);
				totalHeight += rect.getHeight();
			}

			// Sorting happens after the bounds pass, so the stack order follows the components'
			// current top-to-bottom order by center.
			Collections.sort(objectsToAlign, centerYComparator);

			ISpace space = rootFrame.getSpace();
			double y = boundingRect.getMinY();
			double x = boundingRect.getMinX();
			Transaction2 m = openSheetView(sheet);
			for (Object aObjectsToAlign : objectsToAlign) {
				ISimpleComponentObject object = (ISimpleComponentObject) aObjectsToAlign;
				ComponentBorder border = getBorder(object);
				double fullHeight = border.getFullBorder().getBounds2D().getHeight();
				double innerHeight = border.getInnerRectangle().getHeight();
				// The extra height of the border beyond the inner rectangle: for an inner height
				// of 20 and a full border height of 26, addBorder is 6.
				double addBorder = fullHeight - innerHeight;
				// x and y come from border rectangles in view coordinates, so they are converted
				// into the frame's logical space before becoming the new origin.
				Vector2D origin = space.toLogical(x, y);
				m.addChange(new PropertyChange(object,
						"origin",
						origin));
				// Advances by inner height plus extra border, which is the full border height:
				// with 20 and 6 the next component starts 26 units lower.
				y += border.getInnerRectangle().getHeight() + addBorder;
			}
			m.commitWithDescription(ResourceHelper.formatCollectionMessage(
					"undo.align", objectsToAlign));


		}

	}

}
