/*
 * Line type that registers every type id it handles and rebuilds line objects, glues and curve
 * templates from storage by dispatching on the node's "type" attribute. It also copies line
 * objects, returns one transformer shared by all instances, and maps any object to the defaults'
 * line template. The nested CurveTemplate adds a smart flag and a smart extent to the base
 * template's style. It stores them under the children "smart" and "smart-extent" and pushes them
 * onto objects that implement ISmartable.
 */
package rus.sketchpad.model.impl.geom.lines;

import gnu.trove.THashSet;

import java.util.Set;

import app.transform.LineTransformer;
import app.transform.ObjectTransformer;
import app.uid.UidPresets;
import rus.sketchpad.control.impl.canvascontrollers.LineController;
import rus.sketchpad.global.IUIDChecker;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.model.ISmartable;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.CurveStyle;
import rus.sketchpad.view.renderers.LineRenderer;
import app.types.AbstractObjectType;

/**
 * Тип линии
 */
public class LineType2 extends AbstractObjectType {

    public static final String LINE_NAME = "Line";

    public static final String FACTORY_TYPE_ID = "component-line";
    public static final String FACTORY_PERPENDICULAR_TYPE_ID = "ortogonal-line";
    public static final String FACTORY_PARALLEL_TYPE_ID = "parallel-line";
    public static final String FACTORY_BISECTOR_TYPE_ID = "bisector";

    public static final String LINE_TYPE_ID = "line";
    public static final String EMPTY_GLUE_TYPE_ID = "line-glue:empty";
    public static final String TWO_POINTS_GLUE_TYPE_ID = "line-glue:two-points";
    public static final String THREE_POINTS_BISECTOR_GLUE_TYPE_ID = "line-glue:three-points-bisector";
    public static final String THREE_POINTS_N_BISECTOR_GLUE_TYPE_ID = "line-glue:three-points-n-bisector";
    public static final String TWO_POINTS_SEGMENT_GLUE_TYPE_ID = "segment-glue:two-points";
    public static final String PERPENDICULAR_GLUE_TYPE_ID = "line-glue:perpendicular";
    public static final String PARALLEL_GLUE_TYPE_ID = "line-glue:parallel";
    public static final String TANGENT_GLUE_TYPE_ID = "line-glue:tangent";
    public static final String MIDDLE_SEGMENT_PERPENDICULAR_GLUE_TYPE_ID = "line-glue:middle-segment-tangent";
    public static final String MIDDLE_TWO_POINTS_PERPENDICULAR_GLUE_TYPE_ID = "line-glue:middle-points-tangent";
    public static final String FIXED_TANGENT_GLUE_TYPE_ID = "line-glue:fixed-tangent";

    /**
     * Static, so every LineType2 instance hands the same id set to its superclass; each id added
     * here has a matching branch in load.
     */
    private final static Set typeIds;
    private final static ObjectTransformer objectTransformer;

    static {
        typeIds = new THashSet(10);
        typeIds.add(LINE_TYPE_ID);
        typeIds.add(EMPTY_GLUE_TYPE_ID);
        typeIds.add(TWO_POINTS_GLUE_TYPE_ID);
        typeIds.add(THREE_POINTS_BISECTOR_GLUE_TYPE_ID);
        typeIds.add(THREE_POINTS_N_BISECTOR_GLUE_TYPE_ID);
        typeIds.add(PERPENDICULAR_GLUE_TYPE_ID);
        typeIds.add(PARALLEL_GLUE_TYPE_ID);
        typeIds.add(TANGENT_GLUE_TYPE_ID);
        typeIds.add(MIDDLE_SEGMENT_PERPENDICULAR_GLUE_TYPE_ID);
        typeIds.add(MIDDLE_TWO_POINTS_PERPENDICULAR_GLUE_TYPE_ID);
        typeIds.add(TWO_POINTS_SEGMENT_GLUE_TYPE_ID);
        typeIds.add(FIXED_TANGENT_GLUE_TYPE_ID);
        typeIds.add(CurveTemplate.TYPE_ID);
        // One LineTransformer is built here and returned by getObjectTransformer for every
        // instance.
        objectTransformer = new LineTransformer();
    }

    public LineType2() {
        // The superclass gets the id set, the display name, the factory id, a fresh LineRenderer
        // and UidPresets.curveUid.
        super(typeIds, LINE_NAME, FACTORY_TYPE_ID, new LineRenderer(), UidPresets.curveUid);
    }

    public LineController createController(ICanvasObject object) {
        return new LineController(this, object);
    }

