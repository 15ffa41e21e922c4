/*
 * Component kind for transformation objects. It lists the storage type ids it handles and rebuilds
 * the transformation object, each glue type and the template from storage by the node's "type"
 * attribute. It also supplies the controller and parent metadata. The nested
 * TransformationTemplate holds the default rotation, dilation and translation parameters that new
 * glues start from, and its update copies parameters back from an edited glue. load matches stored
 * type attributes against the ids here, so renaming one stops saved data that uses the old id from
 * loading.
 */
package app.transform3;

import gnu.trove.THashSet;

import java.util.Set;

import app.canvas.factory.ParentMetadata;
import app.transform.CrossFrameGlue;
import app.transform.TransformedObjectGlue;
import rus.sketchpad.control.impl.canvascontrollers.ComponentResizeController;
import rus.sketchpad.control.impl.canvascontrollers.RolloverController;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.IParentMetadata;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.ComponentKind;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.ComponentStyle;
import sketchpad.elements.ComponentTemplate;

public class TransformationFactory extends ComponentKind {
    public static final String TRANSFORM_NAME = "Transformation";
    public static final String FACTORY_TYPE_ID = "component-transformation";
    public static final String TRANSFORM_TYPE_ID = "transformation";
    public static final String TRANSLATION_TWO_POINTS_GLUE_TYPE_ID = "transformation-glue:translation-two-points";
    public static final String TRANSLATION_VECTOR_GLUE_TYPE_ID = "transformation-glue:translation-vector";
    public static final String ROTATION_3_POINTS_GLUE_TYPE_ID = "transformation-glue:rotation-3-points";
    public static final String ROTATION_4_POINTS_GLUE_TYPE_ID = "transformation-glue:rotation-4-points";
    public static final String REFLECTION_LINE_GLUE_TYPE_ID = "transformation-glue:reflection-line";
    public static final String HOMOTHETY_5_POINTS_GLUE_TYPE_ID = "transformation-glue:homothety-5-points";
    public static final String HOMOTHETY_4_POINTS_GLUE_TYPE_ID = "transformation-glue:homothety-4-points";
    public static final String FIXED_TRANSLATION_GLUE_TYPE_ID = "transformation-glue:translation-fixed";
    public static final String FIXED_ROTATION_GLUE_TYPE_ID = "transformation-glue:rotation-fixed";
    public static final String FIXED_HOMOTHETY_GLUE_TYPE_ID = "transformation-glue:homothety-fixed";
    public static final String GENERIC_ROTATION_GLUE_TYPE_ID = "transformation-glue:generic-rotation";
    public static final String GENERIC_HOMOTHETY_GLUE_TYPE_ID = "transformation-glue:generic-homothety";
    public static final String EMPTY_GLUE_TYPE_ID = "transformation-glue:empty";
    public static final String TRANSFORMED_OBJECT_GLUE_TYPE_ID = "transformed-object-glue";
    public static final String CROSS_FRAME_GLUE_ID = "cross-frame-glue";

    /**
     * Holds the same 17 ids that load dispatches on, so a new type has to be added both here and
     * in load; 29 is only the initial capacity.
     */
    private final static Set SUPPORTED_TYPE_IDS = new THashSet(29);

    static {
        SUPPORTED_TYPE_IDS.add(TRANSFORM_TYPE_ID);
        SUPPORTED_TYPE_IDS.add(TRANSLATION_TWO_POINTS_GLUE_TYPE_ID);
        SUPPORTED_TYPE_IDS.add(TRANSLATION_VECTOR_GLUE_TYPE_ID);
        SUPPORTED_TYPE_IDS.add(ROTATION_4_POINTS_GLUE_TYPE_ID);
        SUPPORTED_TYPE_IDS.add(ROTATION_3_POINTS_GLUE_TYPE_ID);
        SUPPORTED_TYPE_IDS.add(REFLECTION_LINE_GLUE_TYPE_ID);
        SUPPORTED_TYPE_IDS.add(HOMOTHETY_5_POINTS_GLUE_TYPE_ID);
        SUPPORTED_TYPE_IDS.add(HOMOTHETY_4_POINTS_GLUE_TYPE_ID);
        SUPPORTED_TYPE_IDS.add(FIXED_HOMOTHETY_GLUE_TYPE_ID);
        SUPPORTED_TYPE_IDS.add(FIXED_ROTATION_GLUE_TYPE_ID);
        SUPPORTED_TYPE_IDS.add(FIXED_TRANSLATION_GLUE_TYPE_ID);
        SUPPORTED_TYPE_IDS.add(GENERIC_ROTATION_GLUE_TYPE_ID);
        SUPPORTED_TYPE_IDS.add(GENERIC_HOMOTHETY_GLUE_TYPE_ID);
        SUPPORTED_TYPE_IDS.add(EMPTY_GLUE_TYPE_ID);
        SUPPORTED_TYPE_IDS.add(TRANSFORMED_OBJECT_GLUE_TYPE_ID);
        SUPPORTED_TYPE_IDS.add(CROSS_FRAME_GLUE_ID);
        SUPPORTED_TYPE_IDS.add(TransformationTemplate.TYPE_ID);
    }

