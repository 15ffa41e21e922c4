/*
 * Glue for a vector with no parents: the owning VectorObject keeps its own origin and vector, a
 * drag shifts that origin directly, and analytics reports the stored vector.
 */
package geom.vector;

import app.canvas.factory.GlueBase;
import app.geometry.curve.FunctionCall;

import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;

public class EmptyVectorGlue extends GlueBase
{
    public EmptyVectorGlue()
    {
        super( VectorComponent.EMPTY_GLUE_TYPE_ID );
    }

    public EmptyVectorGlue( StorageReadNode node ) throws StorageException
    {
        super( node, VectorComponent.EMPTY_GLUE_TYPE_ID );
    }

    public Vector2D move( Vector2D diff )
    {
        // Moves the owner's origin by the whole diff and reports all of it as applied; for
        // example, origin (1,2) with diff (3,-1) becomes (4,1).
        final Vector2D origin = ((VectorObject)this.getOwner()).getOrigin();
        ((VectorObject)this.getOwner()).setOrigin( origin.translate( diff ) );

        return diff;
    }

    public IAnalytics analytics()
    {
        // A zero-argument FunctionCall whose compute reads the owner's vector at each call, so
        // later changes are seen.
        return new FunctionCall( 0 )
        {
            public Vector2D compute()
            {
                return ((VectorObject)EmptyVectorGlue.this.getOwner()).getVector();
            }
        };
    }
}
