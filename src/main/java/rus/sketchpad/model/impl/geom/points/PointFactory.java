/*
 * Builds and restores point objects and the glues that tie a point to other geometry. The
 * constructor hands the base factory the set of type ids it accepts, its display name, its own id
 * and a point renderer. load reads a stored node's "type" attribute and picks the matching class,
 * passing any unmatched type up to the base factory. Controllers, uid generation and
 * transformation go to point-specific helpers. copy makes a new point with a fresh uid at another
 * point's location.
 */
package rus.sketchpad.model.impl.geom.points;

import java.util.HashSet;
import java.util.Set;

import rus.sketchpad.control.impl.canvascontrollers.PointObjectController;
import rus.sketchpad.global.IUIDChecker;
import rus.sketchpad.helpers.idgen.Factory;
import rus.sketchpad.helpers.idgen.ILabelGenerator;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.impl.geom.lines.AbstractGeomObjectFactory;
import rus.sketchpad.model.impl.geom.pileOfTools.ParallelogramVerticesGlue;
import rus.sketchpad.model.impl.geom.pileOfTools.Rectangle2VerticesGlue;
import rus.sketchpad.model.impl.geom.pileOfTools.RegularPolygonVerticesGlue;
import rus.sketchpad.model.impl.geom.pileOfTools.SquareVerticesGlue;
import rus.sketchpad.model.impl.geom.transformed.IObjectTransformer;
import rus.sketchpad.model.impl.geom.transformed.PointTransformer;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.ConstructionDefaults.ModelRestrictionFor;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.renderers.PointRenderer;
import rus.sketchpad.view.styles.PointStyle;

public final class PointFactory extends AbstractGeomObjectFactory {

    /**
     * Id of this factory itself, passed to the base constructor; the other strings below identify
     * the kinds of stored objects it produces.
     */
    public static final String FACTORY_TYPE_ID = "component-point";

    public static final String FACTORY_INTERSECTION_TYPE_ID = "intersection-point";
    public static final String FACTORY_MIDDLE_POINT = "middle-point";
    public static final String FACTORY_CENTER_OF_INERTIA_POINT = "center-of-inertia-point";

    public static final String POINT_TYPE_ID = "point";
    public static final String POINT_STYLE_TYPE_ID = "point-style";

    public static final String EMPTY_GLUE_TYPE_ID = "point-glue:empty";
    public static final String CURVE_GLUE_TYPE_ID = "point-glue:curve";

    public static final String LINES_INTERSECTION_GLUE_TYPE_ID = "point-glue:lines-intersection";
    public static final String ARCS_INTERSECTION_GLUE_TYPE_ID = "point-glue:arcs-intersection";
    public static final String CIRCLES_INTERSECTION_GLUE_TYPE_ID = "point-glue:circles-intersection";
    public static final String ARC_LINE_INTERSECTION_GLUE_TYPE_ID = "point-glue:curve-line-intersection";
    public static final String CURVES_INTERSECTION_GLUE_TYPE_ID = "point-glue:curves-intersection";

    public static final String MIDDLE_GLUE_TYPE_ID = "point-glue:middle";
    public static final String CENTER_OF_INERTIA_GLUE_TYPE_ID = "point-glue:center-of-inertia";

    public static final String SQUARE_VERTICES_GLUE_TYPE_ID = "square-vertices-glue";
    public static final String POINT_LABEL_GLUE_TYPE_ID = "point-label-glue";
    public static final String REGULAR_POLYGON_VERTICES_GLUE_TYPE_ID = "regular-polygon-vertices-glue";
    public static final String PARALLELOGRAM_VERTICES_GLUE_TYPE_ID = "parallelogram-vertices-glue";
    public static final String RECTANGLE_2_VERTICES_GLUE_TYPE_ID = "rectangle-2-vertices-glue";

    public static final String POINT_NAME = "Point";

    /**
     * Every type id that load reads here, handed to the base factory in the constructor; the
     * curve-circle intersection id is added as a bare literal and is loaded by the same class as
     * the curve-line one.
     */
    private static final Set TYPE_IDS = new HashSet(10);

    /**
     * Static, so one transformer instance is shared by every PointFactory and returned by
     * getObjectTransformer.
     */
    private static final IObjectTransformer TRANSFORMER = new PointTransformer();

    static {
        TYPE_IDS.add(POINT_TYPE_ID);
        TYPE_IDS.add(POINT_STYLE_TYPE_ID);
        TYPE_IDS.add(EMPTY_GLUE_TYPE_ID);
        TYPE_IDS.add(CURVE_GLUE_TYPE_ID);
        TYPE_IDS.add(CURVES_INTERSECTION_GLUE_TYPE_ID);
        TYPE_IDS.add(LINES_INTERSECTION_GLUE_TYPE_ID);
        TYPE_IDS.add(ARCS_INTERSECTION_GLUE_TYPE_ID);
        TYPE_IDS.add(CIRCLES_INTERSECTION_GLUE_TYPE_ID);
        TYPE_IDS.add(ARC_LINE_INTERSECTION_GLUE_TYPE_ID);
        TYPE_IDS.add("point-glue:curve-circle-intersection");
        TYPE_IDS.add(MIDDLE_GLUE_TYPE_ID);
        TYPE_IDS.add(CENTER_OF_INERTIA_GLUE_TYPE_ID);
        TYPE_IDS.add(SQUARE_VERTICES_GLUE_TYPE_ID);
        TYPE_IDS.add(REGULAR_POLYGON_VERTICES_GLUE_TYPE_ID);
        TYPE_IDS.add(POINT_LABEL_GLUE_TYPE_ID);
        TYPE_IDS.add(PARALLELOGRAM_VERTICES_GLUE_TYPE_ID);
        TYPE_IDS.add(RECTANGLE_2_VERTICES_GLUE_TYPE_ID);
    }

