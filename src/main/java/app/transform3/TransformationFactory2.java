/*
 * Registers and restores the transformation object and each glue kind, keyed by the string type
 * ids declared here. The static block builds the id set that is handed to the superclass. load
 * reads a node's type attribute and maps the same ids back to constructors. Adding a glue
 * therefore means adding its id to the set and a branch to load. The factory also supplies the
 * controller, renderer, template, parent metadata and movement metadata for transformation
 * objects.
 */
package app.transform3;

import gnu.trove.THashSet;

import java.util.Set;

import app.canvas.factory.AbstractCanvasObjectFactory;
import app.canvas.factory.ParentMetadata;
import app.transform.CrossFrameGlue;
import app.transform.TransformedObjectGlue;
import rus.sketchpad.control.SheetController;
import rus.sketchpad.control.impl.canvascontrollers.RolloverCanvasController;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IObjectMovementMetadata;
import rus.sketchpad.model.IParentMetadata;
import rus.sketchpad.model.impl.decorative.components.ComponentKind;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.view.ObjectRenderer;

public class TransformationFactory2 extends AbstractCanvasObjectFactory {
	public static final String TRANSFORM_NAME = "Transformation" /*NOI18N*/;
	/**
	 * This is the factory's own id, separate from the type ids of the objects it builds.
	 */
	public static final String FACTORY_TYPE_ID = "component-transformation";
	public static final String TRANSFORM_TYPE_ID = "transformation";
	public static final String TRANSLATION_TWO_POINTS_GLUE_TYPE_ID =
			"transformation-glue:translation-two-points";
	public static final String TRANSLATION_VECTOR_GLUE_TYPE_ID =
			"transformation-glue:translation-vector";
	public static final String ROTATION_3_POINTS_GLUE_TYPE_ID =
			"transformation-glue:rotation-3-points";
	public static final String ROTATION_4_POINTS_GLUE_TYPE_ID =
			"transformation-glue:rotation-4-points";
	public static final String REFLECTION_LINE_GLUE_TYPE_ID = "transformation-glue:reflection-line";
	public static final String HOMOTHETY_5_POINTS_GLUE_TYPE_ID = "transformation-glue:homothety-5-points";
	public static final String HOMOTHETY_4_POINTS_GLUE_TYPE_ID = "transformation-glue:homothety-4-points";
	public static final String FIXED_TRANSLATION_GLUE_TYPE_ID = "transformation-glue:translation-fixed";
	public static final String FIXED_ROTATION_GLUE_TYPE_ID = "transformation-glue:rotation-fixed";
	public static final String FIXED_HOMOTHETY_GLUE_TYPE_ID = "transformation-glue:homothety-fixed";

	public static final String GENERIC_ROTATION_GLUE_TYPE_ID = "transformation-glue:generic-rotation";
	public static final String GENERIC_HOMOTHETY_GLUE_TYPE_ID = "transformation-glue:generic-homothety";
	public static final String EMPTY_GLUE_TYPE_ID = "transformation-glue:empty";
	/**
	 * The last two ids belong to glues from another package, which load also restores.
	 */
	public static final String TRANSFORMED_OBJECT_GLUE_TYPE_ID = "transformed-object-glue";
	public static final String CROSS_FRAME_GLUE_ID = "cross-frame-glue";


	/**
	 * 29 is only an initial capacity; the static block adds 17 ids, and load has a branch for each
	 * of them.
	 */
	private static final Set GLUE_TYPE_IDS = new THashSet(29);

	static {
		GLUE_TYPE_IDS.add(TRANSFORM_TYPE_ID);
		GLUE_TYPE_IDS.add(TRANSLATION_TWO_POINTS_GLUE_TYPE_ID);
		GLUE_TYPE_IDS.add(TRANSLATION_VECTOR_GLUE_TYPE_ID);
		GLUE_TYPE_IDS.add(ROTATION_4_POINTS_GLUE_TYPE_ID);
		GLUE_TYPE_IDS.add(ROTATION_3_POINTS_GLUE_TYPE_ID);
		GLUE_TYPE_IDS.add(REFLECTION_LINE_GLUE_TYPE_ID);
		GLUE_TYPE_IDS.add(HOMOTHETY_5_POINTS_GLUE_TYPE_ID);
		GLUE_TYPE_IDS.add(HOMOTHETY_4_POINTS_GLUE_TYPE_ID);

		GLUE_TYPE_IDS.add(FIXED_HOMOTHETY_GLUE_TYPE_ID);
		GLUE_TYPE_IDS.add(FIXED_ROTATION_GLUE_TYPE_ID);
		GLUE_TYPE_IDS.add(FIXED_TRANSLATION_GLUE_TYPE_ID);

		GLUE_TYPE_IDS.add(GENERIC_ROTATION_GLUE_TYPE_ID);
		GLUE_TYPE_IDS.add(GENERIC_HOMOTHETY_GLUE_TYPE_ID);
		GLUE_TYPE_IDS.add(EMPTY_GLUE_TYPE_ID);
		GLUE_TYPE_IDS.add(TRANSFORMED_OBJECT_GLUE_TYPE_ID);
		GLUE_TYPE_IDS.add(CROSS_FRAME_GLUE_ID);
		// The template id has no constant and is matched by this same literal in load.
		GLUE_TYPE_IDS.add("transformation-template");

	}

