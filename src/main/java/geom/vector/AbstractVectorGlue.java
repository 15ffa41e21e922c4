/*
 * Base for glues that tie a vector object's origin to a point: each constructor stores the origin
 * point and registers it as the first parent, and validate copies that point's coordinates into
 * the owning vector as its origin. Subclasses add further parents after it and build on the base
 * versions of validate, the dependency check, parent visiting, validity and saving. Loading
 * expects an "origin-point" child, which save writes after the base data.
 */
package geom.vector;

import app.canvas.factory.MovableCanvasObject;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public abstract class AbstractVectorGlue extends MovableCanvasObject
{
    /**
     * Parent 0. setOriginPoint goes through setParent, and subclasses override setParent to reread
     * this field from the parent list.
     */
    protected IPointObject originPoint;

    public AbstractVectorGlue( String typeId, IPointObject originPoint )
    {
        super( typeId );
        this.originPoint = originPoint;
        // Added before any subclass parent, so the origin point always sits at index 0, the index
        // getParentType and transferMovement single out.
        addParent( this.originPoint );
    }

    public AbstractVectorGlue( String typeId, IPointObject originPoint, boolean revertParents )
    {
        // The revertParents flag is only handed to the superclass; SumVectorGlue passes false.
        super( typeId, revertParents );
        this.originPoint = originPoint;
        addParent( this.originPoint );
    }

    public AbstractVectorGlue( String typeId, StorageReadNode node ) throws StorageException
    {
        super( node, typeId );
        // Reads the "origin-point" child written by save and casts its object to IPointObject.
        this.originPoint = (IPointObject)node.getChild( "origin-point" ).getObject();
        addParent( originPoint );
    }

    public AbstractVectorGlue( String typeId, StorageReadNode node, boolean revertParents )
            throws StorageException
    {
        super( node, typeId, revertParents );
        this.originPoint = (IPointObject)node.getChild( "origin-point" ).getObject();
        addParent( originPoint );
    }

    public Class getParentType( int index )
    {
        return IPointObject.class;
    }

    /**
     * The flags are ignored. The owner is cast to VectorObject, so this glue must belong to one
     * before it is validated.
     */
    public void validate( InvalidationFlags flags )
    {
        final VectorObject vectorObject = (VectorObject)this.getOwner();
        vectorObject.setOrigin( this.originPoint.getVector() );
    }

    public boolean doesStrictlyDependsOn( ICanvasObject anotherObject )
    {
        // True when the object is the origin point itself or anything the origin point strictly
        // depends on.
        return originPoint == anotherObject || originPoint.doesStrictlyDependOn( anotherObject );
    }

    public void visitParents( IHierarchyVisitor visitor )
    {
        visitor.visit( originPoint );
    }

    public boolean isParentsValid()
    {
        return originPoint.isValid();
    }

    /**
     * Movement of the origin point (index 0) passes through unchanged; movement of any other
     * parent moves this glue by nothing.
     */
    public Vector2D transferMovement( int parentIndex, Vector2D diff )
    {
        if( parentIndex == 0 )
            return diff;
        else
            return Vector2D.ZERO;
    }

    public IPointObject getOriginPoint()
    {
        return originPoint;
    }

    public void setOriginPoint( IPointObject originPoint )
    {
        // Routed through setParent so that the parent list and any subclass override stay
        // consistent; this method does not assign the field itself.
        this.setParent( 0, originPoint );
    }

    public void save( StorageWriteNode node ) throws StorageException
    {
        super.save( node );
        StorageWriteNode originPointNode = node.createChild( "origin-point" );
        originPointNode.put( originPoint );
    }

}