    public PointFactory() {
        super(TYPE_IDS, POINT_NAME, FACTORY_TYPE_ID, new PointRenderer());
    }

    /**
     * Supplies the generator the base factory uses to make point uids; Factory provides one
     * specific to points.
     */
    protected ILabelGenerator createUidGenerator() {
        return Factory.getPointUidGenerator();
    }

    /**
     * The cast assumes obj is a PointObject; any other canvas object type makes it throw
     * ClassCastException.
     */
    public PointObjectController createController(ICanvasObject obj) {
        return new PointObjectController(this,
                (PointObject) obj);
    }

    /**
     * Dispatches on the node's "type" attribute, and each branch except the curves-intersection
     * one builds its object straight from the node. A type not matched here falls through to
     * super.load; so does a missing attribute, because equals on a constant never matches null.
     */
    public Object load(StorageReadNode loadNode) throws StorageException {
        String type = loadNode.getAttribute("type");
        if (POINT_TYPE_ID.equals(type)) {
             return new PointObject(this, loadNode);
        } else if (EMPTY_GLUE_TYPE_ID.equals(type)) {
            return new EmptyPointGlue(loadNode);
        } else if (CURVE_GLUE_TYPE_ID.equals(type)) {
            return new CurvePointGlue(loadNode);
        } else if (POINT_STYLE_TYPE_ID.equals(type)) {
            return new PointStyle(loadNode);
        } else if (CURVES_INTERSECTION_GLUE_TYPE_ID.equals(type)) {
            // Both curves are read first so that the glue class can be chosen from their runtime
            // types: two lines get a LinesIntersectionPointGlue built from the curve objects
            // alone, while any other pair is read from the whole node by
            // CurvesIntersectionPointGlue.
            ICanvasObject c1 = (ICanvasObject) loadNode.subNode("curve1").getObject();
            ICanvasObject c2 = (ICanvasObject) loadNode.subNode("curve2").getObject();
            if (c1 instanceof ILineObject && c2 instanceof ILineObject) {
                return new LinesIntersectionPointGlue((ILineObject) c1, (ILineObject)c2);
            } else {
                return new CurvesIntersectionPointGlue(loadNode);
            }
        } else if (LINES_INTERSECTION_GLUE_TYPE_ID.equals(type)) {
            return new LinesIntersectionPointGlue(loadNode);
        } else if (ARCS_INTERSECTION_GLUE_TYPE_ID.equals(type) ||
                CIRCLES_INTERSECTION_GLUE_TYPE_ID.equals(type)) {
            return new ArcsIntersectionPointGlue(loadNode);
        } else if (ARC_LINE_INTERSECTION_GLUE_TYPE_ID.equals(type) ||
               "point-glue:curve-circle-intersection".equals(type)) {
            return new ArcLineIntersectionPointGlue(loadNode);
        }
        else if (POINT_LABEL_GLUE_TYPE_ID.equals(type)) {
            return new PointLabelGlue(loadNode);
        }
        else if (MIDDLE_GLUE_TYPE_ID.equals(type)) {
            return new SegmentMiddlePointGlue(loadNode);
        }
        else if (CENTER_OF_INERTIA_GLUE_TYPE_ID.equals(type)) {
            return new CenterOfInertiaGlue(loadNode);
        }
        else if (SQUARE_VERTICES_GLUE_TYPE_ID.equals(type)) {
            return new SquareVerticesGlue(loadNode);
        } else if (REGULAR_POLYGON_VERTICES_GLUE_TYPE_ID.equals(type)) {
            return new RegularPolygonVerticesGlue(loadNode);
        } else if (PARALLELOGRAM_VERTICES_GLUE_TYPE_ID.equals(type)) {
            return new ParallelogramVerticesGlue(loadNode);
        } else if (RECTANGLE_2_VERTICES_GLUE_TYPE_ID.equals(type)) {
            return new Rectangle2VerticesGlue(loadNode);
        } else {
            return super.load(loadNode);
        }
    }

    public IObjectTransformer getObjectTransformer() {
        return TRANSFORMER;
    }

    /**
     * Only the location is taken from o, through getVector. The new point gets a uid from
     * createNextObjectUid using checker, a label derived from that uid, and the default point
     * style and common model restriction from cd. Throws ClassCastException when o is not an
     * IPointObject.
     */
    public IGeomObject copy(IGeomObject o, IUIDChecker checker, ConstructionDefaults cd) {
        IPointObject p = (IPointObject) o;
        String uid = createNextObjectUid(checker);
        return new PointObject(this, uid,
                ModelHelpers.createLabelByUid(uid), p.getVector(), 
                cd.createPointStyle(), cd.createMR(ModelRestrictionFor.COMMON_MODEL_RESTRICTION)
                );
    }

}
