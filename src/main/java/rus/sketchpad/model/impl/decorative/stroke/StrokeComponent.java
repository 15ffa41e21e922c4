/*
 * Registers the stroke object kind: the factory claims four type ids, rebuilds strokes, stroke
 * glue and stroke templates from storage by their "type" attribute, and gives each stroke a
 * controller and the shared stroke template from the construction defaults. The nested template
 * holds step, stroke length, variant and count. It writes them into a DecorativeStroke in setup
 * and round-trips them through named storage children.
 */
package rus.sketchpad.model.impl.decorative.stroke;

import java.util.HashSet;
import java.util.Set;

import app.canvas.factory.AbstractCanvasObjectFactory;

import rus.sketchpad.control.impl.canvascontrollers.StrokeCanvasController;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.ConstructionDefaults.BaseTemplate;
import rus.sketchpad.storage.ConstructionDefaults.Template;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.renderers.StrokeRenderer;
import rus.sketchpad.view.styles.CurveStyle;

public class StrokeComponent extends AbstractCanvasObjectFactory {
	public static final String FACTORY_TYPE_ID = "component-stroke";
	public static final String STROKE_NAME = "Stroke";

	public static final String STROKE_TYPE_ID = "stroke";
	public static final String STROKE_GLUE_TYPE_ID = "stroke-glue:line-segment";

	/**
	 * Raw set filled once by the static block below and handed to the base factory as the ids this
	 * component answers for.
	 */
	@SuppressWarnings("unchecked")
	private static final Set TYPE_IDS = new HashSet(10);

	static {
		TYPE_IDS.add(STROKE_TYPE_ID);
		TYPE_IDS.add(STROKE_GLUE_TYPE_ID);
		TYPE_IDS.add(FACTORY_TYPE_ID);
		TYPE_IDS.add(StrokeTemplate.TYPE_ID);
	}

	public StrokeComponent() {
		super(TYPE_IDS, STROKE_NAME, FACTORY_TYPE_ID, new StrokeRenderer());
	}

	@Override
	public StrokeCanvasController createController(ICanvasObject object) {
		// The object must be a DecorativeStroke, or the cast throws ClassCastException.
		return new StrokeCanvasController(this, (DecorativeStroke) object);
	}

	@Override
	public Object load(StorageReadNode node) throws StorageException {
		String type = node.getAttribute("type");

		// Dispatch on the stored "type" attribute; constant.equals(type) is false for a missing
		// (null) attribute, so that case reaches the throw as well.
		if (STROKE_TYPE_ID.equals(type)) {
			return new DecorativeStroke(this, node);
		} else if (STROKE_GLUE_TYPE_ID.equals(type)) {
			return new StrokeGlue(node);
		} else if (StrokeTemplate.TYPE_ID.equals(type)) {
			return new StrokeTemplate(node);
		}

		// Any id not matched above, including this factory's own id, ends here with an unchecked
		// IllegalArgumentException rather than StorageException.
		throw new IllegalArgumentException("Unknown type '" + type + "'");
	}

	@Override
	public Template findTemplate(ConstructionDefaults defaults, ICanvasObject object) {
		// The object is ignored: every stroke shares the one template held by the defaults.
		return defaults.getStrokeTemplate();
	}

	@TypeDescription(description = "/rus/sketchpad/model/impl/decorative/stroke/stroke-template.xml")
	public static class StrokeTemplate extends BaseTemplate {
		public static final String TYPE_ID = "stroke-template";

		private int step;
		private int strokesCount;
		private int strokeLength;
		private StrokeVariant strokeVariant;

		/**
		 * One stroke, as a template read from storage without that child gets: with none the
		 * first click made an empty stroke.
		 */
		public StrokeTemplate(CurveStyle style, CanvasView view, int step, int strokeLength,
				StrokeVariant strokeVariant) {
			super(style, view);

			// The count is always 1 on this path, whatever the other arguments are.
			this.strokesCount = 1;
			this.step = step;
			this.strokeLength = strokeLength;
			this.strokeVariant = strokeVariant;
		}

		public StrokeTemplate(StorageReadNode node) throws StorageException {
			super(node);

			// The values passed here are the fallbacks used when the stored value is absent: step
			// 3, length 7, variant STRAIGHT, count 1. The child names must match those written in
			// save, including "strokes-length".
			this.step = node.getChild("step").getInt(3);
			this.strokeLength = node.getChild("strokes-length").getInt(7);
			this.strokeVariant = (StrokeVariant) node.getChild("stroke-variant").getObjectOrDefault(StrokeVariant.STRAIGHT);
			this.strokesCount = node.getChild("strokes-count").getInt(1);
		}

		public String getTypeID() {
			return TYPE_ID;
		}

		@Override
		public void setup(ICanvasObject object) {
			// The base template is applied first, then the stroke-specific fields; the object must
			// be a DecorativeStroke.
			super.setup(object);

			DecorativeStroke stroke = (DecorativeStroke) object;
			stroke.setStep(step);
			stroke.setStrokeLength(strokeLength);
			stroke.setStrokeVariant(strokeVariant);
			stroke.setStrokesCount(strokesCount);
		}

		public int getStrokesCount() {
			return strokesCount;
		}

		public void setStrokesCount(final int strokesCount) {
			this.strokesCount = strokesCount;
		}

		public int getStep() {
			return step;
		}

		public void setStep(int step) {
			this.step = step;
		}

		public int getStrokeLength() {
			return strokeLength;
		}

		public void setStrokeLength(int strokeLength) {
			this.strokeLength = strokeLength;
		}

		public StrokeVariant getStrokeVariant() {
			return strokeVariant;
		}

		public void setStrokeVariant(StrokeVariant strokeVariant) {
			this.strokeVariant = strokeVariant;
		}

		@Override
		public void save(StorageWriteNode node) throws StorageException {
			super.save(node);

			// Each child written here is read back under the same name by the storage constructor.
			node.createChild("step").setInt(step);
			node.createChild("strokes-length").setInt(strokeLength);
			node.createChild("stroke-variant").put(strokeVariant);
			node.createChild("strokes-count").setInt(strokesCount);
		}
	}
}
