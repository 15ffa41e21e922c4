/*
 * Creates or picks a point from what lies under the cursor; its filter always includes the point,
 * parametric curve and vector types. A click on an existing point picks it. On empty space it
 * creates a labelled point at the snapped grid position; one curve gives a point on it, and two
 * curves in the same frame whose tangents are not parallel give their intersection. Other cases
 * open a menu; vectors give a point on the vector. Hover mirrors these rules by moving an optional
 * preview point, hiding its colours over existing points. The preview and objects depending on it
 * are never hit.
 */
package rus.sketchpad.control.impl.fsm.steps;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;

import filter.AndFilter;
import filter.ClassesFilter;
import filter.ExactTypeFilter;
import filter.Filter;
import frame.SketchFrameObject;
import app.uid.UidGenerator;
import app.uid.UidPresets;
import pick.HitCollector;
import rus.sketchpad.control.impl.canvascontrollers.VectorCanvasController;
import rus.sketchpad.control.impl.fsm.IPreviewProvider;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.IVectorObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.SnapType;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.styles.PointStyle;

/**
 * Умный инструмент создания точек - если указана точка, то в ней; если
 * указана кривая, то на ней; если 2 кривые, то в их пересечении...
 */
public class SmartPointTool extends FilteredTool {
	private final static Filter	POINT_FILTER		= new ExactTypeFilter(IPointObject.class);
	private final static Filter	CURVE_FILTER		= new ExactTypeFilter(IParametricCurveObject.class);
	private final static Filter	VECTOR_FILTER		= new ExactTypeFilter(IVectorObject.class);
	/**
	 * Every constructor puts this filter first, alone or ANDed with the caller's filter, so only
	 * these three kinds can be candidates.
	 */
	private final static ClassesFilter	DEFAULT_FILTER	=
																new ClassesFilter(IPointObject.class,
																		IParametricCurveObject.class,
																		IVectorObject.class);

	/**
	 * Colour used to make the preview invisible while it sits on an existing point.
	 */
	private final static Color	TRANSPARENT_COLOR	= new Color(0, 0, 0, 0);

	/**
	 * Optional; when set, start() takes the preview point from it and that point is moved around
	 * and reused for creation.
	 */
	private final IPreviewProvider	previewSource;

	private transient IPointObject	preview				= null;
	/**
	 * Original preview colours saved by hideStyle; restoreStyle does nothing until they are set.
	 */
	private transient Color			color;
	private transient Color			savedFillingColor;

	/**
	 * Labels points that are newly created on empty space.
	 */
	private UidGenerator			generator			= UidPresets.pointUid;

	/**
	 * When true, a created point is submitted only if it passes the tool's filter; otherwise
	 * nothing is submitted.
	 */
	private boolean applyFilterToCreated = false;

	public SmartPointTool(String name, String targetTypeName,
			String commandHint) {
		super(name, targetTypeName, commandHint, DEFAULT_FILTER);
		previewSource = null;
	}

	public SmartPointTool(String name, String targetTypeName,
			String commandHint, Filter filter) {
		super(name, targetTypeName, commandHint,
				new AndFilter(DEFAULT_FILTER, filter));
		previewSource = null;
	}

	public SmartPointTool(String name, String targetTypeName,
			String commandHint, IPreviewProvider previewSource) {
		super(name, targetTypeName, commandHint, DEFAULT_FILTER);
		this.previewSource = previewSource;
	}

	public SmartPointTool(String name, String targetTypeName,
			String commandHint, IPreviewProvider previewSource,
			Filter filter) {
		super(name, targetTypeName, commandHint,
				new AndFilter(DEFAULT_FILTER, filter));
		this.previewSource = previewSource;
	}

	public boolean isApplyFilterToCreated() {
		return applyFilterToCreated;
	}

	public void setApplyFilterToCreated(boolean applyFilterToCreated) {
		this.applyFilterToCreated = applyFilterToCreated;
	}

	public UidGenerator getGenerator() {
		return generator;
	}

	public void setGenerator(UidGenerator generator) {
		this.generator = generator;
	}

	@Override
	public void start() {
		super.start();
		if (previewSource != null)
			preview = (IPointObject) previewSource.getPreview();
	}

