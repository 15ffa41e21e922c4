/*
 * Registers the storage type IDs of points and of the glues, style, strategies and template around
 * them, and rebuilds those objects from stored nodes. The ID set built in the static block goes to
 * the superclass together with the point name, the factory ID, a PointRenderer and the point uid
 * preset. load dispatches on a node's "type" attribute, and every ID in the set has a branch
 * there. copy makes a new PointObject named by createNextObjectUid from a source point's vector,
 * styled either from a template or with clones of the source's style and restriction.
 */
package glue;

import java.util.HashSet;
import java.util.Set;

import app.canvas.factory.TrivialStrategy;
import app.glue.ParallelogramGlue;
import app.glue.RectangleGlue;
import app.glue.RegularPolygonGlue;
import app.glue.SquareGlue;
import app.transform.ObjectTransformer;
import app.transform.PointTransformer;
import app.types.AbstractObjectType;
import app.uid.UidPresets;
import rus.sketchpad.control.impl.canvascontrollers.PointController;
import rus.sketchpad.global.IUIDChecker;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.renderers.PointRenderer;
import rus.sketchpad.view.styles.PointStyle;

/**
 * Фабрика точек
 */
public final class PointObjectFactory extends AbstractObjectType {

    /**
     * Passed to the superclass as this factory's own ID. It is separate from the object type IDs
     * that load reads.
     */
    public static final String FACTORY_TYPE_ID = "component-point";

    public static final String FACTORY_INTERSECTION_TYPE_ID = "intersection-point";
    public static final String FACTORY_MIDDLE_POINT = "middle-point"; 
    public static final String FACTORY_CENTER_OF_INERTIA_POINT = "center-of-inertia-point"; 

    public static final String POINT_TYPE_ID = "point";
    public static final String POINT_NAME = "Point";

    public static final String POINT_STYLE_TYPE_ID = "point-style";

    /**
     * Each ID from here to EXTREMUM_GLUE_TYPE_ID is a "type" attribute value that load maps to a
     * glue constructor.
     */
    public static final String EMPTY_GLUE_TYPE_ID = "point-glue:empty";
    public static final String CURVE_GLUE_TYPE_ID = "point-glue:curve";
    public static final String CURVE_GLUE_FIXED_TYPE_ID = "point-glue:curve-fixed";
    public static final String VECTOR_GLUE_TYPE_ID = "point-glue:vector";
    public static final String LINES_INTERSECTION_GLUE_TYPE_ID = "point-glue:lines-intersection";
    public static final String ARCS_INTERSECTION_GLUE_TYPE_ID = "point-glue:arcs-intersection";
    public static final String ARC_LINE_INTERSECTION_GLUE_TYPE_ID = "point-glue:curve-line-intersection";
    public static final String CURVES_INTERSECTION_GLUE_TYPE_ID = "point-glue:curves-intersection";
    public static final String LINE_LOCUS_INTERSECTION_GLUE_TYPE_ID =
            "point-glue:line-locus-intersection";
    public static final String ARC_LOCUS_INTERSECTION_GLUE_TYPE_ID =
            "point-glue:arc-locus-intersection";
    public static final String LOCUSES_INTERSECTION_GLUE_TYPE_ID = "point-glue:locuses-intersection";
    /**
     * Despite the deprecation, still registered and loaded as ThreePointsCircleCenterGlue.
     */
    @Deprecated
    public static final String THREE_POINTS_CIRCLE_CENTER_GLUE_TYPE_ID =
            "point-glue:three-points-circle-center";
    public static final String CIRCLE_CENTER_GLUE_TYPE_ID = "point-glue:circle-center";
    /**
     * Not loaded as a class of its own but rebuilt as a weighted CenterOfInertiaGlue; see load.
     */
    public static final String MIDDLE_GLUE_TYPE_ID = "point-glue:middle";
    public static final String CENTER_OF_INERTIA_GLUE_TYPE_ID = "point-glue:center-of-inertia";
    public static final String SQUARE_VERTICES_GLUE_TYPE_ID = "square-vertices-glue";
    public static final String POINT_LABEL_GLUE_TYPE_ID = "point-label-glue";
    public static final String REGULAR_POLYGON_VERTICES_GLUE_TYPE_ID = "regular-polygon-vertices-glue";
    public static final String PARALLELOGRAM_VERTICES_GLUE_TYPE_ID = "parallelogram-vertices-glue";
    public static final String RECTANGLE_2_VERTICES_GLUE_TYPE_ID = "rectangle-2-vertices-glue";
    public static final String EXTREMUM_GLUE_TYPE_ID = "extremum-point-glue";
    /**
     * Strategy IDs, which load builds as NearestPointStrategy and TrivialStrategy.
     */
    public static final String CONTINUITY_STRATEGY_TYPE_ID = "continuity-choose-strategy";
    public static final String TRIVIAL_STRATEGY_TYPE_ID = "trivial-strategy";

