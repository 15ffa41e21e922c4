/*
 * Builds, loads and copies circle and arc objects and the glue objects that position them. The
 * constructor hands the set of type ids, an arc renderer and the curve UID preset to the base
 * type. load picks a class from the stored "type" attribute, and the two copy methods build a new
 * object with a fresh UID from the source's center and radius. One static ArcTransformer is shared
 * by every object of this factory.
 */
package circle;

import java.util.HashSet;
import java.util.Set;

import app.transform.ArcTransformer;
import app.transform.ObjectTransformer;
import app.uid.UidPresets;
import app.types.AbstractObjectType;
import rus.sketchpad.control.SheetController;
import rus.sketchpad.control.impl.canvascontrollers.ArcCanvasController;
import rus.sketchpad.global.IUIDChecker;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.view.renderers.ArcRenderer;
import rus.sketchpad.view.styles.CurveStyle;

/**
 * CircleFactory is the object factory for the circle and the arc.
 * Circle and arc are actually two different types of objects.
 */
public class CircleFactory extends AbstractObjectType {
    public static final String FACTORY_TYPE_ID = "component-circle";
    public static final String CIRCLE_NAME = "Circle";
    public static final String ARC_NAME = "Arc";

    public static final String CIRCLE_TYPE_ID = "circle";
    public static final String ARC_TYPE_ID = "arc";
    public static final String EMPTY_GLUE_TYPE_ID = "circle-glue:empty";
    public static final String TWO_POINTS_GLUE_TYPE_ID = "circle-glue:two-points";
    public static final String THREE_POINTS_CIRCLE_GLUE_TYPE_ID = "circle-glue:three-points";
    public static final String CENTER_SEGMENT_RADIUS_GLUE_TYPE_ID = "circle-glue:point-radius";
    public static final String CENTER_RADIUS_GLUE_TYPE_ID = "circle-glue:center-two-points-radius";
    public static final String THREE_POINTS_ARC_GLUE_TYPE_ID = "arc-glue:three-points";
    public static final String CIRCLE_TWO_POINTS_ARC_GLUE_TYPE_ID = "arc-glue:circle-two-points";

    /**
     * Lists every type id this factory answers for, glue ids included; only the ids added to this
     * set reach the base constructor.
     */
    private static final Set TYPE_IDS = new HashSet(10);

    static {
        TYPE_IDS.add(CIRCLE_TYPE_ID);
        TYPE_IDS.add(ARC_TYPE_ID);
        TYPE_IDS.add(EMPTY_GLUE_TYPE_ID);
        TYPE_IDS.add(TWO_POINTS_GLUE_TYPE_ID);
        TYPE_IDS.add(THREE_POINTS_CIRCLE_GLUE_TYPE_ID);
        TYPE_IDS.add(CENTER_SEGMENT_RADIUS_GLUE_TYPE_ID);
        TYPE_IDS.add(CENTER_RADIUS_GLUE_TYPE_ID);
        TYPE_IDS.add(THREE_POINTS_ARC_GLUE_TYPE_ID);
        TYPE_IDS.add(CIRCLE_TWO_POINTS_ARC_GLUE_TYPE_ID);
    }

    /**
     * A single transformer instance, created once with the class and returned for every object.
     */
    private static final ObjectTransformer OBJECT_TRANSFORMER = new ArcTransformer();

    public CircleFactory() {
        super(TYPE_IDS, CIRCLE_NAME, FACTORY_TYPE_ID, new ArcRenderer(), UidPresets.curveUid);
    }

    public SheetController createController(ICanvasObject object) {
        return new ArcCanvasController(this, object);
    }

