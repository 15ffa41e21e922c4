/*
 * Array-backed list of IObjectStateListener instances that forwards four kinds of canvas-object
 * events (change, uid changed, uid changing, hierarchy change) to each listener in registration
 * order. It uses the same identity-based duplicate check, doubling growth and shifting removal as
 * ChangeListenerList. The last three methods are aliases of the firing methods. A listener that
 * throws stops the loop, so the listeners after it are not called.
 */
package rus.sketchpad.helpers;

import java.beans.PropertyVetoException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.InvalidationFlags;

public final class ListenerList {
    private final static Log log = LogFactory.getLog( rus.sketchpad.helpers.ListenerList.class );

    /**
     * Slots 0 to count-1 hold listeners and the remaining slots are null.
     */
    private IObjectStateListener[] listeners;
    private int count;

    public ListenerList() {
        this( 5 );
    }

    public ListenerList( int initialSize ) {
        if( initialSize <= 0 ) {
            throw new IllegalArgumentException( "size should be >0" );
        }
        listeners = new IObjectStateListener[ initialSize ];
        count = 0;
    }

    public void fireObjectChanged( ICanvasObject object, InvalidationFlags kind ) {
        for( int i = 0; i < count; i++ ) {
            listeners[ i ].objectChanged( object, kind );
        }
    }

    public void fireObjectUidChanged( ICanvasObject object, String oldName, String newName ) {
        for( int i = 0; i < count; i++ ) {
            listeners[ i ].objectUidChanged( object, oldName, newName );
        }
    }

    /**
     * A PropertyVetoException from any listener leaves the loop at once and reaches the caller,
     * and later listeners are not told of the rename.
     */
    public void fireObjectUidChanging( ICanvasObject object, String oldName, String newName ) throws PropertyVetoException {
        for( int i = 0; i < count; i++ ) {
            listeners[ i ].objectUidChanging( object, oldName, newName );
        }
    }

    public void fireHierarchyChanged( ICanvasObject object ) {
        for( int i = 0; i < count; i++ ) {
            listeners[ i ].hierarchyChanged( object );
        }
    }

    public void addListener( IObjectStateListener listener ) {
        if( listener == null ) {
            throw new IllegalArgumentException( "Listener can't be null!" );
        }
        // Identity comparison: an instance added again is logged and not stored twice.
        for( int i = 0; i < count; i++ ) {
            if( listeners[ i ] == listener ) {
                log.warn( "duplicate listener:" + listener );
                return;
            }
        }
        ensureCapacity( count + 1 );
        listeners[ count++ ] = listener;
    }

    public boolean removeListener( IObjectStateListener listener ) {
        for( int i = 0; i < count; i++ ) {
            if( listeners[ i ] == listener ) {
                remove( i );
                return true;
            }
        }
        return false;
    }

    private void remove( int index ) {
        // Shifts later listeners down one slot and nulls the last slot; with count 3 and index 0,
        // slots 1 and 2 move to 0 and 1.
        final int toCopy = count - index - 1;
        if( toCopy > 0 ) {
            System.arraycopy( listeners, index + 1, listeners, index, toCopy );
        }
        listeners[ --count ] = null;
    }

    private void ensureCapacity( int capacity ) {
        if( capacity > listeners.length ) {
            // Doubles the required size, for example from 5 slots to 12 on the sixth add.
            final IObjectStateListener[] newArray = new IObjectStateListener[ capacity * 2 ];
            System.arraycopy( listeners, 0, newArray, 0, count );
            listeners = newArray;
        }
    }

    public String toString() {
        // Lists each listener's toString on its own line, or returns "<empty>" when none are
        // registered.
        if( count > 0 ) {
            final StringBuilder result = new StringBuilder();
            for( int i = 0; i < count; i++ ) {
                result.append( listeners[ i ] ).append( '\n' );
            }
            return result.toString();
        } else {
            return "<empty>";
        }
    }

    public void fireInvalidated( ICanvasObject object, InvalidationFlags kind ) {
        fireObjectChanged( object, kind );
    }

    public void fireUidChanged( ICanvasObject object, String oldName, String newName ) {
        fireObjectUidChanged( object, oldName, newName );
    }

    public void fireUidChanging( ICanvasObject object, String oldName, String newName ) throws PropertyVetoException {
        fireObjectUidChanging( object, oldName, newName );
    }
}
