/*
 * Glue that makes the owning vector a weighted sum of other vectors, drawn from an origin point.
 * Parent 0 is the origin point, and each later parent is an IVectorObject paired by position with
 * an entry in factors, so addVector appends to both and validate walks them in step. Storage keeps
 * the full parent list and the factors as separate children. Loading drops the origin point, which
 * the base constructor already added, from the stored list and then re-adds the rest.
 */
package geom.vector;

import gnu.trove.TDoubleArrayList;

import java.util.ArrayList;
import java.util.List;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.IVectorObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class SumVectorGlue extends AbstractVectorGlue
{
    /**
     * Weight of each summed vector. factors.get(i) belongs to parent i+1, so both lists must grow,
     * and be reloaded, in the same order.
     */
    private final TDoubleArrayList factors = new TDoubleArrayList();

    public SumVectorGlue( IPointObject originPoint )
    {
        super( VectorComponent.SUM_GLUE_TYPE_ID, originPoint, false );
    }

    public SumVectorGlue( StorageReadNode node ) throws StorageException
    {
        super( VectorComponent.SUM_GLUE_TYPE_ID, node, false );

        final List parents = (List)node.getChild( "parents" ).getObject();
        // The saved list includes the origin point, which the base constructor already registered;
        // removing it keeps it from being added twice.
        parents.remove( originPoint );
        for( Object pii : parents )
        {
            final ICanvasObject parent = (ICanvasObject)pii;
            addParent( parent );
        }

        // Factors are stored as Double objects and are unboxed into the primitive list in their
        // saved order.
        final List factorObjs = (List)node.getChild( "factors" ).getObject();
        for( Object fii : factorObjs )
        {
            final Double factor = (Double)fii;
            factors.add( factor );
        }
    }


    /**
     * Index 0 is the point. Indices 1 up to the current parent count are vector slots, so
     * getParentType(count) still answers for a parent about to be added. Any larger index throws.
     */
    public Class getParentType( int index )
    {
        if( index == 0 )
            return IPointObject.class;
        else if( index < getParents().size() + 1 )
            return IVectorObject.class;
        else
            throw new IllegalArgumentException( "Index " + index + " is more then allowed:" + (getParents()
                    .size() + 1) );
    }

    public void addVector( IVectorObject vectorObject )
    {
        this.addVector( vectorObject, 1 );
    }

    public void subtractVector( IVectorObject vectorObject )
    {
        // A factor of -1 makes this vector count negatively in the sum.
        this.addVector( vectorObject, -1 );
    }

    public void addVector( IVectorObject vectorObject, double factor )
    {
        addParent( vectorObject );
        factors.add( factor );
        // Notifies listeners that the inputs of the sum changed.
        this.fireChanged();
    }

    public void validate( InvalidationFlags flags )
    {
        // Sets the owner's origin from the origin point before the sum is computed.
        super.validate( InvalidationFlags.ALL );

        double x = 0;
        double y = 0;

        // Index into factors, one behind the parent index because parent 0 is skipped. Example:
        // vectors (1,0) with factor 1 and (0,2) with factor -1 sum to (1,-2).
        int i = 0;
        // the first parent is the origin point, the rest are the summed vectors
        for( ICanvasObject aParent : parents.subList( 1, parents.size() ) )
        {
            final IVectorObject vector = (IVectorObject)aParent;

            final Vector2D v = vector.getVector();
            final double factor = factors.get( i );

            x += v.x * factor;
            y += v.y * factor;

            i++;
        }
        final VectorObject vectorObject = (VectorObject)this.getOwner();
        // setVector marks the owner invalid when the sum has zero length.
        vectorObject.setVector( new Vector2D( x, y ) );

    }

    public boolean doesStrictlyDependsOn( ICanvasObject anotherObject )
    {
        if( super.doesStrictlyDependsOn( anotherObject ) )
            return true;

        // parents also holds the origin point at index 0, so it is checked here again after the
        // base check.
        for( ICanvasObject pii : (List<ICanvasObject>)parents )
        {
            if( pii == anotherObject || pii.doesStrictlyDependOn( anotherObject ) )
                return true;
        }

        return false;
    }

    public void visitParents( IHierarchyVisitor visitor )
    {
        super.visitParents( visitor );
        // The origin point is visited twice, once by super and once by this loop, because parents
        // begins with it.
        for( ICanvasObject idd : (List<ICanvasObject>)parents )
        {
            visitor.visit( idd );
        }
    }

    public boolean isParentsValid()
    {
        for( ICanvasObject pii : (List<ICanvasObject>)parents )
        {
            if( !pii.isValid() )
                return false;
        }
        return super.isParentsValid();
    }

    public void setParent( int index, ICanvasObject newParent ) throws SubstituteException
    {
        super.setParent( index, newParent );
        // Rereads the cached origin point from index 0 after any replacement; replacing a vector
        // parent leaves its factor unchanged.
        this.originPoint = (IPointObject)getParents().get( 0 );
    }

    public void save( StorageWriteNode node ) throws StorageException
    {
        super.save( node );

        final StorageWriteNode parentsNode = node.createChild( "parents" );
        // Writes the full list, origin point included, which the loading constructor expects and
        // strips.
        parentsNode.put( parents );

        final List factorObjs = new ArrayList( factors.size() );
        for( int i = 0; i < factors.size(); i++ )
        {
            final double factor = factors.get( i );
            factorObjs.add( Double.valueOf( factor ) );
        }

        final StorageWriteNode factorsNode = node.createChild( "factors" );
        factorsNode.put( factorObjs );
    }

    public Vector2D spread( ICanvasObject parent, Vector2D diff, Vector2D[] provideParents )
    {
        // Hands the whole movement to the first entry of provideParents and keeps none for this
        // glue.
        provideParents[0] = diff;

        return Vector2D.ZERO;
    }
}
