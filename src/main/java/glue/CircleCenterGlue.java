/*
 * Pins a point owner to the center of a single arc parent. validate copies the arc's current
 * center into the owner. The analytic form returns the center either of a supplied ArcCurve
 * argument or of the live arc. The circle field mirrors parent slot 0, so the two constructors,
 * setParent and storage under the "arc" child keep field and parent list in step.
 */
package glue;

import app.geometry.curve.ArcCurve;
import app.geometry.curve.FunctionCall;
import app.canvas.factory.MovableCanvasObject;
import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class CircleCenterGlue extends MovableCanvasObject<PointObject> {

	private IArcObject circle;

	/**
	 * Registering the arc as the only parent puts it in slot 0, which getParentType and setParent
	 * rely on.
	 */
	public CircleCenterGlue( IArcObject circle ) {
		super( "point-glue:circle-center" );
		this.circle = circle;
		addParent( circle );
	}

	public CircleCenterGlue( StorageReadNode node ) throws StorageException {
		super( node, "point-glue:circle-center" );
		// Reads the arc back from the same "arc" child that save writes; the cast throws if that
		// child holds a non-arc object.
		circle = (IArcObject)node.getChild( "arc" ).getObject();
		addParent( circle );
	}

	@Override
	public Class getParentType( int index ) {
		if ( index == 0 )
			return IArcObject.class;
		throw new IllegalArgumentException( "index can be in 0, but got " + index );
	}

	@Override
	public void validate( InvalidationFlags flags ) {
		getOwner().setVector( circle.getCenter() );
	}

	@Override
	public IAnalytics analytics() {
		return new FunctionCall( 1 ) {
			@Override
			public Object compute() throws StopProcessingException {
				Vector2D center;
				// Argument 0 stands for the arc; when one is supplied, its center is used instead
				// of the live arc's, so the expression can be evaluated for another arc.
				if ( isArgumentSet( 0 ) )
					center = ( ( ArcCurve )get( 0 ) ).getCenter();
				else
					center = circle.getCenter();
				return center;
			}
		};
	}

	@Override
	public boolean doesStrictlyDependsOn( ICanvasObject object ) {
		return object == circle || circle.doesStrictlyDependOn( object );
	}

	@Override
	public void visitParents( IHierarchyVisitor visitor ) {
		visitor.visit( circle );
	}

	@Override
	public boolean isParentsValid() {
		return circle.isValid();
	}

	@Override
	public Vector2D transferMovement( int parentIndex, Vector2D movement ) {
		// The center follows its arc one-to-one, so the movement is handed on without projection
		// or scaling.
		return movement;
	}

	@Override
	public void setParent( int index, ICanvasObject parent ) throws SubstituteException {
		// The old parent is captured before replaceParent so the owner can be told which object
		// was swapped out.
		ICanvasObject lastP = getParentList().get( index );
		super.replaceParent( index, parent );
		// Slot 0 is re-read after the swap so the cached field matches the parent list; the cast
		// throws if the new parent is not an arc.
		circle = (IArcObject)getParentList().get( 0 );
		getOwner().parentReplaced( lastP, parent );
	}

	@Override
	public void save( StorageWriteNode node ) throws StorageException {
		super.save( node );
		node.createChild( "arc" ).put( circle );
	}
}