	@Override
	public void end() {
		super.end();
		// Gives the preview its saved colours back before the references are dropped.
		if (preview != null)
			restoreStyle(preview);
		preview = null;
		color = null;
		savedFillingColor = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void dispatchObjects(List objects, MouseEvent event, Point p) {
		ISheet sheet = getSheet();
		// Snap behaviour comes from the target frame's snap type, toggled while the modifier key
		// is down.
		SketchFrameObject frame = (SketchFrameObject)getController().getTargetFrame();
		SnapType snap =
				frame.getSnapType().toggle(MouseEventUtils.isModifierDown(event));
		// Не берем предпоказ
		if (preview != null)
			objects.remove(preview);

		// если опция "прилипание кривых" выключена, то точки в списке будут в
		// любом случае
		if (!snap.isSmartPointSnap())
			ModelHelpers.filter(objects, POINT_FILTER);

		// Empty space: the preview, if any, is made visible and reused. The click is converted to
		// frame space, snapped to the grid, and the point is fixed there.
		if (objects.isEmpty()) {
			IPointObject point;
			if (preview != null) { // изменить предпоказ и использовать
				restoreStyle(preview);
				point = preview;
			} else
				point = SheetObjects.createPointWithLabel(sheet,
						Collections.EMPTY_SET, generator);
			Vector2D logical = frame.getSpace().toLogical(p);
			logical = snap.snapToGrid(logical, frame);
			SheetObjects.glueToFreePosition(point, logical);
			if (!applyFilterToCreated || filter.evaluate(point)) {
				// Submitted with submitAt, which pushes the point and its position; it is not
				// added to a frame here.
				submitAt(point, logical);
			}
		} else {
			List<IPointObject> points =
					ModelHelpers.findObjects(objects, POINT_FILTER);
			// Points take priority: one is picked directly, and several open a menu of the
			// existing points.
			if (!points.isEmpty()) {
				if (points.size() == 1)
					submitAtPoint(points.get(0), p);
				else
					showObjectsPopup(points, p);
				return;
			}

			List<IParametricCurveObject> curves =
					ModelHelpers.findObjects(objects, CURVE_FILTER);
			if (!curves.isEmpty()) {
				// A single curve gets a new point placed at the clicked position on the curve.
				if (curves.size() == 1) {
					createPointOnCurveAt(curves.get(0), curves.get(0)
							.getOwner().getSpace().toLogical(p));
					return;
				}
				if (curves.size() == 2) {
					// проверяем пересечение (или точки в том числе?)
					IParametricCurveObject c0 = curves.get(0);
					IParametricCurveObject c1 = curves.get(1);
					Vector2D logical =
							c0.getOwner().getSpace().toLogical(p);
					// Intersection needs non-parallel tangents at the click and a shared frame;
					// parallel tangents, different frames or three or more curves lead to the
					// menu.
					if (!SheetObjects.tangentsParallel(c0, c1, logical)
							&& (c0.getOwner() == c1.getOwner())) {
						// в пересечении
						createPointAtIntersection(c0, c1, logical);
						return;
					}
				}
				// показать меню
				ViewCanvas canvas = getViewCanvas();
				List actions = new ArrayList(curves.size());
				List hightMl = new ArrayList(curves.size());
				for (IParametricCurveObject s : curves) {
					actions.add(new CurvePopupAction(s, p));
					hightMl.add(new HoverHighlightListener(canvas, s));
				}
				showPopupMenu(actions, hightMl, p);
			}

			List<IVectorObject> vectors =
					ModelHelpers.findObjects(objects, VECTOR_FILTER);
			if (!vectors.isEmpty()) {
				// One vector gets a point placed on it directly, several a menu.
				if (vectors.size() == 1) {// на объекте
					createPointOnVector(vectors.get(0));
				} else { // показать меню
					ViewCanvas canvas = getViewCanvas();
					List actions = new ArrayList(vectors.size());
					List hightMl = new ArrayList(vectors.size());
					for (IVectorObject vo : vectors) {
						actions.add(new VectorPopupAction(vo, p));
						hightMl.add(new HoverHighlightListener(canvas, vo));
					}
					showPopupMenu(actions, hightMl, p);
				}
			}

		}

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void dispatchHover(List objects, MouseEvent event, Point point) {
		getViewCanvas().clearHighlight();
		SketchFrameObject frame = (SketchFrameObject)getController().getTargetFrame();
		SnapType snap =
				frame.getSnapType().toggle(MouseEventUtils.isModifierDown(event));
		if (!snap.isSmartPointSnap())
			ModelHelpers.filter(objects, POINT_FILTER);

		List<IPointObject> points =
				ModelHelpers.findObjects(objects, POINT_FILTER);
		if (!points.isEmpty()) { // с приоритетом
			highlightObjects(points);
			// Over existing points the preview is made transparent, and it follows the single
			// point or the snapped cursor position.
			if (preview != null) {
				hideStyle(preview);
				if (points.size() == 1) {
					IPointObject chosen = points.get(0);
					SheetObjects.glueToFreePosition(preview, chosen
							.getVector());
				} else {
					Vector2D logical =
							frame.getSpace().toLogical(point);
					SheetObjects.glueToFreePosition(preview, snap
							.snapToGrid(logical, frame));
				}
			}
			return;
		}

		List<IParametricCurveObject> curves =
				ModelHelpers.findObjects(objects, CURVE_FILTER);
		if (!curves.isEmpty()) {
			highlightObjects(curves);
			if (preview != null) {
				restoreStyle(preview);
				if (curves.size() == 1) {
					IParametricCurveObject chosen = curves.get(0);
					// The cursor is projected onto the curve: toParametric gives parameter u, and
					// toCoordinate(u) the point on the curve.
					double u =
							chosen.toParametric(chosen.getOwner().getSpace().toLogical(point));
					Vector2D position =
							chosen.toCoordinate(u);
					SheetObjects.glueToFreePosition(preview, position);
				} else if (curves.size() == 2) {
					IParametricCurveObject c0 = curves.get(0);
					IParametricCurveObject c1 = curves.get(1);
					Vector2D logical =
							c0.getOwner().getSpace().toLogical(point);
					// Parallel tangents in a shared frame fall back to the snapped cursor
					// position; otherwise the preview is placed at an intersection of the two
					// curves.
					if ((SheetObjects.tangentsParallel(c0, c1,
							logical) && c0.getOwner() == c1.getOwner())) {
						logical =
								snap.snapToGrid(logical,
										frame);
						SheetObjects.glueToFreePosition(preview, logical);
					} else {
						SheetObjects.glueToOtherIntersection(preview,
								c0, c1, logical);
					}
				}
			}
			return;
		}

		List<IVectorObject> vectors =
				ModelHelpers.findObjects(objects, VECTOR_FILTER);
		if (!vectors.isEmpty()) {
			highlightObjects(vectors);
			if (preview != null) {
				restoreStyle(preview);
				if (vectors.size() == 1) {
					IVectorObject vo = vectors.get(0);
					// The preview shows at the vector's origin translated by the vector, i.e. its
					// tip.
					Vector2D position =(vo.getOrigin().translate(vo.getVector()));
					SheetObjects.glueToFreePosition(preview, position);
				} else {
					Vector2D logical =
							frame.getSpace().toLogical(point);
					logical = snap.snapToGrid(logical, frame);
					SheetObjects.glueToFreePosition(preview, logical);
				}
			}
		}

		// Reached when neither points nor curves were found, including after the vector branch;
		// the preview is made visible and moved to the snapped cursor position.
		if (preview != null) {
			// возвращаем обычный вид
			restoreStyle(preview);
			// обычное выделение точки в точке уже приемлемо, получаем
			// логическую точку и привязываем предпоказ
			Vector2D logical =
					frame.getSpace().toLogical(point);
			logical = snap.snapToGrid(logical, frame);
			SheetObjects.glueToFreePosition(preview, logical);
		}
	}

	/**
	 * Expects the point's style to be a PointStyle.
	 */
	private void restoreStyle(IPointObject chosen) {
		if (color != null) {
			PointStyle st = (PointStyle)chosen.getStyle();
			st.setColor(color);
			st.setFillingColor(savedFillingColor);
		}
	}

	private void hideStyle(IPointObject chosen) {
		PointStyle st = (PointStyle)chosen.getStyle();
		// Colours are saved only while the style is not the transparent instance, so repeated
		// hovers keep the first saved colours.
		if (st.getColor() != TRANSPARENT_COLOR) {
			color = st.getColor();
			savedFillingColor = st.getFillingColor();
			st.setColor(TRANSPARENT_COLOR);
			st.setFillingColor(TRANSPARENT_COLOR);
		}
	}

	/**
	 * Accepts any point object, ignoring the tool's own filter.
	 */
	@Override
	public void acceptPoint(ICanvasObject obj) {
		if (POINT_FILTER.evaluate(obj))
			submitObject(obj);
	}

	protected void createPointOnCurve(IParametricCurveObject obj) {
		ISheet sheet = getSheet();
		IPointObject point;
		if (preview != null)
			// изменить предпоказ и использовать
			point = preview;
		else
			// создаем пустую точку
			point = SheetObjects.createEmptyPoint(sheet);
		// The point is placed on the curve at the coordinate for parameter 0.5.
		SheetObjects.glueToCurve(point, obj, obj.toCoordinate(0.5));
		if (!applyFilterToCreated || filter.evaluate(point)) {
			// submitInFrame adds an unowned new point to the curve's frame before submitting it.
			submitInFrame(point, obj.getOwner());
		}
	}

	protected void createPointOnCurveAt(IParametricCurveObject obj,
			Vector2D logical) {
		ISheet sheet = getSheet();
		IPointObject point;
		if (preview != null)
			// изменить предпоказ и использовать
			point = preview;
		else
			// создаем пустую точку
			point = SheetObjects.createEmptyPoint(sheet);

		// The point is placed on the curve using the given logical position.
		SheetObjects.glueToCurve(point, obj, logical);
		if (!applyFilterToCreated || filter.evaluate(point)) {
			submitInFrame(point, obj.getOwner());
		}
	}

	protected void createPointOnVector(IVectorObject obj) {
		ISheet sheet = getSheet();
		IPointObject point;
		if (preview != null)
			// изменить предпоказ и использовать
			point = preview;
		else
			// создаем пустую точку
			point = SheetObjects.createEmptyPoint(sheet);

		SheetObjects.glueToVectorObject(point, obj);
		if (!applyFilterToCreated || filter.evaluate(point)) {
			submitInFrame(point, obj.getOwner());
		}
	}

	/**
	 * The caller must pass curves owned by the same frame; logical selects which intersection is
	 * used.
	 */
	protected void createPointAtIntersection(IParametricCurveObject obj1,
			IParametricCurveObject obj2, Vector2D logical) {
		assert (obj1.getOwner() == obj2.getOwner()) : "Owners should be the same";
		ISheet sheet = getSheet();
		IPointObject point;
		if (preview != null)
			// изменить предпоказ и использовать
			point = preview;
		else
			// создаем пустую точку
			point = SheetObjects.createEmptyPoint(sheet);

		SheetObjects.glueToIntersection(point, obj1, obj2, logical);
		if (!applyFilterToCreated || filter.evaluate(point)) {
			submitInFrame(point, obj1.getOwner());
		}
	}

	@Override
	protected Filter getActualFilter() {
		final Filter initial = super.getActualFilter();
		// Besides the inherited checks, the preview and anything strictly depending on it are
		// rejected; preview is read at each evaluation, so the filter follows the current preview.
		if (previewSource != null)
			return new Filter() {
				@Override
				public boolean evaluate(ICanvasObject object) {
					// Nor what is built on the preview (the construction preview that follows it).
					return object != preview && (preview == null || !object.doesStrictlyDependOn(preview))
							&& initial.evaluate(object);
				}
			};
		else
			return initial;
	}

	@Override
	protected HitCollector createSelector(Point p) {
		return new HitCollector(getSheet(), getViewCanvas(), getActualFilter(),
				p, getApplication().getConstructionDefaults().getSelectionSpot()) {
			@Override
			protected ProximityDistance computeKey(
					ICanvasObject object) {
				// Vectors are ranked by their VectorCanvasController's proximity to p, other
				// objects by the default key; a vector's controller must be that type.
				if (object instanceof IVectorObject)
					return ((VectorCanvasController) ((IVectorObject) object)
							.getController()).proximityAtPoint(p);
				else
					return super.computeKey(object);
			}
		};
	}

	@Override
	public String toString() {
		return getName() + " [smart-point]";
	}

	private class VectorPopupAction extends AbstractAction {
		private final IVectorObject	vector;
		private final Point				location;

		public VectorPopupAction(IVectorObject vector, Point location) {
			// The stored location is not used; choosing this item calls createPointOnVector.
			super(vector.toString(FormatType.RICH_TEXT).getText());
			this.vector = vector;
			this.location = location;
		}

		public void actionPerformed(ActionEvent e) {
			createPointOnVector(vector);
		}

	}
	
	private class CurvePopupAction extends AbstractAction {
		private final IParametricCurveObject	curve;
		private final Point				location;

		/**
		 * The click location is converted into the curve frame's logical space only when the item
		 * is chosen.
		 */
		public CurvePopupAction(IParametricCurveObject curve, Point location) {
			super(curve.toString(FormatType.RICH_TEXT).getText());
			this.curve = curve;
			this.location = location;
		}

		public void actionPerformed(ActionEvent e) {
			Vector2D logicalPos =
					curve.getOwner().getSpace().toLogical(location);
			createPointOnCurveAt(curve, logicalPos);
		}

	}
}
