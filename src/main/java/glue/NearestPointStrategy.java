/*
 * Placement strategy that ignores the requested index, picks the variant nearest a remembered
 * location and then remembers that variant, so each choice follows the candidate closest to the
 * previous one. The location is saved under "nearest-to" and read back with the zero vector as
 * default.
 */
package glue;

import java.util.Arrays;
import java.util.Comparator;

import app.canvas.factory.PlacementStrategy;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.Storable;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class NearestPointStrategy implements PlacementStrategy, Storable {
    private transient Vector2D location;

    public NearestPointStrategy( Vector2D location ) {
        this.location = location;
    }

    public NearestPointStrategy( StorageReadNode node ) throws StorageException {
        location = (Vector2D)node.getChild( "nearest-to" ).getObjectOrDefault( Vector2D.ZERO );
    }

    public void setLocation( Vector2D location ) {
        this.location = location;
    }

    public Vector2D getLocation() {
        return location;
    }

    @Override
    public void attach( Object glue ) {
    }

    @Override
    public int checkIndex( Vector2D[] variants, int value ) {
        // No variants gives -1, which the glues treat as no point.
        if ( variants.length == 0 )
            return -1;
        // A copy is sorted so the caller's array, and with it the returned index, keeps its order.
        // E.g. location (4,0) with variants (0,0) and (5,0): squared distances 16 and 1, so (5,0)
        // wins, index 1 is returned and the location becomes (5,0).
        Vector2D[] sorted = new Vector2D[variants.length];
        System.arraycopy( variants, 0, sorted, 0, variants.length );
        Arrays.sort( sorted, new Comparator() {
            public int compareDistance( Vector2D lhs, Vector2D rhs ) {
                return Double.compare( lhs.distance2( location ), rhs.distance2( location ) );
            }

            @Override
            public int compare( Object o1, Object o2 ) {
                return compareDistance( (Vector2D)o1, (Vector2D)o2 );
            }
        } );
        Vector2D nearest = sorted[0];
        // the chosen point becomes the reference for the next choice
        location = nearest;
        // indexOf returns the first position in the original order whose element equals the
        // nearest variant.
        return Arrays.asList( variants ).indexOf( nearest );
    }

    @Override
    public String getTypeID() {
        return "continuity-choose-strategy";
    }

    @Override
    public void save( StorageWriteNode node ) throws StorageException {
        node.createChild( "nearest-to" ).put( location );
    }
}
