/*
 * Registers the vector object family with the application: the type ids it can load, its name,
 * factory id, arrow renderer and uid preset, plus a shared transformer and a controller for each
 * object. load dispatches on the node's "type" attribute to the matching constructor, so each id
 * in TYPE_IDS needs a branch there. The two copy methods make a new vector with a fresh uid and
 * the seed's origin. One styles it from the construction defaults' vector template, the other
 * gives it clones of the seed's style and restrictions. The nested VectorTemplate is the defaults
 * entry for vectors and adds only its type id.
 */
package geom.vector;

import app.transform.ObjectTransformer;
import app.transform.VectorTransformer;
import app.uid.UidPresets;

import app.types.AbstractObjectType;

import java.util.HashSet;
import java.util.Set;

import rus.sketchpad.control.impl.canvascontrollers.VectorCanvasController;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.global.IUIDChecker;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.renderers.ArrowRenderer;
import rus.sketchpad.view.styles.VectorStyle;

public class VectorComponent extends AbstractObjectType
{
    public static final String NAME = "Vector";
    public static final String FACTORY_TYPE_ID = "component-vector";

    // object types
    public static final String VECTOR_TYPE_ID = "vector-object";
    public static final String STYLE_TYPE_ID = "vector-style";

    public static final String EMPTY_GLUE_TYPE_ID = "vector-glue:empty";
    public static final String TWO_POINTS_GLUE_TYPE_ID = "vector-glue:two-points";
    public static final String SUM_GLUE_TYPE_ID = "vector-glue:sum";

    public static final String VECTOR_LABEL_GLUE_TYPE_ID = "vector-label-glue";

    /**
     * Every id this component claims, filled in the static block before any instance is built.
     */
    private static final Set TYPE_IDS = new HashSet( 10 );

    /**
     * One transformer instance shared by all instances, returned from getObjectTransformer.
     */
    private static final ObjectTransformer TRANSFORMER = new VectorTransformer();

    static
    {
        TYPE_IDS.add( VECTOR_TYPE_ID );
        TYPE_IDS.add( STYLE_TYPE_ID );
        TYPE_IDS.add( EMPTY_GLUE_TYPE_ID );
        TYPE_IDS.add( SUM_GLUE_TYPE_ID );
        TYPE_IDS.add( TWO_POINTS_GLUE_TYPE_ID );
        TYPE_IDS.add( VECTOR_LABEL_GLUE_TYPE_ID );
        TYPE_IDS.add( VectorTemplate.TYPE_ID );
    }

    public VectorComponent()
    {
        super( TYPE_IDS, NAME, FACTORY_TYPE_ID, new ArrowRenderer(), UidPresets.vectorLowerUid );
    }

    public VectorCanvasController createController( final ICanvasObject canvasObject )
    {
        // Makes a new controller for each object, bound to this component.
        return new VectorCanvasController( this, canvasObject );
    }

    public Object load( StorageReadNode node ) throws StorageException
    {
        // The "type" attribute picks the class. An unknown or missing id matches no branch and
        // ends in the StorageException below.
        final String typeId = node.getAttribute( "type" );

        if( VECTOR_TYPE_ID.equals( typeId ) )
            return new VectorObject( this, node );

        if( STYLE_TYPE_ID.equals( typeId ) )
            return new VectorStyle( node );

        if( EMPTY_GLUE_TYPE_ID.equals( typeId ) )
            return new EmptyVectorGlue( node );

        if( TWO_POINTS_GLUE_TYPE_ID.equals( typeId ) )
            return new TwoPointsVectorGlue( node );

        if( SUM_GLUE_TYPE_ID.equals( typeId ) )
            return new SumVectorGlue( node );

        if( VECTOR_LABEL_GLUE_TYPE_ID.equals( typeId ) )
            return new VectorLabelGlue( node );

        if( VectorTemplate.TYPE_ID.equals( typeId ) )
            return new VectorTemplate( node );

        throw new StorageException( "Can't load object of type:" + typeId );
    }

    public ObjectTransformer getObjectTransformer()
    {
        return TRANSFORMER;
    }

    public IGeomObject copy( IGeomObject seed, IUIDChecker uidChecker,
                             ConstructionDefaults defaults )
    {
        final VectorObject seedObject = (VectorObject)seed;
        final String uid = this.createNextObjectUid( uidChecker );

        // Built with no style or restrictions; the template's setup supplies them next.
        final VectorObject result = new VectorObject( this, uid, null, null );
        defaults.getVectorTemplate().setup( result );
        // Only the origin comes from the seed; its vector value is not copied here.
        result.setOrigin( seedObject.getOrigin() );
        return result;
    }

    public IGeomObject copy( final IGeomObject seed, IUIDChecker uidChecker )
    {
        final VectorObject seedObject = (VectorObject)seed;
        final String uid = this.createNextObjectUid( uidChecker );

        // Gets the results of clone() on the seed's style and model restriction rather than the
        // seed's own references.
        final VectorObject result = new VectorObject( this, uid,
                                                     (VectorStyle)
                                                             ((VectorStyle)seedObject.getStyle())
                                                                     .clone(),
                                                     seedObject.getModelRestriction()
                                                             .clone() );
        result.setOrigin( seedObject.getOrigin() );
        return result;
    }

    public ConstructionDefaults.Template findTemplate( ConstructionDefaults defaults,
                                                       ICanvasObject parent )
    {
        // The parent is ignored, so every vector uses the same template.
        return defaults.getVectorTemplate();
    }

    @TypeDescription( description =
                              "/rus/sketchpad/model/impl/geom/vectors/vector-template.xml" )
    public static class VectorTemplate extends ConstructionDefaults.BaseTemplate
    {
        /**
         * Listed in TYPE_IDS and handled in load, so saved templates load through this component.
         */
        public static final String TYPE_ID = "vector-template";

        public VectorTemplate( final VectorStyle style, final CanvasView restrictions )
        {
            super( style, restrictions );
        }

        public VectorTemplate( final StorageReadNode node ) throws StorageException
        {
            super( node );
        }

        public String getTypeID()
        {
            return TYPE_ID;
        }

        public void setup( final ICanvasObject canvasObject )
        {
            super.setup( canvasObject );
        }

        public void save( final StorageWriteNode node ) throws StorageException
        {
            super.save( node );
        }
    }
}