    public TransformationFactory() {
        super(TRANSFORM_NAME, FACTORY_TYPE_ID, SUPPORTED_TYPE_IDS);
    }

    @Override
    public ComponentResizeController createController(ICanvasObject source) {
        TransformationObject object = (TransformationObject)source;
        return new RolloverController(this, object);
    }

    /**
     * Picks the class from the node's "type" attribute. Every branch returns, so the order of the
     * checks does not change the result. A missing or unknown type throws IllegalArgumentException
     * naming it; the rotation-3-points id loads RotationFourPointsGlue2.
     */
    public Object load(StorageReadNode node) throws StorageException {
        String type = node.getAttribute("type");
        if (TRANSFORM_TYPE_ID.equals(type)) {
            return new TransformationObject(this, node);
        } else if (TRANSLATION_TWO_POINTS_GLUE_TYPE_ID.equals(type)) {
            return new TranslationTwoPointsGlue(node);
        } else if (TRANSLATION_VECTOR_GLUE_TYPE_ID.equals(type)) {
            return new TranslationVectorGlue(node);
        } else if (ROTATION_3_POINTS_GLUE_TYPE_ID.equals(type)) {
            return new RotationFourPointsGlue2(node);
        } else if (ROTATION_4_POINTS_GLUE_TYPE_ID.equals(type)) {
            return new RotationFourPointsGlue(node);
        } if (REFLECTION_LINE_GLUE_TYPE_ID.equals(type)) {
            return new ReflectionLineGlue(node);
        } if (HOMOTHETY_5_POINTS_GLUE_TYPE_ID.equals(type)) {
            return new Homothety5PointsGlue(node);
        } else if (HOMOTHETY_4_POINTS_GLUE_TYPE_ID.equals(type)) {
            return new HomothetyFourPointsGlue(node);
        } else if (TRANSFORMED_OBJECT_GLUE_TYPE_ID.equals(type)) {
            return new TransformedObjectGlue(node);
        } else if (FIXED_HOMOTHETY_GLUE_TYPE_ID.equals(type)) {
            return new HomothetyFixedGlue(node);
        } else if (FIXED_ROTATION_GLUE_TYPE_ID.equals(type)) {
            return new FixedRotationGlue(node);
        } else if (FIXED_TRANSLATION_GLUE_TYPE_ID.equals(type)) {
            return new TranslationFixedGlue(node);
        } else if (GENERIC_ROTATION_GLUE_TYPE_ID.equals(type)) {
            return new GenericRotationGlue(node);
        } else if (GENERIC_HOMOTHETY_GLUE_TYPE_ID.equals(type)) {
            return new GenericHomothetyGlue(node);
        } else if (CROSS_FRAME_GLUE_ID.equals(type)) {
            return new CrossFrameGlue(node);
        } else if (EMPTY_GLUE_TYPE_ID.equals(type)) {
            return new EmptyGlue(node);
        } else if (TransformationTemplate.TYPE_ID.equals(type)) {
            return new TransformationTemplate(node);
        }

        throw new IllegalArgumentException("Can't process type '" + type + "'");
    }

    /**
     * The component type is ignored, so all transformations share the defaults' transformation
     * template.
     */
    public ConstructionDefaults.Template findTemplate(ConstructionDefaults defaults, ICanvasObject componentType) {
        return defaults.getTransformationTemplate();
    }

    @Override
    protected IParentMetadata createParentMetadata(ICanvasObject object, int index) {
        return new ParentMetadata(object.getParentType(index), false, true);
    }

    /**
     * Holds the defaults from which new glues are built; TranslationMode, for example, takes its
     * fallback glue from defaultTranslateGlue.
     */
    public static class TransformationTemplate extends ComponentTemplate {
        public static final String TYPE_ID = "transformation-template";
        /**
         * Initial defaults: rotation by π/2 about the origin, translation by (5, 5), dilation by
         * 0.5 about the origin.
         */
        private Vector2D rotationCenter = Vector2D.ZERO;
        private double rotationAngle = Math.PI / 2;

