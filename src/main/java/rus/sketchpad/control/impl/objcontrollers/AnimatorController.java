/*
 * Builds an animation button for a picked glued point, parameter or slider in two steps: first the
 * object is picked, then a rectangle for the button is dragged. When the machine finishes,
 * enterState derives the animated value range from the picked object and sizes and places the
 * button from the rectangle or the construction defaults. It then pushes the button as an
 * argument, and getTransactionName reads it back from that slot. afterTuple can supply a null
 * rectangle, which enterState treats as a request to place the button automatically.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import filter.AnyFilter;
import filter.ExactTypeFilter;
import richtext.RichText;
import glue.CurveGlue;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.control.impl.fsm.steps.RectangleSelectStep;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.AnimateButtonObject;
import rus.sketchpad.model.impl.decorative.components.ButtonComponent;
import rus.sketchpad.model.impl.decorative.components.EmptyComponentGlue;
import rus.sketchpad.model.impl.decorative.components.ParameterObject;
import rus.sketchpad.model.impl.decorative.components.RepeatingType;
import rus.sketchpad.model.impl.decorative.components.SliderObject;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.view.styles.ComponentStyle;

/**
 * Создает кнопку-аниматор для заданной точки или ползунка
 */
public class AnimatorController extends AbstractFsmController {

	/**
	 * Shared by all instances; it is one of the three alternatives in the pick filter, beside the
	 * exact parameter and slider types.
	 */
	private static final GluedPointPredicate animatorKey = new GluedPointPredicate();
	
	private final FilteredTool animableStep = new FilteredTool("animable", "controllers.animator.point-on-curve", "cursors.animator.point", 
			new AnyFilter(animatorKey,
					new ExactTypeFilter(ParameterObject.class),
					new ExactTypeFilter(SliderObject.class)));
	
	private final RectangleSelectStep selectRectStep = new RectangleSelectStep("select-rect", "controllers.animator.button-borders", "cursors.animator.button");

	public AnimatorController() {
		super("component-animator", "undo.add.description", true);
		setSteps(animableStep, selectRectStep);
		
		// Picking the object leads to the rectangle step, and completing that step ends the
		// construction.
		addTransition(animableStep, AbstractStep.COMPLETED_EVENT, selectRectStep);
		addFinalTransition(selectRectStep, AbstractStep.COMPLETED_EVENT);
		
		setArity(1);
	}

	@Override
	protected void enterState(Object state) {		
		if (isFinished()) {
			ISheet sheet = getActiveSheet();
			ConstructionDefaults defaults = getApplication().getConstructionDefaults();
			
			ICanvasObject obj = (ICanvasObject)getArgument(0, 0);
			Rectangle rect = (Rectangle)getArgument(1, 0);
			
			ButtonComponent factory = (ButtonComponent)getFactory("component-button");
			String uid = factory.createNextObjectUid(sheet);
			
			double min;
			double max;
			ICanvasObject valueObject;
			// For a point, the range is the curve's parameter range, and an unbounded end is
			// replaced by the current parameter ±1; e.g. parameter 2.5 on a curve unbounded below
			// gives a lower bound of 1.5. The cast assumes the picked point is glued to a curve.
			if (obj instanceof IPointObject) {
				CurveGlue glue = (CurveGlue)((IPointObject)obj).getGlue();
				
				min = glue.getCurve().getRangeLower();
				if (Double.isInfinite(min))
					min = glue.getParameter() - 1;
				max = glue.getCurve().getRangeUpper();
				if (Double.isInfinite(max))
					max = glue.getParameter() + 1;
				valueObject = obj;
			}
			else if (obj instanceof ParameterObject) {
				// A parameter has no bounds of its own, so it animates within one unit of its
				// current value; e.g. a value of 4 gives the range 3 to 5.
				ParameterObject param = (ParameterObject)obj;
				min = param.getValue() - 1;
				max = param.getValue() + 1;
				valueObject = param;
			}
			else if (obj instanceof SliderObject) {
				SliderObject slider = (SliderObject)obj;
				// A slider animates its underlying parameter within the slider's own limits.
				valueObject = slider.getParameter();
				min = slider.getMinValue();
				max = slider.getMaxValue();
			}
			else
				throw new IllegalStateException("Unknown type:" + obj);

			Vector2D initial;			
			boolean resize = false;
			if (rect != null) {
				ComponentStyle tmplate = (ComponentStyle)defaults.getButtonTemplate().getStyle();
				// A side under 20 pixels takes the template's size and marks the button for
				// resizing by content; e.g. a 5×40 rectangle becomes template width × 40.
				if (rect.getWidth() < 20) {
					rect.setSize(tmplate.getWidth(), (int)rect.getHeight());
					resize = true;
				}
				if (rect.getHeight() < 20) {
					rect.setSize((int)rect.getWidth(), tmplate.getHeight());
					resize = true;
				}
				// The anchor is the x and the maximum y of the rectangle after it is converted to
				// logical coordinates.
				Rectangle2D rect2 = getTargetFrame().getSpace().toLogical(rect);
				initial = new Vector2D(rect2.getX(), rect2.getMaxY());
			}
			else {
				// Without a rectangle, the button starts at the origin and is moved by the frame's
				// positioner below.
				initial = Vector2D.ZERO;
				resize = true;
			}
			
			// The button steps the value by 0.1 between min and max and repeats cyclically.
			AnimateButtonObject button = new AnimateButtonObject(factory, valueObject, 0.1, min, max, RepeatingType.CYCLIC, sheet.getScriptingContext(), uid, initial, null, null);
			defaults.getButtonTemplate().setup(button);
			button.setActionName(RichText.fromTex(ResourceHelper.getString("controllers.animator.button-title")));
			button.setGlue(new EmptyComponentGlue());
			// Pushed after the rectangle, so it is the argument that getTransactionName reads at
			// (1, 1).
			pushArgument(button);

			ComponentStyle tmplate = (ComponentStyle) button.getStyle();
			// Only a rectangle kept at its drawn size fixes the bounds; a widened rectangle keeps
			// its logical anchor but lets the content set the size.
			if (!resize)
				tmplate.setBounds((int)rect.getWidth(), (int)rect.getHeight());
			else if (rect == null) 
				getTargetFrame().getPositioner().position(getViewCanvas(), button);
			tmplate.setResizeByContent(resize);
		}
	}

	@Override
	protected String getTransactionName() {
		return ResourceHelper.formatVarargMessage(undoDescription, getArgument(1, 1));
	}

	@Override
	protected void afterTuple(Object[] args) {
		// Supplies the null rectangle that enterState handles and completes the current step, so
		// the button can be built without dragging a rectangle.
		pushArgument(null);
		postEvent(AbstractStep.COMPLETED_EVENT);
	}
	
	

	

}