    /**
     * Dispatches on the "type" attribute of the storage node. The circle and arc ids give canvas
     * objects, and the glue ids give glue objects that read their own points from the node. The
     * arc-glue:circle-two-points id loads a ThreePointArcGlue, while arc-glue:three-points loads a
     * ThreePointArcGlue2. Any id not matched here raises a StorageException that names it.
     */
    public Object load(StorageReadNode child) throws StorageException {
        String typeId = child.getAttribute("type");
        if (CIRCLE_TYPE_ID.equals(typeId)) {
            return new CircleObject(this, child);
        }
        if (ARC_TYPE_ID.equals(typeId)) {
            return new ArcObject(this, child);
        }
        if (EMPTY_GLUE_TYPE_ID.equals(typeId)) {
            throw new UnsupportedOperationException("Not implemented yet");
        }
        if (TWO_POINTS_GLUE_TYPE_ID.equals(typeId)) {
            return new TwoPointCircleGlue(child);
        }
        if (THREE_POINTS_CIRCLE_GLUE_TYPE_ID.equals(typeId)) {
            return new ThreePointCircleGlue(child);
        }
        if (THREE_POINTS_ARC_GLUE_TYPE_ID.equals(typeId)) {
            return new ThreePointArcGlue2(child);
        }
        if (CENTER_SEGMENT_RADIUS_GLUE_TYPE_ID.equals(typeId)) {
            return new CircleGluePointRadius(child);
        }
        if (CENTER_RADIUS_GLUE_TYPE_ID.equals(typeId)) {
            return new CircleGlueCenterTwoPointsRadius(child);
        }
        if (CIRCLE_TWO_POINTS_ARC_GLUE_TYPE_ID.equals(typeId)) {
            return new ThreePointArcGlue(child);
        }
        throw new StorageException("Can't load object of type:" + typeId);
    }

    public ObjectTransformer getObjectTransformer() {
        return OBJECT_TRANSFORMER;
    }

    /**
     * Makes a copy under a new UID from createNextObjectUid and the checker. The style and model
     * restriction are cloned, while the center and radius are passed on as the getters return
     * them. Any IArcObject that is not a CircleObject is copied as an ArcObject.
     */
    public IGeomObject copy(IGeomObject original, IUIDChecker checker) {
        IArcObject arcObject = (IArcObject) original;
        String objectUid = createNextObjectUid(checker);
        if (arcObject instanceof CircleObject) {
            CircleObject res = new CircleObject(this, objectUid,
                    (CurveStyle) ((CurveStyle) arcObject.getStyle()).clone(),
                    arcObject.getModelRestriction().clone(), arcObject.getCenter(), arcObject.getRadius());
            // The smart flag and smart extent of the source circle are carried over to the copy.
            res.setSmart(((CircleObject) arcObject).isSmart());
            res.setSmartExtent(((CircleObject) arcObject).getSmartExtent());
            return res;
        } else {
            return new ArcObject(this, objectUid,
                    (CurveStyle) ((CurveStyle) arcObject.getStyle()).clone(),
                    arcObject.getModelRestriction().clone(), arcObject.getCenter(), arcObject.getRadius());
        }
    }

    /**
     * Copies the same geometry as the method above, but style and restriction start as null and
     * the circle template from the construction defaults sets them up. Arcs get the circle
     * template as well.
     */
    public IGeomObject copy(IGeomObject original, IUIDChecker checker, ConstructionDefaults defaults) {
        IArcObject arcObject = (IArcObject) original;
        String objectUid = createNextObjectUid(checker);
        if (arcObject instanceof CircleObject) {
            CircleObject res = new CircleObject(this, objectUid, null, null, arcObject.getCenter(), arcObject.getRadius());
            defaults.getCircleTemplate().setup(res);
            return res;
        } else {
            ArcObject res = new ArcObject(this, objectUid, null, null, arcObject.getCenter(), arcObject.getRadius());
            defaults.getCircleTemplate().setup(res);
            return res;
        }
    }

    /**
     * The circle template is returned whatever the object is, so circles and arcs share one
     * template.
     */
    public ConstructionDefaults.Template findTemplate(ConstructionDefaults defaults, ICanvasObject object) {
        return defaults.getCircleTemplate();
    }
}
