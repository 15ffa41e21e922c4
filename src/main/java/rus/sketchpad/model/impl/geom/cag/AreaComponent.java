/*
 * Registers the area kind with its type ids, renderer, uid preset and one shared transformer. load
 * turns a stored node into an area, one of its glue variants or a filled template, based on the
 * "type" attribute. Older records are converted on load: the three operation-named ids become
 * CagOperationGlue, and "filled-locus-area" becomes an AreaGlue whose locus parameters and
 * expressions are moved under its glue. The two copy methods build a fresh area either from the
 * filled template defaults or from another area's label, style and restriction.
 */
package rus.sketchpad.model.impl.geom.cag;

import app.transform.AreaTransformer;
import app.transform.ObjectTransformer;
import app.uid.UidPresets;

import gnu.trove.THashSet;

import java.util.List;
import java.util.Set;

import richtext.RichText;

import rus.sketchpad.control.SheetController;
import rus.sketchpad.control.impl.canvascontrollers.AreaObjectController;
import rus.sketchpad.global.IUIDChecker;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.ColorSource;
import rus.sketchpad.helpers.StaticColorSource;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ExpressionProperty;
import rus.sketchpad.model.IAreaObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IExpressions;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.ConstructionDefaults.BaseTemplate;
import rus.sketchpad.storage.ConstructionDefaults.Template;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.Versions;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.renderers.AreaObjectRenderer;
import rus.sketchpad.view.styles.FilledStyle;

public class AreaComponent extends app.types.AbstractObjectType {
	public static final String NAME = "Area";
	public static final String FACTORY_TYPE_ID = "component-area";

	public static final String AREA_TYPE_ID = "area";
	public static final String EMPTY_GLUE_TYPE_ID = "area-glue:empty";
	public static final String CAG_GLUE_TYPE_ID = "area-glue:cag-operation";

	public static final String CIRCLE_GLUE_TYPE_ID = "area-glue:circle";
	public static final String ARC_GLUE_TYPE_ID = "area-glue:arc";

	public static final String AREA_LABEL_GLUE_TYPE_ID = "area-label-glue";
	public static final String FLA_GLUE_TYPE_ID = "area-glue:filled-locus";

	/**
	 * THashSet drops duplicates, so repeated adds below leave a single entry.
	 */
	@SuppressWarnings("unchecked")
	private static final Set TYPE_IDS = new THashSet(10);

	static {
		TYPE_IDS.add(FACTORY_TYPE_ID);
		TYPE_IDS.add(AREA_TYPE_ID);
		TYPE_IDS.add(EMPTY_GLUE_TYPE_ID);
		TYPE_IDS.add("area-glue:intersection");
		TYPE_IDS.add("area-glue:union");
		TYPE_IDS.add("area-glue:exclusive-or");
		TYPE_IDS.add(CIRCLE_GLUE_TYPE_ID);
		TYPE_IDS.add(ARC_GLUE_TYPE_ID);
		TYPE_IDS.add(CAG_GLUE_TYPE_ID);
		TYPE_IDS.add("filled-locus-area");
		TYPE_IDS.add("filled-locus-area:locus-glue");
		TYPE_IDS.add("area-glue:filled-locus");
		// Same string as CAG_GLUE_TYPE_ID added above; the set keeps one entry, giving 14 distinct
		// ids from 15 adds.
		TYPE_IDS.add("area-glue:cag-operation");
		TYPE_IDS.add(AREA_LABEL_GLUE_TYPE_ID);
		TYPE_IDS.add(FilledTemplate.TYPE_ID);
	}

	/**
	 * One stateless-looking transformer instance is returned for every area.
	 */
	private static final ObjectTransformer OBJECT_TRANSFORMER = new AreaTransformer();

	public AreaComponent() {
		super(TYPE_IDS, NAME, FACTORY_TYPE_ID, new AreaObjectRenderer(), UidPresets.upperTexUid);
	}

	@Override
	public SheetController createController(final ICanvasObject object) {
		return new AreaObjectController(this, (IAreaObject) object);
	}

	@Override
	public Object load(StorageReadNode node) throws StorageException {
		String type = node.getAttribute("type");
		if (AREA_TYPE_ID.equals(type)) {
			return new AreaGlue(this, node);
		} else if (EMPTY_GLUE_TYPE_ID.equals(type)) {
			throw new UnsupportedOperationException("Not implemented yet");
		} else if ("area-glue:intersection".equals(type)) {
			@SuppressWarnings("unchecked")
			List objects = (List) node.getChild("objects").getObject();
			return new CagOperationGlue(objects, CAGOperation.INTERSECT);
		} else if ("area-glue:union".equals(type)) {
			@SuppressWarnings("unchecked")
			List objects = (List) node.getChild("objects").getObject();
			return new CagOperationGlue(objects, CAGOperation.UNION);
		} else if ("area-glue:exclusive-or".equals(type)) {
			@SuppressWarnings("unchecked")
			List objects = (List) node.getChild("objects").getObject();
			return new CagOperationGlue(objects, CAGOperation.EXCLUSIVE_OR);
		} else if (CAG_GLUE_TYPE_ID.equals(type)) {
			return new CagOperationGlue(node);
		} else if (CIRCLE_GLUE_TYPE_ID.equals(type)) {
			return new CircleInteriorGlue(node);
		} else if (ARC_GLUE_TYPE_ID.equals(type)) {
			return new ArcGlue(node);
		} else if (FLA_GLUE_TYPE_ID.equals(type)) {
			return new FilledLocusGlue(node);
		} else if (AREA_LABEL_GLUE_TYPE_ID.equals(type)) {
			return new AreaLabelGlue(node);
		} else if ("filled-locus-area".equals(type)) {
			// AreaGlue reads its own data from the node; its glue must be a FilledLocusGlue, or
			// the cast throws. The locus fields stored on the same node are then copied into that
			// glue.
			final AreaGlue area = new AreaGlue(this, node);
			loadLocusParams(node, (FilledLocusGlue) area.getGlue());
			// Expressions saved under these bare names are renamed so they address the glue's
			// properties.
			prefixGlueExpressions(area.getExpressions(),
					"endParam",
					"startParam",
					"fillDown",
					"baseLine",
					"useFrameBaseline");

			return area;
		} else if ("filled-locus-area:locus-glue".equals(type)) {
			return new FilledLocusGlue(node);
		} else if (FilledTemplate.TYPE_ID.equals(type)) {
			return new FilledTemplate(node);
		}

		// Unlike the stroke component, an unknown type here raises StorageException.
		throw new StorageException("Can't load object of type:" + type);
	}

