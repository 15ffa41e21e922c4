package app.polygon;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.FunctionCall;

import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.INamedGlue;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class PointsGlue extends MovableCanvasObject implements INamedGlue {
	
    /**
     * Points, represent the bounding points.
     */
    protected List points = new ArrayList();
    
    private final transient ArrayList vectors = new ArrayList();
    
    public PointsGlue( List points ) {
        super( FilledPolygonType.POINTS_GLUE_TYPE_ID );
        for ( Iterator i = points.iterator(); i.hasNext(); ) {
            final IPointObject point = (IPointObject) i.next();
            // Each point is registered as a parent in list order, so parent index i matches
            // points.get(i).
            addParent( point ); this.points.add( point );
        }
    }
    
    public PointsGlue( StorageReadNode node ) throws StorageException {
        super( node, FilledPolygonType.POINTS_GLUE_TYPE_ID );
        for ( Iterator i = ((List) node.getChild( "points" ).getObject()).iterator(); i.hasNext(); ) {
            final IPointObject point = (IPointObject) i.next();
            // The order is kept on load so that stored parent indices still match the points list.
            this.points.add( point ); addParent( point );
        }
    }
    
    /**
     * Retrieve type of ICanvasObject that must be attached as parent to this
     * glue on specified index.
     * @param index Index of parent.
     * @return Type of ICanvasObject.
     */
    public Class getParentType( int index ) {
        // Every valid slot holds a point; the bound follows the current number of points.
        if ( index < 0 || index >= points.size() )
            throw new IllegalArgumentException( "Index should be >=0 && <" + points.size() + ", but got " + index ); 
        return IPointObject.class;
    }
    
    /**
     * Return true, if this glue strictly dependant on <code>object</code>,
     * i.e. <code>object</code> is one of its points or one of its points
     * strictly depends on it.
     * 
     * @param object Object.
     * @return True, if this glue depends on <code>object</code>. False otherwise.
     */
    public boolean doesStrictlyDependsOn( ICanvasObject object ) {
        for ( Iterator i = points.iterator(); i.hasNext(); ) {
            final IPointObject point = (IPointObject) i.next();
            if ( object == point || point.doesStrictlyDependOn( object ) ) return true;
        }
        return false;
    }
    
    /**
     * Use the vistor pattern to visit all parents that are immediately
     * connected to this object.
     * @param visitor Visitor.
     */
    public void visitParents( IHierarchyVisitor visitor ) {
        if ( !points.isEmpty() )        
            for ( Iterator i = points.iterator(); i.hasNext(); )
                visitor.visit( (IPointObject) i.next() );
    }
    
    /**
     * @see rus.sketchpad.model.IGlue#isParentsValid()
     */
    public boolean isParentsValid() {
        for ( Iterator i = points.iterator(); i.hasNext(); ) {
            final IPointObject point = (IPointObject) i.next(); 
            if ( !point.isValid() ) return false;
        }
        return true;
    }
    
    /**
     * Rebuilds the vectors and the closed area of the owning polygon from the
     * current points.
     * 
     * @param flags Flags.
     */
    public void validate( InvalidationFlags flags ) {
        vectors.clear();
        vectors.ensureCapacity( points.size() );
        GeneralPath gp = new GeneralPath( Path2D.WIND_NON_ZERO, points.size() );
        // At least one point is required; an empty list makes get(0) throw. The first point is
        // also the moveTo target, so it is drawn once more as a zero-length lineTo.
        Vector2D vector = ((IPointObject) points.get( 0 )).getVector();
        gp.moveTo( (float) vector.x, (float) vector.y );
        for ( Iterator i = points.iterator(); i.hasNext(); ) {
            Vector2D v = ((IPointObject) i.next()).getVector();
            vectors.add( v ); gp.lineTo( (float) v.x, (float) v.y );
        }
        gp.closePath(); 
        // The same vectors list is handed to the owner, which copies its contents, so clearing it
        // on the next validate does not change the polygon's points.
        vectors.trimToSize();
        FilledPolygon area = (FilledPolygon) getOwner();
        // The owner must be a FilledPolygon; its points and area are both replaced from the same
        // pass.
        area.setPoints( vectors ); area.setArea( new Area( gp ) );
    }

    /**
     * @see rus.sketchpad.model.IGlue#analytics()
     */
    public IAnalytics analytics() {
        return new FunctionCall( points.size() ) {
            public Area compute() {
                int npoints = PointsGlue.this.points.size();
                GeneralPath gp = new GeneralPath( Path2D.WIND_NON_ZERO, npoints );
                Vector2D vector;
                // A set argument overrides the live point position at that index, so the area can
                // be computed for trial positions without moving the points.
                if ( isArgumentSet( 0 ) ) vector = (Vector2D) get( 0 ); 
                else vector = ((IPointObject) PointsGlue.this.points.get( 0 )).getVector();
                gp.moveTo( (float) vector.x, (float) vector.y );
                for ( int i = 0; i < npoints; ++i ) {
                    if ( isArgumentSet( i ) ) vector = (Vector2D) get( i ); 
                    else vector = ((IPointObject) PointsGlue.this.points.get( i )).getVector();
                    gp.lineTo( (float) vector.x, (float) vector.y );
                }
                return new Area( gp );
            }
        };
    }
    
    
    /*
     * @see rus.sketchpad.model.IMovableObject#transferMovement(int, rus.sketchpad.model.Vector2D)
     */
    public Vector2D transferMovement( int arg, Vector2D movement ) {
        // Movement is passed through unchanged for every argument.
        return movement;
    }
    
    /**
     * Assign an ICanvasObject to one of the parent slots and notifies the
     * owning polygon about the replaced parent.
     * @param index Parent index
     * @param parent Parent
     */
    public void setParent( int index, ICanvasObject parent ) throws SubstituteException {
        // The old parent is read before substitution so the owner can be told which object it
        // replaced.
        ICanvasObject substituted = getParentObjects().get( index );
        super.substituteParent( index, parent );       
        // The points list is kept in step with the parent slots so index i still refers to the
        // same object in both.
        points.set( index, (IPointObject) parent );
        ((FilledPolygon) getOwner()).parentReplaced( substituted, parent );
    }
    
    public void save( StorageWriteNode node ) throws StorageException {
        super.save( node );
        node.createChild( "points" ).put( points );
    }
    
    /*
     * @see rus.sketchpad.model.INamedGlue#name()
     */
    public String name() {
        return FilledPolygonType.NAME;
    }
    
    public List getVectors() {
        return Collections.unmodifiableList( vectors );
    }
    
    public List getPoints() {
        return Collections.unmodifiableList( points );
    }

    /*
     * @see rus.sketchpad.model.IGlue#setParent(int, java.lang.Object)
     */
    public void setParent( int index, Object object ) throws SubstituteException {
        setParent( index, (ICanvasObject) object );
    }
}
