/*
 * Glue that places a label beside a vector. parameter picks a point along the vector, 0 at its
 * origin and 1 at its tip, and distance with side push the label that far off the line to one side
 * or the other. validate moves the owning Label to that spot, move turns a drag into a new
 * parameter by projecting onto the vector, and attach, detach and setParent keep a presentation
 * dependency from the label on the vector. The single parent is the vector; parameter, distance
 * and side are saved as separate children.
 */
package geom.vector;

import labels.AbstractLabelGlue;
import labels.Label;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.IVectorObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

@TypeDescription(
    description = "/rus/sketchpad/model/impl/geom/vectors/VectorLabelGlue.xml"
)
public class VectorLabelGlue extends AbstractLabelGlue
{
    protected IVectorObject vectorParent;

    /**
     * Fraction along the vector; setParameter accepts only values from 0 to 1.
     */
    protected double parameter;
    /**
     * Side of the line: true adds the perpendicular offset and false subtracts it.
     */
    protected boolean side;
    /**
     * Offset from the line in screen units, converted to logical units in getLocation.
     */
    protected double distance;

    public VectorLabelGlue( final IVectorObject vectorParent, final double parameter,
                            final double distance, final boolean side )
    {
        super( VectorComponent.VECTOR_LABEL_GLUE_TYPE_ID );
        this.vectorParent = vectorParent;
        this.parameter = parameter;
        this.side = side;
        this.distance = distance;

        addParent( vectorParent );
    }

    public VectorLabelGlue( final IVectorObject vectorParent, final Vector2D point,
                            final double distance, final boolean side )
    {
        super( VectorComponent.VECTOR_LABEL_GLUE_TYPE_ID );
        this.vectorParent = vectorParent;
        // vectorParent must already be set because toParametric reads it. A projection outside
        // 0..1 is ignored, which leaves parameter at its default of 0.
        this.setParameter( toParametric( point ) );
        this.side = side;
        this.distance = distance;

        addParent( vectorParent );
    }

    public VectorLabelGlue( StorageReadNode node ) throws StorageException
    {
        super( node, VectorComponent.VECTOR_LABEL_GLUE_TYPE_ID );
        this.vectorParent = (IVectorObject)node.getChild( "vector" ).getObject();
        this.parameter = node.getChild( "parameter" ).getDouble();
        this.distance = node.getChild( "distance" ).getDouble();
        this.side = node.getChild( "side" ).getBoolean();
        addParent( vectorParent );
    }

    public void attach( Label label )
    {
        super.attach( label );
        final DependencyTracker labelDt = label.getDependencyTracker();
        final DependencyTracker vectorDt = vectorParent.getDependencyTracker();
        // The label's presentation now depends on the vector's tracker; detach removes this same
        // dependency.
        labelDt.addDependency( DependencyType.PRESENTATION, vectorDt );
    }

    public void detach()
    {
        // Undoes the dependency added in attach, before super.detach runs.
        final DependencyTracker labelDt = ((Label)this.getOwner()).getDependencyTracker();
        final DependencyTracker vectorDt = vectorParent.getDependencyTracker();
        labelDt.removeDependency( DependencyType.PRESENTATION, vectorDt );
        super.detach();
    }

    public Vector2D move( Vector2D diff )
    {
        // Returns the movement actually applied, which can differ from diff. Example: a drag past
        // the tip projects above 1, setParameter rejects it, the location stays put and a zero
        // diff is returned.
        final Vector2D origin = getLocation();
        Vector2D newOrigin = origin.translate( diff );
        this.setParameter( toParametric( newOrigin ) );
        newOrigin = this.getLocation();
        return newOrigin.diff( origin );
    }

    private double toParametric( Vector2D point )
    {
        return GeometryHelper.projectionScalar( point, vectorParent.getOrigin(),
                                                         vectorParent.getVector() );
    }

    public double getParameter()
    {
        return parameter;
    }

