/*
 * Places a point owner on one extremum of a locus parent. validate takes the extrema the locus
 * curve reports, in that order, lets the placement strategy choose a slot starting from the stored
 * index, and marks the owner invalid when no slot is chosen. The locus field mirrors parent slot 0
 * and is saved and loaded together with the index and the strategy. nearestExtremumIndex scans the
 * curve's nodes itself to find the extremum closest to a given point.
 */
package glue;

import java.util.ArrayList;

import app.canvas.factory.MovableCanvasObject;
import app.canvas.factory.PlacementStrategy;
import app.canvas.factory.TrivialStrategy;
import locus.LocusObject;
import rus.sketchpad.helpers.rasterizing.Locus;
import rus.sketchpad.helpers.rasterizing.LocusNode;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class ExtremumPointGlue extends MovableCanvasObject<PointObject> implements ParametricCurveGlue<PointObject> {
	private LocusObject locus;
	private PlacementStrategy choiceStrategy = new TrivialStrategy();
	/**
	 * Slot in the extrema array passed to the strategy; it is not range-checked here.
	 */
	private int index = 0;

	public ExtremumPointGlue( LocusObject locus, int index ) {
		super( "extremum-point-glue" );
		this.locus = locus;
		addParent( locus );
		this.index = index;
	}

	public ExtremumPointGlue( StorageReadNode node ) throws StorageException {
		super( node, "extremum-point-glue" );
		locus = (LocusObject)node.getChild( "locus" ).getObject();
		index = node.getChild( "index" ).getInt( index );
		addParent( locus );
		// A stored strategy replaces the TrivialStrategy default, which is kept when none is
		// stored.
		choiceStrategy = (PlacementStrategy)node.getChild( "choice-strategy" ).getObjectOrDefault( choiceStrategy );
	}

	@Override
	public Class getParentType( int index ) {
		if ( index == 0 )
			return LocusObject.class;
		throw new IllegalArgumentException( "Only index 0 (locus) is supported, but got " + index );
	}

	@Override
	public void validate( InvalidationFlags flags ) {
		Vector2D[] values = extremum( locus.getCurve() );
		// A negative slot from the strategy invalidates the owner instead of moving it.
		int resIndex = choiceStrategy.checkIndex( values, index );
		if ( resIndex >= 0 )
			getOwner().setVector( values[resIndex] );
		else
			getOwner().markInvalid();
	}

	@Override
	public Vector2D transferMovement( int parentIndex, Vector2D movement ) {
		return movement;
	}

	/**
	 * Copies the points of the curve's extrema nodes into an array in list order; an empty list
	 * gives an empty array.
	 */
	public static Vector2D[] extremum( Locus locus ) {
		java.util.List<LocusNode> list = locus.getExtrema();
		java.util.List<Vector2D> res = new ArrayList<Vector2D>( list.size() );
		for ( LocusNode node : list )
			res.add( node.getPoint() );
		return res.toArray( new Vector2D[res.size()] );
	}

	// index of the local y-maximum or y-minimum of the curve that is closest to the given point
	public static int nearestExtremumIndex( LocusObject locus, Vector2D point ) {
		Locus localCurve = locus.getCurve();
		java.util.List<Vector2D> extremum = new ArrayList<Vector2D>();
		Vector2D prevPrevPoint = null;
		Vector2D prevPoint = null;
		double bestDistance = Double.MAX_VALUE;
		int bestIndex = -1;
		// Walks the node chain keeping the two previous points; the middle point of each triple
		// counts when its y is strictly above or strictly below both neighbours. E.g. y values 1,
		// 3, 2 make 3 a maximum, while 1, 3, 3 yield nothing.
		for ( LocusNode node = localCurve.getFirstNode(); node != null; node = node.getNext() ) {
			Vector2D point1 = node.getPoint();
			// A null point breaks the triple, and the scan resumes once three non-null points are
			// held again.
			if ( prevPrevPoint != null && prevPoint != null && point1 != null ) {
				if ( prevPoint.y > prevPrevPoint.y && prevPoint.y > point1.y ) {
					extremum.add( prevPoint );
					double dist = prevPoint.distance( point );
					if ( dist < bestDistance ) {
						bestDistance = dist;
						// The index counts only extrema found by this scan; ties keep the earlier
						// one because the comparison is strict.
						bestIndex = extremum.size() - 1;
					}
				} else if ( prevPoint.y < prevPrevPoint.y && prevPoint.y < point1.y ) {
					extremum.add( prevPoint );
					double dist = prevPoint.distance( point );
					if ( dist < bestDistance ) {
						bestDistance = dist;
						bestIndex = extremum.size() - 1;
					}
				}
			}
			prevPrevPoint = prevPoint;
			prevPoint = node.getPoint();
		}
		// Stays -1 when the curve has fewer than three nodes or no strict extremum.
		return bestIndex;
	}

	@Override
	public boolean doesStrictlyDependsOn( ICanvasObject object ) {
		return locus == object || locus.doesStrictlyDependOn( object );
	}

	@Override
	public void visitParents( IHierarchyVisitor visitor ) {
		visitor.visit( locus );
	}

	@Override
	public boolean isParentsValid() {
		return locus.isValid();
	}

	public LocusObject getLocus() {
		return locus;
	}

	public void setLocus( LocusObject locus ) throws SubstituteException {
		// Goes through setParent so the field is refreshed and the owner is told of the replaced
		// locus.
		setParent( 0, locus );
	}

	@Override
	public IParametricCurveObject getCurve() {
		return getLocus();
	}

	public PlacementStrategy getChoiceStrategy() {
		return choiceStrategy;
	}

	public void setChoiceStrategy( PlacementStrategy choiceStrategy ) {
		this.choiceStrategy = choiceStrategy;
		invalidate();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex( int index ) {
		this.index = index;
		// Changing the index invalidates the glue so validate reruns with the new slot.
		invalidate();
	}

	@Override
	public void setParent( int index, ICanvasObject parent ) throws SubstituteException {
		ICanvasObject lastP = getParentList().get( index );
		super.replaceParent( index, parent );
		// Slot 0 is re-read so the field follows the parent list; the cast rejects a parent that
		// is not a LocusObject.
		locus = (LocusObject)getParentList().get( 0 );
		getOwner().parentReplaced( lastP, parent );
	}

	@Override
	public void save( StorageWriteNode node ) throws StorageException {
		super.save( node );
		node.createChild( "locus" ).put( locus );
		node.createChild( "index" ).setInt( index );
		node.createChild( "choice-strategy" ).put( choiceStrategy );
	}
}
