/*
 * Places a point owner at one of the hits between a line parent and an arc parent. validate
 * intersects the unbounded line with the full circle to get an ordered hit list, lets the
 * placement strategy choose a slot starting from the stored index, and marks the owner invalid
 * when no slot is chosen or the hit lies outside either object. The line and circle fields mirror
 * parent slots 0 and 1. attach, detach, substitute and setParent also keep the owner's SMART
 * dependencies on both parents' trackers in step with those slots.
 */
package glue;

import app.geometry.curve.ArcCurve;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.TangentCurve;
import app.canvas.factory.MovableCanvasObject;
import app.canvas.factory.PlacementStrategy;
import app.canvas.factory.TrivialStrategy;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class CurveLineIntersectionGlue extends MovableCanvasObject<PointObject> implements IntersectionGlue<PointObject> {
	private ILineObject line;
	private IArcObject circle;
	/**
	 * Slot of the ordered hit list to take, 0 or 1, before the strategy adjusts it.
	 */
	private int index;

	/**
	 * Defaults to TrivialStrategy; setChoiceStrategy swaps it, attaches it and invalidates the
	 * glue.
	 */
	private PlacementStrategy choiceStrategy = new TrivialStrategy();

	public CurveLineIntersectionGlue( ILineObject line, IArcObject circle, boolean right ) {
		super( "point-glue:curve-line-intersection" );
		// right selects hit 0, otherwise hit 1.
		index = right ? 0 : 1;
		addParent( line );
		addParent( circle );
		this.line = line;
		this.circle = circle;
	}

	public CurveLineIntersectionGlue( StorageReadNode node ) throws StorageException {
		super( node, "point-glue:curve-line-intersection" );
		// Data with a "sign" child is read through it: a negative sign selects hit 1, zero or
		// positive selects hit 0, e.g. -0.5 gives 1 and 2.0 gives 0.
		if ( node.getChild( "sign" ).hasValue() ) {
			if ( node.getChild( "sign" ).getDoubleOrDefault( index ) < 0 )
				index = 1;
			else
				index = 0;
		} else {
			// Without a sign, the "index" child that save writes is read.
			index = node.getChild( "index" ).getInt( index );
		}
		line = (ILineObject)node.getChild( "line" ).getObject();
		circle = (IArcObject)node.getChild( "circle" ).getObject();
		// Parents are added line first and circle second, the order getParentType and the slot
		// reads in substitute and setParent assume.
		addParent( line );
		addParent( circle );
	}

	@Override
	public void attach( PointObject owner ) {
		super.attach( owner );
		choiceStrategy.attach( this );

		// SMART dependencies on both parents' trackers are registered after the owner is attached
		// and removed again in detach.
		DependencyTracker ownerTracker = owner.getDependencyTracker();
		DependencyTracker lineTracker = line.getDependencyTracker();
		DependencyTracker circleTracker = circle.getDependencyTracker();

		ownerTracker.addDependency( DependencyType.SMART, lineTracker );
		ownerTracker.addDependency( DependencyType.SMART, circleTracker );
	}

	@Override
	public void detach() {
		// Removal runs before super.detach, the reverse of the order in attach.
		DependencyTracker ownerTracker = getOwner().getDependencyTracker();
		DependencyTracker lineTracker = line.getDependencyTracker();
		DependencyTracker circleTracker = circle.getDependencyTracker();

		ownerTracker.removeDependency( DependencyType.SMART, lineTracker );
		ownerTracker.removeDependency( DependencyType.SMART, circleTracker );

		super.detach();
	}

	@Override
	public Class getParentType( int index ) {
		if ( index == 0 )
			return ILineObject.class;
		else if ( index == 1 )
			return IArcObject.class;
		throw new IllegalArgumentException( "Index can be 0/1 but got " + index );
	}

	@Override
	public void validate( InvalidationFlags flags ) {
		PointObject owner = getOwner();
		// The line is taken as unbounded, from its point at parameter 0 along its tangent; its
		// actual extent is checked afterwards with contains.
		Vector2D origin = line.toCoordinate( 0 );
		Vector2D tangent = line.tangent();
		double radius = circle.getRadius();
		Vector2D center = circle.getCenter();

		Vector2D[] values = GeometryHelper.lineCircleHitsOrdered(
				center.x, center.y, radius, origin.x, origin.y, tangent.x, tangent.y );
		// A negative slot from the strategy means no usable hit, so the owner is invalidated
		// instead of moved.
		int resIndex = choiceStrategy.checkIndex( values, index );
		if ( resIndex < 0 ) {
			owner.markInvalid();
			return;
		}
		Vector2D result = values[resIndex];

		// A hit of the unbounded line may fall outside a segment, ray or arc; then the point does
		// not exist and the owner is invalidated.
		if ( !line.contains( result ) || !circle.contains( result ) ) {
			owner.markInvalid();
			return;
		}

		owner.setVector( result );
	}

	/**
	 * Static form of validate for callers without a glue: it takes the hit at index directly, with
	 * no strategy, and returns null when there are no hits or the hit lies off either object.
	 */
	public static Vector2D intersection( ILineObject line, IArcObject circle, int index ) {
		Vector2D origin = line.toCoordinate( 0 );
		Vector2D tangent = line.tangent();
		double radius = circle.getRadius();
		Vector2D center = circle.getCenter();

		Vector2D[] values = GeometryHelper.lineCircleHitsOrdered(
				center.x, center.y, radius, origin.x, origin.y, tangent.x, tangent.y );
		if ( values == null || values.length == 0 )
			return null;
		Vector2D result = values[index];

		if ( !line.contains( result ) || !circle.contains( result ) )
			return null;
		return result;
	}

	@Override
	public boolean isParentsValid() {
		return line.isValid() && circle.isValid();
	}

	@Override
	public boolean doesStrictlyDependsOn( ICanvasObject object ) {
		return object == line || object == circle
				|| line.doesStrictlyDependOn( object ) || circle.doesStrictlyDependOn( object );
	}

	@Override
	public void visitParents( IHierarchyVisitor visitor ) {
		visitor.visit( line );
		visitor.visit( circle );
	}

	@Override
	public Vector2D transferMovement( int parentIndex, Vector2D movement ) {
		return movement;
	}

	public PlacementStrategy getChoiceStrategy() {
		return choiceStrategy;
	}

	public void setChoiceStrategy( PlacementStrategy choiceStrategy ) {
		this.choiceStrategy = choiceStrategy;
		choiceStrategy.attach( this );
		invalidate();
	}

	@Override
	public boolean substitute( ICanvasObject who, ICanvasObject replacement ) throws SubstituteException {
		// When substituteParent reports false, fields, trackers and owner are left as they were.
		if ( !substituteParent( who, replacement ) )
			return false;
		try {
			// Both fields are re-read because either slot may have changed; a replacement of the
			// wrong type throws ClassCastException, which is rethrown as SubstituteException.
			line = (ILineObject)getParentList().get( 0 );
			circle = (IArcObject)getParentList().get( 1 );

			DependencyTracker ownerTracker = getOwner().getDependencyTracker();
			DependencyTracker replacementTracker = replacement.getDependencyTracker();
			DependencyTracker whoTracker = who.getDependencyTracker();

			// The SMART dependency moves from the replaced parent's tracker to the replacement's.
			ownerTracker.removeDependency( DependencyType.SMART, whoTracker );
			ownerTracker.addDependency( DependencyType.SMART, replacementTracker );

			getOwner().parentReplaced( who, replacement );

			return true;
		} catch ( ClassCastException e ) {
			throw new SubstituteException( (ICanvasObject)this, who, replacement, e );
		}
	}

	@Override
	public void setParent( int index, ICanvasObject parent ) throws SubstituteException {
		// The old parent is captured first so its tracker dependency can be dropped and the owner
		// told of the swap.
		ICanvasObject p = getParentList().get( index );
		super.replaceParent( index, parent );
		line = (ILineObject)getParentList().get( 0 );
		circle = ( IArcObject )getParentList().get( 1 );

		DependencyTracker ownerTracker = getOwner().getDependencyTracker();
		DependencyTracker oldTracker = p.getDependencyTracker();
		DependencyTracker newTracker = parent.getDependencyTracker();

		ownerTracker.removeDependency( DependencyType.SMART, oldTracker );
		ownerTracker.addDependency( DependencyType.SMART, newTracker );
		getOwner().parentReplaced( p, parent );
	}

	@Override
	public void save( StorageWriteNode node ) throws StorageException {
		super.save( node );
		// Only index is written, so data saved here is read back through the "index" branch of the
		// reading constructor.
		node.createChild( "index" ).setInt( index );
		node.createChild( "line" ).put( line );
		node.createChild( "circle" ).put( circle );
	}

	@Override
	public IAnalytics analytics() {
		// Argument 0 substitutes the line as a TangentCurve and argument 1 the arc as an ArcCurve;
		// an unset argument falls back to the live parent.
		return new FunctionCall( 2 ) {
			@Override
			public Vector2D compute() {
				TangentCurve line;
				if ( isArgumentSet( 0 ) )
					line = ( TangentCurve )get( 0 );
				else
					line = CurveLineIntersectionGlue.this.line;

				Vector2D origin = line.getOrigin();
				Vector2D tangent = line.tangent();
				// The line's parameter range takes the place of contains: a hit whose projection
				// scalar falls below min or above max fails with "not on the line", e.g. min 0,
				// max 1 and a projection of 1.5.
				double max = line.getRangeUpper();
				double min = line.getRangeLower();

				ArcCurve circle;
				if ( isArgumentSet( 1 ) )
					circle = ( ArcCurve )get( 1 );
				else
					circle = CurveLineIntersectionGlue.this.circle;

				Vector2D center = circle.getCenter();
				double radius = circle.getRadius();

				Vector2D[] values = GeometryHelper.lineCircleHitsOrdered(
						center.x, center.y, radius, origin.x, origin.y, tangent.x, tangent.y );
				// No hits yields null rather than a failure, unlike a rejected strategy choice or
				// an out-of-range hit.
				if ( values == null || values.length == 0 )
					return null;

				// The glue's own strategy and index are used, so a strategy that keeps state
				// between calls is updated by analytic evaluation as well.
				int resIndex = choiceStrategy.checkIndex( values, CurveLineIntersectionGlue.this.index );
				if ( resIndex < 0 )
					fail( "point not does exist" );
				Vector2D result = values[resIndex];
				double proj = GeometryHelper.projectionScalar( result, origin, tangent );
				if ( proj < min || proj > max )
					fail( "not on the line" );

				return result;
			}
		};
	}
}