	public TransformationFactory2() {
		super(
				GLUE_TYPE_IDS,
				TRANSFORM_NAME,
				FACTORY_TYPE_ID,
				null);
	}

	public SheetController createController(ICanvasObject object) {
		// Any object other than a TransformationObject2 throws ClassCastException here.
		TransformationObject2 canvasObject = (TransformationObject2) object;
		return new RolloverCanvasController(this, canvasObject);
	}

	@Override
	public ObjectRenderer getRenderer(ICanvasObject object) {
		// This relies on the object's controller also being an ObjectRenderer; otherwise the cast
		// fails.
		return (ObjectRenderer) object.getController();
	}

	public Object load(StorageReadNode reader) throws StorageException {
		// Each comparison puts the constant on the left, so a null attribute falls through every
		// branch to the exception.
		String type = reader.getAttribute("type");

		if (TRANSFORM_TYPE_ID.equals(type)) {
			return new TransformationObject2(this, reader);
		}

		if (TRANSLATION_TWO_POINTS_GLUE_TYPE_ID.equals(type)) {
			return new TranslationTwoPointsGlue(reader);
		}

		if (TRANSLATION_VECTOR_GLUE_TYPE_ID.equals(type)) {
			return new TranslationVectorGlue(reader);
		}

		if (ROTATION_3_POINTS_GLUE_TYPE_ID.equals(type)) {
			// The three-point rotation id is restored by RotationFourPointsGlue2, and the
			// four-point id by RotationFourPointsGlue.
			return new RotationFourPointsGlue2(reader);
		}

		if (ROTATION_4_POINTS_GLUE_TYPE_ID.equals(type)) {
			return new RotationFourPointsGlue(reader);
		}

		if (REFLECTION_LINE_GLUE_TYPE_ID.equals(type)) {
			return new ReflectionLineGlue(reader);
		}

		if (HOMOTHETY_5_POINTS_GLUE_TYPE_ID.equals(type)) {
			return new Homothety5PointsGlue(reader);
		}

		if (HOMOTHETY_4_POINTS_GLUE_TYPE_ID.equals(type)) {
			return new HomothetyFourPointsGlue(reader);
		}

		if (TRANSFORMED_OBJECT_GLUE_TYPE_ID.equals(type)) {
			return new TransformedObjectGlue(reader);
		}

		if (FIXED_HOMOTHETY_GLUE_TYPE_ID.equals(type)) {
			return new HomothetyFixedGlue(reader);
		}

		if (FIXED_ROTATION_GLUE_TYPE_ID.equals(type)) {
			return new FixedRotationGlue(reader);
		}

		if (FIXED_TRANSLATION_GLUE_TYPE_ID.equals(type)) {
			return new TranslationFixedGlue(reader);
		}

		if (GENERIC_ROTATION_GLUE_TYPE_ID.equals(type)) {
			return new GenericRotationGlue(reader);
		}

		if (GENERIC_HOMOTHETY_GLUE_TYPE_ID.equals(type)) {
			return new GenericHomothetyGlue(reader);
		}

		if (CROSS_FRAME_GLUE_ID.equals(type)) {
			return new CrossFrameGlue(reader);
		}


		if (EMPTY_GLUE_TYPE_ID.equals(type)) {
			return new EmptyGlue(reader);
		}
		if ("transformation-template".equals(type)) {
			// The template type is a nested class of TransformationFactory.
			return new TransformationFactory.TransformationTemplate(reader);
		}
		// Any type not matched above, null included, is rejected.
		throw new IllegalArgumentException("Can\'t process type \'" + type + "\'");
	}


	public ConstructionDefaults.Template findTemplate(ConstructionDefaults cd,
													  ICanvasObject object) {
		// Every object gets the same transformation template, whatever the object is.
		return cd.getTransformationTemplate();
	}

	@Override
	protected IParentMetadata createParentMetadata(ICanvasObject rawParent,
												   int parentIndex) {
		// The allowed type comes from the object itself, so each glue's getParentType decides what
		// may sit at each index, and an out-of-range index throws there.
		return new ParentMetadata(
				rawParent.getParentType(parentIndex),
				false,
				true);
	}

	@Override
	public IObjectMovementMetadata getMovementMetadata(ICanvasObject object) {
		// Checks the object first, then its glue, and falls back to the undependent metadata when
		// neither provides movement metadata.
		if (object instanceof IObjectMovementMetadata) {
			return (IObjectMovementMetadata) object;
		}
		else {
			if (object.getGlue() instanceof IObjectMovementMetadata) {
				return (IObjectMovementMetadata) object.getGlue();
			}
			return ComponentKind.UNDEPENDENT_METADATA;
		}

	}

}
