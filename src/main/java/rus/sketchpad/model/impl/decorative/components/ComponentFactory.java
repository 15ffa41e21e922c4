/*
 * Creates, loads and casts slider canvas objects and the objects stored alongside them. Loading
 * dispatches on the node's type attribute. Two slider ids produce a SliderObject, two glue ids
 * produce a SliderParameterGlue, and the template id produces a SliderTemplate. These five ids are
 * also the set registered with the superclass. The nested SliderTemplate holds default slider
 * settings, reads and writes them through storage nodes, and copies them onto each new
 * SliderObject in setup.
 */
package rus.sketchpad.model.impl.decorative.components;

import gnu.trove.THashSet;

import java.util.Set;

import app.canvas.factory.AbstractCanvasObjectFactory;

import rus.sketchpad.control.SheetController;
import rus.sketchpad.control.impl.canvascontrollers.SliderController;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IObjectMovementMetadata;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.renderers.SliderRenderer;
import rus.sketchpad.view.styles.ComponentStyle;

import sketchpad.elements.ComponentTemplate;

/**
 * Фабрика, создающая и загружающая слайдеры.
 *
 * @see SliderObject
 * @see SliderParameterGlue
 */
public class ComponentFactory extends AbstractCanvasObjectFactory {
	public static final String FACTORY_TYPE_ID = "component-slider";
	public static final String SLIDER_NAME = "Slider";

	public static final String SLIDER_TYPE_ID = "slider";
	public static final String SLIDER_TYPE_ID2 = "slider2";

	public static final String SLIDER_GLUE_TYPE_ID = "slider-parameter-glue";
	public static final String SLIDER_GLUE_TYPE_ID2 = "slider2-parameter-glue";


	/**
	 * Filled once in the static block below and passed to the superclass constructor; it holds the
	 * same five ids that load accepts.
	 */
	private static final Set TYPE_IDS = new THashSet(5);

	static {
		TYPE_IDS.add(SLIDER_TYPE_ID);
		TYPE_IDS.add(SLIDER_TYPE_ID2);
		TYPE_IDS.add(SLIDER_GLUE_TYPE_ID);
		TYPE_IDS.add(SLIDER_GLUE_TYPE_ID2);
		TYPE_IDS.add(SliderTemplate.TYPE_ID);
	}

	public ComponentFactory() {
		super(TYPE_IDS, SLIDER_NAME, FACTORY_TYPE_ID, new SliderRenderer());
	}

	public SheetController createController(ICanvasObject object) {
		// The cast expects a SliderObject, so passing a glue or template object here throws
		// ClassCastException.
		return new SliderController(this, (SliderObject) object);
	}

	public Object load(StorageReadNode nds) throws StorageException {
		String type = nds.getAttribute("type");
		if (SLIDER_TYPE_ID.equals(type) || SLIDER_TYPE_ID2.equals(type)) {
			return new SliderObject(this, nds);
		} else if (SLIDER_GLUE_TYPE_ID.equals(type) ||
		           SLIDER_GLUE_TYPE_ID2.equals(type)) {
			return new SliderParameterGlue(nds);
		} else if (SliderTemplate.TYPE_ID.equals(type)) {
			return new SliderTemplate(nds);
		} else {
			// Any other value, null included, fails here instead of returning null.
			throw new IllegalArgumentException("Unknown type '" + type + "'");
		}
	}

	public ConstructionDefaults.Template findTemplate(ConstructionDefaults defaults, ICanvasObject object) {
		// The object is ignored, and every slider gets the single slider template from the
		// defaults.
		return defaults.getSliderTemplate();
	}

	@Override
	public Object castAs(ICanvasObject sourceObject, Class destinationClass) {
		// Casting is delegated to the slider's parameter and that parameter's factory, which must
		// be a ButtonComponent.
		ParameterObject parameter = ((SliderObject) sourceObject).getParameter();
		return ((ButtonComponent) parameter.getFactory()).castAs(parameter, destinationClass);
	}

	@Override
	public IObjectMovementMetadata getMovementMetadata(ICanvasObject object) {
		return super.getMovementMetadata(object);
	}

	public static class SliderTemplate extends ComponentTemplate {
		public static final String TYPE_ID = "slider-template";

		/**
		 * These values serve two purposes: they are the settings of a newly built template, and
		 * they are the fallbacks when a stored node lacks a child. Horizontal, snapping and all
		 * tick painting are on, the major tick size is 10 and the minor tick size is 2.
		 */
		private boolean horizontal = true;
		private double majorTicksSize = 10d;
		private double minorTicksSize = 2d;
		private boolean snapToTicks = true;
		private boolean paintTicksLabels = true;
		private boolean paintMajorTicks = true;
		private boolean paintMinorTicks = true;