	/**
	 * For each name that has an expression, the expression is removed and re-added under "glue."
	 * plus the name; for example "fillDown" becomes "glue.fillDown". Names with no expression are
	 * left as they are.
	 */
	private static void prefixGlueExpressions(IExpressions expressions, String... params) {
		for (String param : params) {
			ScriptSource source = expressions.getExpression(param, false);
			if (source != null) {
				expressions.clear(param);
				expressions.add(new ExpressionProperty("glue." + param, source));
			}
		}
	}

	private static void loadLocusParams(final StorageReadNode node, final FilledLocusGlue locus) throws StorageException {
		// Loading filled-locus parameters
		final double startParam = node.getChild("start-param").getDoubleOrDefault(-1000.0);
		final double endParam = node.getChild("end-param").getDoubleOrDefault(1000.0);
		final double baseline = node.getChild("baseline").getDoubleOrDefault(0.0);
		final boolean useFrameBaseline = node.getChild("use-frame-baseline").getBooleanOrDefault(true);

		boolean fillDown = node.getChild("side").getBooleanOrDefault(false);
		// The version is read from the same node; when it compares below the threshold, a stored
		// side of true ends as fillDown false and the reverse.
		String version = Versions.readVersion(node);
		// documents older than 2.0.0.5 store the opposite side
		if (Versions.compare(version, "2.0.0.5") < 0) {
			fillDown = !fillDown;
		}

		// All five values are applied only after they are read and adjusted, so the glue is never
		// left half set by a failed read.
		locus.setBaseLine(baseline);
		locus.setStartParam(startParam);
		locus.setEndParam(endParam);
		locus.setFillDown(fillDown);
		locus.setUseFrameBaseline(useFrameBaseline);
	}

	@Override
	public ObjectTransformer getObjectTransformer() {
		return OBJECT_TRANSFORMER;
	}

	@Override
	public IGeomObject copy(final IGeomObject object, final IUIDChecker checker, final ConstructionDefaults defaults) {
		// The source object is ignored: the new area has an empty label and null style and
		// restriction, and the filled template from the defaults then sets it up.
		final String uid = createNextObjectUid(checker);
		final AreaGlue area = new AreaGlue(this, uid, RichText.EMPTY, null, null);
		defaults.getFilledTemplate().setup(area);
		return area;
	}

	@Override
	public IGeomObject copy(final IGeomObject object, final IUIDChecker checker) {
		// The source must be an AreaGlue. Its style and model restriction are cloned for the copy,
		// and its label is passed as is.
		final String uid = createNextObjectUid(checker);
		final AreaGlue area = (AreaGlue) object;
		return new AreaGlue(this, uid, area.getLabel(), (FilledStyle) area.getStyle().clone(),
				area.getModelRestriction().clone());
	}

	@Override
	public Template findTemplate(ConstructionDefaults defaults, ICanvasObject object) {
		// Every area uses the one filled template held by the defaults, whatever the object.
		return defaults.getFilledTemplate();
	}

	@TypeDescription(description = "/rus/sketchpad/model/impl/geom/cag/filled-template.xml")
	public static class FilledTemplate extends BaseTemplate {
		public static final String TYPE_ID = "filled-template";

		private ColorSource colorSource;

		public FilledTemplate(final FilledStyle style, final CanvasView view) {
			super(style, view);

			// Starts with a fixed color equal to the style's own color.
			this.colorSource = new StaticColorSource(style.getColor());
		}

		public FilledTemplate(final StorageReadNode node) throws StorageException {
			super(node);

			// super(node) has already loaded the style, so the fallback color source can read its
			// color.
			this.colorSource = (ColorSource) node.getChild("color-source").getObjectOrDefault(new StaticColorSource(((FilledStyle) getStyle()).getColor()));
		}

		@Override
		public void setup(final ICanvasObject object) {
			super.setup(object);
			// A null color source, which setColorSource allows, leaves the color set by the base
			// setup.
			if (colorSource != null) {
				// The source is queried on every setup, after the base setup, so its color
				// overrides the style's.
				object.getStyle().setColor(colorSource.get());
			}
		}

		public String getTypeID() {
			return TYPE_ID;
		}

		public ColorSource getColorSource() {
			return colorSource;
		}

		public void setColorSource(ColorSource colorSource) {
			this.colorSource = colorSource;
		}

		@Override
		public void save(StorageWriteNode node) throws StorageException {
			super.save(node);

			// Written under the same child name the storage constructor reads.
			node.createChild("color-source").put(colorSource);
		}
	}
}