    /**
     * A raw HashSet whose capacity of 10 is only a starting size and grows to hold every ID.
     * Besides the constants, it holds two literal IDs, circles-intersection and
     * curve-circle-intersection, which load accepts as aliases of the arcs and curve-line
     * intersection glues.
     */
    private static final Set KNOWN_TYPE_IDS = new HashSet(10);
    static {
        KNOWN_TYPE_IDS.add(POINT_TYPE_ID);
        KNOWN_TYPE_IDS.add(POINT_STYLE_TYPE_ID);
        KNOWN_TYPE_IDS.add(EMPTY_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(CURVE_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(CURVE_GLUE_FIXED_TYPE_ID);
        KNOWN_TYPE_IDS.add(VECTOR_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(CURVES_INTERSECTION_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(LINE_LOCUS_INTERSECTION_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(ARC_LOCUS_INTERSECTION_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(LOCUSES_INTERSECTION_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(LINES_INTERSECTION_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(ARCS_INTERSECTION_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add("point-glue:circles-intersection");
        KNOWN_TYPE_IDS.add(ARC_LINE_INTERSECTION_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add("point-glue:curve-circle-intersection");
        KNOWN_TYPE_IDS.add(THREE_POINTS_CIRCLE_CENTER_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(CIRCLE_CENTER_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(MIDDLE_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(CENTER_OF_INERTIA_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(SQUARE_VERTICES_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(REGULAR_POLYGON_VERTICES_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(POINT_LABEL_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(PARALLELOGRAM_VERTICES_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(RECTANGLE_2_VERTICES_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(EXTREMUM_GLUE_TYPE_ID);
        KNOWN_TYPE_IDS.add(CONTINUITY_STRATEGY_TYPE_ID);
        KNOWN_TYPE_IDS.add(TRIVIAL_STRATEGY_TYPE_ID);
        KNOWN_TYPE_IDS.add(PointTemplate.TYPE_ID);
    }

    /**
     * A single static instance shared by all factory instances and returned by every
     * getObjectTransformer call.
     */
    private static final ObjectTransformer OBJECT_TRANSFORMER = new PointTransformer();

    public PointObjectFactory() {
        super(KNOWN_TYPE_IDS, POINT_NAME, FACTORY_TYPE_ID,
                      new PointRenderer(), UidPresets.pointUid);
    }

    /**
     * Создаёт контроллер для точки
     *
     * @param displayObject точка
     * @return контроллер точки
     */
    public PointController createController(ICanvasObject displayObject) {
        // displayObject must be a PointObject; otherwise the cast throws ClassCastException.
        return new PointController(this, (PointObject) displayObject);
    }

    /**
     * Загружает геометрический объект или вспомогательный объект
     *
     * @param node узел хранилища
     * @return загруженный объект
     */
    public Object load(StorageReadNode node) throws StorageException {
        // Each check calls equals on the constant, so a null or unrecognised type matches no
        // branch and ends in the StorageException at the bottom.
        String typeID = node.getAttribute("type");

        if (POINT_TYPE_ID.equals(typeID)) {
            return new PointObject(this, node);
        }
        if (EMPTY_GLUE_TYPE_ID.equals(typeID)) {
            return new EmptyPointGlue(node);
        }
        if (CURVE_GLUE_TYPE_ID.equals(typeID)) {
            return new CurveGlue(node);
        }
        if (CURVE_GLUE_FIXED_TYPE_ID.equals(typeID)) {
            return new CurveFixedPointGlue(node);
        }
        if (POINT_STYLE_TYPE_ID.equals(typeID)) {
            return new PointStyle(node);
        }
        // Both curve children are resolved first. When both are ILineObjects, a
        // LinesIntersectionGlue is built straight from the two lines rather than from the node.
        if (CURVES_INTERSECTION_GLUE_TYPE_ID.equals(typeID)) {
            ICanvasObject curve1 = (ICanvasObject) node.getChild("curve1").getObject();
            ICanvasObject curve2 = (ICanvasObject) node.getChild("curve2").getObject();
            if (curve1 instanceof ILineObject && curve2 instanceof ILineObject) {
                return new LinesIntersectionGlue((ILineObject) curve1, (ILineObject) curve2);
            } else {
                return new CurvesIntersectionGlue(node);
            }

        }
        if (LOCUSES_INTERSECTION_GLUE_TYPE_ID.equals(typeID)) {
            return new LocusIntersectionGlue(node);
        }
        if (LINE_LOCUS_INTERSECTION_GLUE_TYPE_ID.equals(typeID)) {
            return new LineLocusGlue(node);
        }
        if (ARC_LOCUS_INTERSECTION_GLUE_TYPE_ID.equals(typeID)) {
            return new ArcLocusIntersectionGlue(node);
        }
        if (LINES_INTERSECTION_GLUE_TYPE_ID.equals(typeID)) {
            return new LinesIntersectionGlue(node);
        }
        if (ARCS_INTERSECTION_GLUE_TYPE_ID.equals(typeID)
                || "point-glue:circles-intersection".equals(typeID)) {
            return new ArcsIntersectionGlue(node);
        }
        if (ARC_LINE_INTERSECTION_GLUE_TYPE_ID.equals(typeID)
                || "point-glue:curve-circle-intersection".equals(typeID)) {
            return new CurveLineIntersectionGlue(node);
        }
        if (THREE_POINTS_CIRCLE_CENTER_GLUE_TYPE_ID.equals(typeID)) {
            return new ThreePointsCircleCenterGlue(node);
        }
        if (CIRCLE_CENTER_GLUE_TYPE_ID.equals(typeID)) {
            return new CircleCenterGlue(node);
        }
        if (POINT_LABEL_GLUE_TYPE_ID.equals(typeID)) {
            return new LabelOffsetGlue(node);
        }

        // Rebuilds the stored middle glue as a CenterOfInertiaGlue over the segment's two parent
        // points with weights k and 1 - k. k comes from the "parameter" child and defaults to 0.5,
        // giving {0.5, 0.5}; k = 0.25 gives {0.25, 0.75}.
        if (MIDDLE_GLUE_TYPE_ID.equals(typeID)) {
            ILineObject otrezok = (ILineObject) node.getChild("otrezok").getObject();
            double k = node.getChild("parameter").getDoubleOrDefault(0.5);

            // Both parents are cast to IPointObject, so they must be points. Any other parent
            // count throws IllegalArgumentException, which is unchecked and so is not the
            // StorageException this method declares.
            if (2 == otrezok.getParents().size()) {
                IPointObject x = (IPointObject) otrezok.getParents().get(0);
                IPointObject y = (IPointObject) otrezok.getParents().get(1);
                return new CenterOfInertiaGlue(new IPointObject[] { x, y }, new double[] { k, 1.0 - k });
            } else {
                throw new IllegalArgumentException("Can't load deprecated object SegmentMiddlePointGlue");
            }
        }
        if (CENTER_OF_INERTIA_GLUE_TYPE_ID.equals(typeID)) {
            return new CenterOfInertiaGlue(node);
        }
        if (VECTOR_GLUE_TYPE_ID.equals(typeID)) {
            return new VectorGlue(node);
        }
        if (SQUARE_VERTICES_GLUE_TYPE_ID.equals(typeID)) {
            return new SquareGlue(node);
        }
        if (REGULAR_POLYGON_VERTICES_GLUE_TYPE_ID.equals(typeID)) {
            return new RegularPolygonGlue(node);
        }
        if (PARALLELOGRAM_VERTICES_GLUE_TYPE_ID.equals(typeID)) {
            return new ParallelogramGlue(node);
        }
        if (RECTANGLE_2_VERTICES_GLUE_TYPE_ID.equals(typeID)) {
            return new RectangleGlue(node);
        }
        if (EXTREMUM_GLUE_TYPE_ID.equals(typeID)) {
            return new ExtremumPointGlue(node);
        }
        if (PointTemplate.TYPE_ID.equals(typeID)) {
            return new PointTemplate(node);
        }
        if (CONTINUITY_STRATEGY_TYPE_ID.equals(typeID)) {
            return new NearestPointStrategy(node);
        } else if (TRIVIAL_STRATEGY_TYPE_ID.equals(typeID)) {
            return new TrivialStrategy();
        }

        // Reached only when no branch matched, with the type, or "null", appended to the message.
        throw new StorageException("Can't load object of type:" + typeID);
    }

    /**
     * @return ObjectTransformer
     */
    public ObjectTransformer getObjectTransformer() {
        return OBJECT_TRANSFORMER;
    }

    /**
     * Создает копию объекта
     *
     * @param object        вставляемый объект
     * @param uidChecker    специальный менеджер uid'ов
     * @param styleStrategy источник образца для новой точки
     * @return Копия объекта с генерированным uid
     */
    public IGeomObject copy(IGeomObject object, IUIDChecker uidChecker, ConstructionDefaults styleStrategy) {
        // Takes only the position vector from the source. Style and restriction start as null and
        // are then set up by the point template from styleStrategy; the name comes from
        // createNextObjectUid checked against uidChecker.
        IPointObject sourceObject = (IPointObject) object;
        String name = createNextObjectUid(uidChecker);
        PointObject result = new PointObject(this, name, sourceObject.getVector(), null, null);
        styleStrategy.getPointTemplate().setup(result);
        return result;
    }

    /**
     * Unlike the three-argument copy, carries over the source's look by passing clones of its
     * style and model restriction. The source's style must be a PointStyle.
     */
    public IGeomObject copy(IGeomObject object, IUIDChecker uidChecker) {
        IPointObject srcPoint = (IPointObject) object;
        String name = createNextObjectUid(uidChecker);
        PointStyle style = (PointStyle) ((PointStyle) srcPoint.getStyle()).clone();
        IGeomObject result = new PointObject(this, name, srcPoint.getVector(), style,
                srcPoint.getModelRestriction().clone());

        return result;
    }

    public ConstructionDefaults.Template findTemplate(ConstructionDefaults defaults,
                                             ICanvasObject object) {
        // The object is not consulted, so the defaults' point template is returned for any object.
        return defaults.getPointTemplate();
    }

    //------------------------------------------------------------------------------------------

    /**
     * Образец для новых точек
     */
    @TypeDescription(description = "/rus/sketchpad/model/impl/geom/points/point-template.xml")
    public static class PointTemplate extends ConstructionDefaults.BaseTemplate {
        /**
         * The storage type of a point template; it is in KNOWN_TYPE_IDS, and load builds a
         * PointTemplate for it.
         */
        public static final String TYPE_ID = "point-template";

        public PointTemplate(PointStyle s, CanvasView view) {
            super(s, view);
        }

        public PointTemplate(StorageReadNode node) throws StorageException {
            super(node);
        }

        /**
         * Adds nothing to the superclass setup, but declares the ICanvasObject overload that
         * setup(Object) delegates to.
         */
        @Override
        public void setup(ICanvasObject object) {
            super.setup(object);
        }

        public String getTypeID() {
            return TYPE_ID;
        }

        @Override
        public void setup(Object object) {
            // The cast makes Java choose setup(ICanvasObject) at compile time; without it this
            // call would select setup(Object) again and recurse until the stack overflows. An
            // argument that is not an ICanvasObject throws ClassCastException.
            setup((ICanvasObject) object);
        }
    }

}
