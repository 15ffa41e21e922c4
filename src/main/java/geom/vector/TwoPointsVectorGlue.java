/*
 * Glue that defines the owning vector as the displacement from an origin point to a second point,
 * which are parents 0 and 1. validate first lets the base set the owner's origin, then stores
 * second minus origin as the vector, or marks the owner invalid when the two points coincide.
 * Replacing either parent rereads both cached fields from the parent list and tells the owner.
 * Storage adds a "second-point" child to the base data.
 */
package geom.vector;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class TwoPointsVectorGlue extends AbstractVectorGlue
{
    /**
     * Parent 1, added after the origin point in every constructor.
     */
    protected IPointObject secondPoint;

    public TwoPointsVectorGlue( IPointObject originPoint, IPointObject secondPoint )
    {
        super( VectorComponent.TWO_POINTS_GLUE_TYPE_ID, originPoint );
        this.secondPoint = secondPoint;

        addParent( this.secondPoint );
    }

    public TwoPointsVectorGlue( StorageReadNode node ) throws StorageException
    {
        super( VectorComponent.TWO_POINTS_GLUE_TYPE_ID, node );
        this.secondPoint = (IPointObject)node.getChild( "second-point" ).getObject();
        addParent( secondPoint );
    }

    public Class getParentType( int index )
    {
        // Both slots accept points, and there is no third parent.
        if( index < 2 )
            return IPointObject.class;
        else
            throw new IllegalArgumentException( "Index should be < 2 but got " + index );
    }

    public void validate( InvalidationFlags flags )
    {
        super.validate( InvalidationFlags.ALL );
        final VectorObject vectorObject = (VectorObject)this.getOwner();
        final Vector2D vector1 = originPoint.getVector();
        final Vector2D vector2 = secondPoint.getVector();
        // Example: origin (1,1) and second point (4,5) give the vector (3,4); equal points give a
        // zero diff.
        final Vector2D diff = vector2.diff( vector1 );
        // A zero-length vector has no direction, so the owner is marked invalid and its previous
        // vector is left in place.
        if( diff.labs() == 0 )
        {
            vectorObject.markInvalid();
        }
        else
        {
            vectorObject.setVector( diff );
        }
    }

    public boolean doesStrictlyDependsOn( ICanvasObject anotherObject )
    {
        return super.doesStrictlyDependsOn( anotherObject )
                || this.secondPoint == anotherObject
                || this.secondPoint.doesStrictlyDependOn( anotherObject );
    }

    public void visitParents( IHierarchyVisitor visitor )
    {
        super.visitParents( visitor );
        visitor.visit( secondPoint );
    }

    public boolean isParentsValid()
    {
        return super.isParentsValid() && secondPoint.isValid();
    }

    public void setParent( int index, ICanvasObject newParent ) throws SubstituteException
    {
        // Captured before the replacement so the owner can be told which object was swapped out.
        final ICanvasObject oldParent = getParents().get( index );
        super.replaceParent( index, newParent );
        // Both fields are reread because either index may have been the one replaced.
        this.originPoint = (IPointObject)getParents().get( 0 );
        this.secondPoint = (IPointObject)getParents().get( 1 );
        ((VectorObject)this.getOwner()).parentReplaced( oldParent, newParent );
    }

    public void save( StorageWriteNode node ) throws StorageException
    {
        super.save( node );
        StorageWriteNode child = node.createChild( "second-point" );
        child.put( secondPoint );
    }

    public Vector2D spread( ICanvasObject parent, Vector2D diff, Vector2D[] provideParents )
    {
        return super.spread( parent, diff, provideParents );
    }

}