		public SliderTemplate(ComponentStyle templateStyle, CanvasView view) {
			super(templateStyle, view);
		}

		public SliderTemplate(StorageReadNode nds) throws StorageException {
			super(nds);
			// step-size is read into majorTicksSize first, and major-ticks-size then overrides it,
			// using the current value as its fallback. A node with only step-size 5 loads 5. One
			// with step-size 5 and major-ticks-size 20 loads 20. One with neither keeps 10.
			setMajorTicksSize(nds.getChild("step-size").getDoubleOrDefault(majorTicksSize));
			setHorizontal(nds.getChild("horizontal").getBooleanOrDefault(horizontal));
			setPaintMajorTicks(nds.getChild("paint-major-ticks").getBooleanOrDefault(paintMajorTicks));
			setPaintMinorTicks(nds.getChild("paint-minor-ticks").getBooleanOrDefault(paintMinorTicks));
			setSnapToTicks(nds.getChild("snap-to-ticks").getBooleanOrDefault(snapToTicks));
			setMajorTicksSize(nds.getChild("major-ticks-size").getDoubleOrDefault(majorTicksSize));
			setMinorTicksSize(nds.getChild("minor-ticks-size").getDoubleOrDefault(minorTicksSize));
			setPaintTicksLabels(nds.getChild("paint-ticks-labels").getBooleanOrDefault(paintTicksLabels));
		}

		@Override
		public void setup(ICanvasObject newObject) {
			// The superclass setup runs first. The cast then requires the new object to be a
			// SliderObject before the seven settings are copied onto it.
			super.setup(newObject);
			SliderObject sliderObject = (SliderObject) newObject;
			sliderObject.setHorizontal(horizontal);
			sliderObject.setMajorTicksSize(majorTicksSize);
			sliderObject.setMinorTicksSize(minorTicksSize);
			sliderObject.setSnapToTicks(snapToTicks);
			sliderObject.setPaintMinorTicks(paintMinorTicks);
			sliderObject.setPaintMajorTicks(paintMajorTicks);
			sliderObject.setPaintTicksLabels(paintTicksLabels);
		}

		public boolean isHorizontal() {
			return horizontal;
		}

		public void setHorizontal(boolean horizontal) {
			this.horizontal = horizontal;
		}

		public double getMajorTicksSize() {
			return majorTicksSize;
		}

		public void setMajorTicksSize(double majorTicksSize) {
			this.majorTicksSize = majorTicksSize;
		}

		public double getMinorTicksSize() {
			return minorTicksSize;
		}

		public void setMinorTicksSize(double minorTicksSize) {
			this.minorTicksSize = minorTicksSize;
		}

		public boolean isSnapToTicks() {
			return snapToTicks;
		}

		public void setSnapToTicks(boolean snapToTicks) {
			this.snapToTicks = snapToTicks;
		}

		public boolean isPaintTicksLabels() {
			return paintTicksLabels;
		}

		public void setPaintTicksLabels(boolean paintTicksLabels) {
			this.paintTicksLabels = paintTicksLabels;
		}

		public boolean isPaintMajorTicks() {
			return paintMajorTicks;
		}

		public void setPaintMajorTicks(boolean paintMajorTicks) {
			this.paintMajorTicks = paintMajorTicks;
		}

		public boolean isPaintMinorTicks() {
			return paintMinorTicks;
		}

		public void setPaintMinorTicks(boolean paintMinorTicks) {
			this.paintMinorTicks = paintMinorTicks;
		}

		@Override
		public String getTypeID() {
			return TYPE_ID;
		}

		@Override
		public void save(StorageWriteNode nds) throws StorageException {
			super.save(nds);
			nds.createChild("horizontal").setBoolean(horizontal);
			nds.createChild("paint-major-ticks").setBoolean(paintMajorTicks);
			nds.createChild("paint-minor-ticks").setBoolean(paintMinorTicks);
			nds.createChild("paint-ticks-labels").setBoolean(paintTicksLabels);
			nds.createChild("snap-to-ticks").setBoolean(snapToTicks);
			// Only major-ticks-size is written and step-size is not, so on reload the second
			// major-ticks read in the constructor supplies the value.
			nds.createChild("major-ticks-size").setDouble(majorTicksSize);
			nds.createChild("minor-ticks-size").setDouble(minorTicksSize);
		}
	}
}