    public void setParameter( double parameter )
    {
        // Out-of-range values are dropped silently, which keeps the previous parameter and fires
        // nothing.
        if( parameter >= 0 && parameter <= 1 )
        {
            this.parameter = parameter;
            this.fireChanged();
        }
    }

    public boolean isSide()
    {
        return side;
    }

    public void setSide( boolean side )
    {
        this.side = side;
        this.fireChanged();
    }

    public double getDistance()
    {
        return distance;
    }

    public void setDistance( double distance )
    {
        this.distance = distance;
        this.fireChanged();
    }

    public Class getParentType( int index )
    {
        if( index == 0 )
            return IVectorObject.class;
        else
            throw new IllegalArgumentException( "Index should be 0, but got " + index );
    }

    public void validate( InvalidationFlags flags )
    {
        super.validate( InvalidationFlags.ALL );
        Label owner = (Label)this.getOwner();

        Vector2D newOrigin = getLocation();
        // With no location the label is marked invalid instead of being moved.
        if( newOrigin == null )
            owner.markInvalid();
        else
            owner.setOrigin( newOrigin );
    }

    protected Vector2D getLocation()
    {
        // Point on the line, the origin plus the vector scaled by parameter; for example, origin
        // (0,0), vector (4,2) and parameter 0.5 give (2,1).
        Vector2D locationOnLine = vectorParent.getOrigin()
                .translate( vectorParent.getVector().mul( this.parameter ) );
        if( locationOnLine == null )
            return null;
        // Unit normal of the vector, the direction in which the label is pushed off the line.
        Vector2D normDir = vectorParent.getVector().perpend().norm();

        final Label label = (Label)this.getOwner();
        // label offset is given in screen units, convert it to logical ones
        ScreenSize screenSize = label.getOwner().getSpace().scaleToLogical( distance, distance );
        // Example: at (2,1) with unit normal (0,1) and a logical offset of 3, side true gives
        // (2,4) and false gives (2,-2).
        if( this.side )
        {
            return new Vector2D( locationOnLine.x + normDir.x * screenSize.width,
                                 locationOnLine.y + normDir.y * screenSize.height );
        }
        else
        {
            return new Vector2D( locationOnLine.x - normDir.x * screenSize.width,
                                 locationOnLine.y - normDir.y * screenSize.height );
        }
    }

    public boolean isParentsValid()
    {
        return vectorParent.isValid();
    }

    public Vector2D transferMovement( int parentIndex, Vector2D diff )
    {
        // Parent movement never carries the label along here; validate repositions it from the
        // vector instead.
        return Vector2D.ZERO;
    }

    public void setParent( int index, ICanvasObject parent ) throws SubstituteException
    {
        // Read before the replacement, for parentReplaced and the dependency swap.
        final ICanvasObject oldParent = getParents().get( index );
        super.replaceParent( index, parent );
        vectorParent = (IVectorObject)getParents().get( 0 );
        ((Label)this.getOwner()).parentReplaced( oldParent, parent );

        // Only a real swap moves the presentation dependency from the old vector's tracker to the
        // new one.
        if( oldParent != parent )
        {
            final DependencyTracker labelDt = ((Label)this.getOwner()).getDependencyTracker();
            final DependencyTracker newVectorDt = parent.getDependencyTracker();
            final DependencyTracker oldVectorDt = oldParent.getDependencyTracker();
            labelDt.removeDependency( DependencyType.PRESENTATION, oldVectorDt );
            labelDt.addDependency( DependencyType.PRESENTATION, newVectorDt );
        }
    }

    public ILabelable getParent()
    {
        return vectorParent;
    }

    public void save( StorageWriteNode node ) throws StorageException
    {
        super.save( node );
        StorageWriteNode child = node.createChild( "vector" );
        child.put( vectorParent );

        child = node.createChild( "parameter" );
        child.setDouble( parameter );

        child = node.createChild( "distance" );
        child.setDouble( distance );

        child = node.createChild( "side" );
        child.setBoolean( side );
    }
}
