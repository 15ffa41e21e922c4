/*
 * Type descriptor for filled polygons. It lists the identifiers it answers to and supplies the
 * area renderer, an area controller and a shared transformer. load turns stored nodes back into
 * objects by their "type" attribute, mapping four ids to the polygon, its points glue, its filled
 * style or a label glue, and raises StorageException for anything else. Each copy method creates a
 * polygon under a fresh uid. One sets it up from the filled template of the construction defaults;
 * the other clones the source polygon's style and model restriction.
 */
package app.polygon;

import app.transform.FilledPolygonTransformer;
import app.transform.ObjectTransformer;

import app.uid.UidPresets;

import app.types.AbstractObjectType;

import java.util.HashSet;
import java.util.Set;

import rus.sketchpad.global.IUIDChecker;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFilledPolygonObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.model.impl.geom.cag.AreaLabelGlue;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.control.impl.canvascontrollers.AreaController;
import rus.sketchpad.control.SheetController;
import rus.sketchpad.view.renderers.AreaObjectRenderer;
import rus.sketchpad.view.styles.FilledStyle;

public class FilledPolygonType extends AbstractObjectType {
    
    static public final String NAME = "Polygon";
    
    static public final String FACTORY_TYPE_ID = "component-filledpolygon";
    
    static public final String FILLEDPOLYGON_TYPE_ID            = "filledpolygon"; 
    /**
     * Bunch points glue 
     */        
    static public final String POINTS_GLUE_TYPE_ID         = "filledpolygon-glue:points";
    static public final String FILLEDPOLYGON_STYLE_TYPE_ID      = "filled-style";
    static public final String FILLEDPOLYGON_LABEL_GLUE_TYPE_ID = "filledpolygon-label-glue";
    
    /**
     * Five ids passed to the base constructor; load handles four of them, so a node typed with the
     * factory id reaches the exception.
     */
    static private final Set TYPE_IDS = new HashSet(10);
    static {
        TYPE_IDS.add( FACTORY_TYPE_ID );

        TYPE_IDS.add( FILLEDPOLYGON_TYPE_ID );
        TYPE_IDS.add(POINTS_GLUE_TYPE_ID );

        TYPE_IDS.add( FILLEDPOLYGON_LABEL_GLUE_TYPE_ID );
        
        TYPE_IDS.add( FILLEDPOLYGON_STYLE_TYPE_ID );
    }

    /**
     * Static, so every instance of this type hands out the same transformer.
     */
    static private final ObjectTransformer OBJECT_TRANSFORMER = new FilledPolygonTransformer();
    
    public FilledPolygonType() {
        super( TYPE_IDS, NAME, FACTORY_TYPE_ID, new AreaObjectRenderer(), UidPresets.upperTexUid );
    }
    
    /**
     * @see objects.AbstractObjectType#createController(rus.sketchpad.model.ICanvasObject)
     */
    public SheetController createController( ICanvasObject object ) {
        return new AreaController( this, object );
    }
    
    /*
     * @see objects.AbstractObjectType#getObjectTransformer()
     */
    public ObjectTransformer getObjectTransformer() {
        return OBJECT_TRANSFORMER;
    }
    
    /**
     * @see objects.AbstractObjectType#load(rus.sketchpad.storage.StorageReadNode)
     */
    public Object load( StorageReadNode node ) throws StorageException {
        String type = node.getAttribute( "type" );
        // Checks run in order and return at the first match, so each id yields exactly one kind of
        // object.
        if ( FILLEDPOLYGON_TYPE_ID.equals( type ) ) return new FilledPolygon( this, node );
        if ( POINTS_GLUE_TYPE_ID.equals( type ) ) return new PointsGlue( node );
        if ( FILLEDPOLYGON_STYLE_TYPE_ID.equals( type ) ) return new FilledStyle( node );        
        if ( FILLEDPOLYGON_LABEL_GLUE_TYPE_ID.equals( type ) ) {
            // The polygon is read from the "polygon" child before the glue is built around it,
            // with null as the second argument.
            IFilledPolygonObject area = (IFilledPolygonObject) node.getChild( "polygon" ).getObject();
            return new AreaLabelGlue( area, null );
        }
        throw new StorageException( "Can't load object of type:" + type );
    }
    
    /*
     * @see objects.AbstractObjectType#copy(rus.sketchpad.model.IGeomObject, rus.sketchpad.global.IUIDChecker, rus.sketchpad.storage.ConstructionDefaults)
     */
    public IGeomObject copy( IGeomObject object, IUIDChecker uidChecker, ConstructionDefaults defaults ) {
        String uid = createNextObjectUid( uidChecker );
        // Built with null style and null view, then the template sets it up.
        FilledPolygon polygon = new FilledPolygon( this, uid, null, null );
        defaults.getFilledTemplate().setup( polygon );
        return polygon;
    }
    
    /*
     * @see objects.AbstractObjectType#copy(rus.sketchpad.model.IGeomObject, rus.sketchpad.global.IUIDChecker)
     */
    public IGeomObject copy( IGeomObject object, IUIDChecker uidChecker ) {
        // The cast requires a FilledPolygon; any other geometry object fails here with
        // ClassCastException.
        FilledPolygon polygon = (FilledPolygon) object;
        String uid = createNextObjectUid( uidChecker );
        return new FilledPolygon( this, uid, 
           (FilledStyle) ((FilledStyle) polygon.getStyle()).clone(), polygon.getModelRestriction().clone() );
    }
    
    /**
     * @see objects.AbstractObjectType#findTemplate(rus.sketchpad.storage.ConstructionDefaults, rus.sketchpad.model.ICanvasObject)
     */
    public ConstructionDefaults.Template findTemplate( ConstructionDefaults defaults, ICanvasObject creationData ) {
        return defaults.getFilledTemplate();
    }
}
