/*
 * A vector on the canvas, held as an origin and a direction. Both getters call validate before
 * returning. The setters store the value, mark the object invalid when it is null (for the vector,
 * also when it has zero length), and then invalidate it. Labels attach through a VectorLabelGlue,
 * and both values are saved as children.
 */
package geom.vector;

import canvas.CanvasObjectBase;

import richtext.RichText;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.IVectorObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.VectorStyle;

@TypeDescription( description = "/rus/sketchpad/model/impl/geom/vectors/VectorObject.xml" )
public class VectorObject extends CanvasObjectBase implements IVectorObject
{
    /**
     * Null until it is set or loaded; setVector treats null or zero length as invalid.
     */
    private Vector2D vector;
    /**
     * Starts at the zero point until a glue, copy or load sets it.
     */
    private Vector2D origin = Vector2D.ZERO;

    public VectorObject( VectorComponent component, String uid, VectorStyle style,
                         CanvasView restrictions )
    {
        super( component, VectorComponent.VECTOR_TYPE_ID, VectorComponent.NAME, uid, RichText.EMPTY,
               style, restrictions );
    }

    public VectorObject( VectorComponent component, StorageReadNode node ) throws StorageException
    {
        super( component, VectorComponent.VECTOR_TYPE_ID, VectorComponent.NAME, node );
        this.vector = (Vector2D)node.getChild( "vector" ).getObject();
        this.origin = (Vector2D)node.getChild( "origin" ).getObject();
    }

    public void stickLabel( ILabelObject label, Vector2D labelPosition, double distance )
    {
        // Without a position the label goes to the middle of the vector (parameter 0.5); in both
        // cases it is placed on the true side.
        if( labelPosition == null )
        {
            label.setGlue( new VectorLabelGlue( this, 0.5, distance, true ) );
        }
        else
        {
            label.setGlue( new VectorLabelGlue( this, labelPosition, distance, true ) );
        }
    }

    public Vector2D getVector()
    {
        this.validate();
        return vector;
    }

    public void setVector( Vector2D vector )
    {
        // Stored even when unusable, so the value stays readable while the object is marked
        // invalid.
        this.vector = vector;
        if( vector == null || vector.labs() == 0 )
        {
            this.markInvalid();
        }
        this.invalidate();
    }

    public Vector2D getOrigin()
    {
        this.validate();
        return origin;
    }

    public void setOrigin( Vector2D origin )
    {
        this.origin = origin;
        if( origin == null )
        {
            this.markInvalid();
        }
        this.invalidate();
    }

    public void save( StorageWriteNode node ) throws StorageException
    {
        super.save( node );
        node.createChild( "vector" ).put( vector );
        node.createChild( "origin" ).put( origin );
    }
}