        private Vector2D translation = new Vector2D(5.0, 5.0);
        private Vector2D dilationCenter = Vector2D.ZERO;
        private double dilationScale = 0.5;

        public TransformationTemplate(ComponentStyle style, CanvasView canvasView) {
            super(style, canvasView);
        }

        /**
         * Each key falls back to the field's initializer when absent, so a template saved without
         * a key keeps that default.
         */
        public TransformationTemplate(StorageReadNode node) throws StorageException {
            super(node);
            rotationCenter = (Vector2D)node.getChild("default-rotation-center").getObjectOrDefault(rotationCenter);
            rotationAngle = node.getChild("default-rotation-angle").getDoubleOrDefault(rotationAngle);
            dilationCenter = (Vector2D)node.getChild("default-dilation-center").getObjectOrDefault(dilationCenter);
            dilationScale = node.getChild("default-dilation-scale").getDoubleOrDefault(dilationScale);
            translation = (Vector2D)node.getChild("default-translation").getObjectOrDefault(translation);
        }

        public Vector2D getRotationCenter() {
            return rotationCenter;
        }

        public void setRotationCenter(Vector2D rotationCenter) {
            this.rotationCenter = rotationCenter;
        }

        public double getRotationAngle() {
            return rotationAngle;
        }

        public void setRotationAngle(double rotationAngle) {
            this.rotationAngle = rotationAngle;
        }

        public Vector2D getTranslation() {
            return translation;
        }

        public void setTranslation(Vector2D translation) {
            this.translation = translation;
        }

        public Vector2D getDilationCenter() {
            return dilationCenter;
        }

        public void setDilationCenter(Vector2D dilationCenter) {
            this.dilationCenter = dilationCenter;
        }

        public double getDilationScale() {
            return dilationScale;
        }

        public void setDilationScale(double dilationScale) {
            this.dilationScale = dilationScale;
        }

        @Override
        public String getTypeID() {
            return TYPE_ID;
        }

        /**
         * With a center point the result is a FixedRotationGlue at the default angle about that
         * point. Without one, it is a GenericRotationGlue at the stored center coordinates.
         */
        public RotateGlue defaultRotateGlue(IPointObject center) {
            return new FixedRotationGlue(rotationAngle, center);
        }

        public RotateGlue defaultRotateGlue() {
            return new GenericRotationGlue(rotationCenter.x, rotationCenter.y, rotationAngle);
        }

        /**
         * Same split for dilation: HomothetyFixedGlue with the default scale about the point, or
         * GenericHomothetyGlue about the stored center.
         */
        public HomothetyGlue defaultDilateGlue(IPointObject center) {
            return new HomothetyFixedGlue(dilationScale, center);
        }

        public HomothetyGlue defaultDilateGlue() {
            return new GenericHomothetyGlue(dilationCenter.x, dilationCenter.y, dilationScale);
        }

        /**
         * Translation has one default form, a fixed translation by the stored vector.
         */
        public TranslateGlue defaultTranslateGlue() {
            return new TranslationFixedGlue(translation);
        }

        /**
         * Copies parameters back from an edited glue so the next default matches it. Fixed glues
         * update only the angle or scale, since their center is a point, while generic glues also
         * update the center. Any other glue type leaves the template unchanged. Example: after a
         * GenericRotationGlue is edited to π/4 about (2, 3), defaultRotateGlue() gives π/4 about
         * (2, 3).
         */
        public void update(IGlue glue) {
            if (glue instanceof FixedRotationGlue) {
                rotationAngle = ((FixedRotationGlue)glue).getAngle();
            } else if (glue instanceof GenericRotationGlue) {
                GenericRotationGlue g = (GenericRotationGlue)glue;
                rotationAngle = g.getAngle();
                rotationCenter = g.getRotationCenter();
            } else if (glue instanceof HomothetyFixedGlue) {
                dilationScale = ((HomothetyFixedGlue)glue).getFactor();
            } else if (glue instanceof GenericHomothetyGlue) {
                GenericHomothetyGlue g = (GenericHomothetyGlue)glue;
                dilationScale = g.getFactor();
                dilationCenter = g.getCenter();
            } else if (glue instanceof TranslationFixedGlue) {
                translation = ((TranslationFixedGlue)glue).getVector();
            }
        }

        @Override
        public void save(StorageWriteNode node) throws StorageException {
            super.save(node);
            node.createChild("default-rotation-center").put(rotationCenter);
            node.createChild("default-rotation-angle").setDouble(rotationAngle);
            node.createChild("default-dilation-center").put(dilationCenter);
            node.createChild("default-dilation-scale").setDouble(dilationScale);
            node.createChild("default-translation").put(translation);
        }
    }
}
