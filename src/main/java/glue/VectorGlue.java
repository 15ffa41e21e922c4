/*
 * Places its owner point at the tip of a vector object, which is the vector's origin translated by
 * the vector itself. Validation and the analytic form both get that tip from one helper, so a
 * missing origin or direction makes the point invalid or yields null. Replacing the parent through
 * setVector or setParent updates the vector field and tells an attached owner. Saving writes the
 * parent under "vector", which the storage constructor reads back before registering it as the
 * parent.
 */
package glue;

import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.FunctionCall;
import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IVectorObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Keeps its owner point on the tip of a vector object (its origin shifted by the vector), which is
 * its only parent at index 0.
 */
public class VectorGlue extends MovableCanvasObject<PointObject> {

	private IVectorObject vector;

	public VectorGlue( IVectorObject vector ) {
		super( PointObjectFactory.VECTOR_GLUE_TYPE_ID );
		this.vector = vector;
		addParent( vector );
	}

	public VectorGlue( StorageReadNode node ) throws StorageException {
		super( node, PointObjectFactory.VECTOR_GLUE_TYPE_ID );
		vector = (IVectorObject)node.getChild( "vector" ).getObject();
		addParent( vector );
	}

	public IVectorObject getVector() {
		return vector;
	}

	/**
	 * Glues the point to another vector object, as a parent replacement.
	 */
	public void setVector( IVectorObject value ) {
		// Setting the same vector does nothing, and a refused substitution surfaces as an
		// unchecked IllegalArgumentException.
		if ( value == vector )
			return;
		try {
			setParent( 0, value );
		} catch ( SubstituteException e ) {
			throw new IllegalArgumentException( e );
		}
	}

	@Override
	public Class getParentType( int index ) {
		if ( index == 0 )
			return IVectorObject.class;
		throw new IllegalArgumentException( "index can be 0 only, but got " + index );
	}

	/**
	 * Null if either part is unknown. Otherwise, for example, origin (1, 2) with direction (3, -1)
	 * gives the tip (4, 1).
	 */
	private static Vector2D tip( Vector2D origin, Vector2D direction ) {
		if ( origin == null || direction == null )
			return null;
		return origin.translate( direction );
	}

	@Override
	public void validate( InvalidationFlags flags ) {
		Vector2D location = tip( vector.getOrigin(), vector.getVector() );
		if ( location == null )
			getOwner().markInvalid();
		else
			getOwner().setVector( location );
	}

	@Override
	public IAnalytics analytics() {
		return new FunctionCall( 1 ) {
			@Override
			public Object compute() throws StopProcessingException {
				// The live vector is read; this glue has no analytic form of its parent.
				return tip( vector.getOrigin(), vector.getVector() );
			}
		};
	}

	@Override
	public boolean doesStrictlyDependsOn( ICanvasObject object ) {
		return object == vector || vector.doesStrictlyDependOn( object );
	}

	@Override
	public void visitParents( IHierarchyVisitor visitor ) {
		visitor.visit( vector );
	}

	@Override
	public boolean isParentsValid() {
		return vector.isValid();
	}

	@Override
	public Vector2D transferMovement( int parentIndex, Vector2D movement ) {
		// The point's drag is handed to the vector parent unchanged, unlike glues that return ZERO
		// to hold their parent still.
		return movement;
	}

	@Override
	public void setParent( int index, ICanvasObject parent ) throws SubstituteException {
		// The old parent is read before replacement, because afterwards the index holds the new
		// one and the owner must be told both.
		ICanvasObject lastP = getParentList().get( index );
		super.replaceParent( index, parent );
		vector = (IVectorObject)getParentList().get( 0 );
		// The owner is null while the glue is not attached, and then no notification is sent.
		if ( getOwner() != null )
			getOwner().parentReplaced( lastP, parent );
	}

	@Override
	public void save( StorageWriteNode node ) throws StorageException {
		super.save( node );
		node.createChild( "vector" ).put( vector );
	}
}