    /**
     * Dispatches on the "type" attribute, for example "line-glue:tangent" builds a TangentGlue
     * from the same node. The constant is the receiver of equals, so a missing (null) attribute
     * falls through every branch to the StorageException, as any unlisted id does.
     */
    public Object load(StorageReadNode node) throws StorageException {
        final String id = node.getAttribute("type");
        if (LINE_TYPE_ID.equals(id)) {
            // Only LineObject receives this type; the glue and template constructors take just the
            // node.
            return new LineObject(this, node);
        } else if (EMPTY_GLUE_TYPE_ID.equals(id)) {
            throw new UnsupportedOperationException("Not implemented yet");
        } else if (TWO_POINTS_GLUE_TYPE_ID.equals(id)) {
            return new TwoPointsLineGlue(node);
        } else if (THREE_POINTS_BISECTOR_GLUE_TYPE_ID.equals(id)) {
            return new ThreePointsBisectorLineGlue(node);
        } else if (THREE_POINTS_N_BISECTOR_GLUE_TYPE_ID.equals(id)) {
            return new ThreePointsNBisectorLineGlue(node);
        } else if (TWO_POINTS_SEGMENT_GLUE_TYPE_ID.equals(id)) {
            return new TwoPointsSegmentGlue(node);
        } else if (PERPENDICULAR_GLUE_TYPE_ID.equals(id)) {
            return new PerpendicularLineGlue(node);
        } else if (PARALLEL_GLUE_TYPE_ID.equals(id)) {
            return new ParallelLineGlue(node);
        } else if (TANGENT_GLUE_TYPE_ID.equals(id)) {
            return new TangentGlue(node);
        } else if (MIDDLE_SEGMENT_PERPENDICULAR_GLUE_TYPE_ID.equals(id)) {
            return new MiddleSegmentTangentGlue(node);
        } else if (MIDDLE_TWO_POINTS_PERPENDICULAR_GLUE_TYPE_ID.equals(id)) {
            return new MiddlePointsTangentGlue(node);
        } else if (FIXED_TANGENT_GLUE_TYPE_ID.equals(id)) {
            return new FixedTangentLineGlue(node);
        } else if (CurveTemplate.TYPE_ID.equals(id)) {
            return new CurveTemplate(node);
        }
        throw new StorageException("Can't load object of type:" + id);
    }

    public ObjectTransformer getObjectTransformer() {
        return objectTransformer;
    }

    /**
     * The argument must be a LineObject, or the cast throws. Only the line variant is carried
     * over, with a fresh uid from the checker; style and restriction start as null, smart as false
     * and extent as 0. The defaults' line template then sets the object up.
     */
    public IGeomObject copy(IGeomObject g, IUIDChecker checker, ConstructionDefaults template) {
        final LineObject o = (LineObject) g;
        final String uid = createNextObjectUid(checker);
        final LineObject res = new LineObject(this, uid, o.getLineVariant(), null, null, false, 0);
        template.getLineTemplate().setup(res);
        return res;
    }

    /**
     * Unlike the template copy, this keeps the source's appearance: style and model restriction
     * are cloned so the copy holds its own instances, and the smart flag and extent are copied.
     */
    public IGeomObject copy(IGeomObject g, IUIDChecker checker) {
        final LineObject o = (LineObject) g;
        final String uid = createNextObjectUid(checker);
        return new LineObject(this, uid, o.getLineVariant(),
                (CurveStyle) ((CurveStyle) o.getStyle()).clone(),
                o.getModelRestriction().clone(),
                o.isSmart(), o.getSmartExtent());
    }

    /**
     * The object argument is ignored; every object maps to the line template.
     */
    public ConstructionDefaults.Template findTemplate(ConstructionDefaults defaults, ICanvasObject o) {
        return defaults.getLineTemplate();
    }

    @TypeDescription(description = "/rus/sketchpad/model/impl/geom/lines/curve-template.xml")
    public static class CurveTemplate extends ConstructionDefaults.BaseTemplate {

        public static final String TYPE_ID = "curve-template";

        /**
         * Applied to ISmartable objects by setup and written out by save.
         */
        private boolean smart;
        private double smartExtent;

        public CurveTemplate(CurveStyle style, CanvasView view, boolean smart, double smartExtent) {
            super(style, view);
            this.smart = smart;
            this.smartExtent = smartExtent;
        }

        /**
         * The base node is read first. If a child's value is absent, false and 1.0 are the
         * defaults passed to the readers.
         */
        public CurveTemplate(StorageReadNode node) throws StorageException {
            super(node);
            smart = node.getChild("smart").getBoolean(false);
            smartExtent = node.getChild("smart-extent").getDouble(1.0);
        }

        public String getTypeID() {
            return TYPE_ID;
        }

        public boolean isSmart() {
            return smart;
        }

        public void setSmart(boolean smart) {
            this.smart = smart;
        }

        public double getSmartExtent() {
            return smartExtent;
        }

        public void setSmartExtent(double smartExtent) {
            this.smartExtent = smartExtent;
        }

        /**
         * The base setup runs before the smart values are applied. Objects that are not ISmartable
         * get only the base setup, and the extent is set before the smart flag.
         */
        public void setup(ICanvasObject o) {
            super.setup(o);
            if (o instanceof ISmartable) {
                ISmartable smartable = (ISmartable) o;
                smartable.setSmartExtent(smartExtent);
                smartable.setSmart(smart);
            }
        }

        /**
         * The child names must match those read by the storage constructor, or a saved template
         * loads with the defaults.
         */
        public void save(StorageWriteNode node) throws StorageException {
            super.save(node);
            node.createChild("smart").putBoolean(smart);
            node.createChild("smart-extent").putDouble(smartExtent);
        }
    }

}
