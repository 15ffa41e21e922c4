/*
 * Array-backed list of Swing ChangeListeners that calls them in registration order. Adding checks
 * identity, so each listener appears at most once. The array doubles when full. Removing shifts
 * the later entries down and nulls the freed slot. The many firing methods are aliases that all
 * end in fireStateChanged(ChangeEvent), most of them through fireChange(Object). The class has no
 * synchronisation.
 */
package rus.sketchpad.helpers;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ChangeListenerList {

    private final static Log log = LogFactory.getLog( rus.sketchpad.helpers.ChangeListenerList.class );

    /**
     * Slots 0 to count-1 hold listeners and the remaining slots are null.
     */
    private ChangeListener[] listeners;
    private int count;

    public ChangeListenerList() {
        this( 5 );
    }

    public ChangeListenerList( int initialSize ) {
        if( initialSize <= 0 ) {
            // Zero or negative sizes are rejected, so the array always has at least one slot.
            throw new IllegalArgumentException( "size should be >0" );
        }
        listeners = new ChangeListener[ initialSize ];
        count = 0;
    }

    public void fireStateChanged( final ChangeEvent e ) {
        for( int i = 0; i < count; i++ ) {
            listeners[ i ].stateChanged( e );
        }
    }

    public void fireChange( final Object source ) {
        // The event is created only when at least one listener is registered, so firing an empty
        // list costs nothing.
        if( count > 0 ) {
            fireStateChanged( new ChangeEvent( source ) );
        }
    }

    /**
     * Same as fireStateChanged(ChangeEvent).
     */
    public void fireEvent( final ChangeEvent e ) {
        fireStateChanged( e );
    }

    /**
     * Same as fireChange(Object): the event's source is the given object.
     */
    public void fireStateChanged( final Object source ) {
        fireChange( source );
    }

    public void addListener( ChangeListener listener ) {
        if( listener == null ) {
            throw new IllegalArgumentException( "Listener can't be null!" );
        }
        // Duplicates are found by identity (==), not equals; a repeated add logs a warning and
        // leaves the list as it was, so that listener is still notified once.
        for( int i = 0; i < count; i++ ) {
            final ChangeListener l = listeners[ i ];
            if( l == listener ) {
                log.warn( "repeated listener:" + l );
                return;
            }
        }
        ensureCapacity( count + 1 );
        listeners[ count++ ] = listener;
    }

    /**
     * Returns false when the listener is absent; because duplicates are never stored, removing the
     * first match removes it completely.
     */
    public boolean removeListener( ChangeListener listener ) {
        for( int i = 0; i < count; i++ ) {
            if( listeners[ i ] == listener ) {
                remove( i );
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a copy of the registered listeners.
     *
     * @return listeners array
     */
    public ChangeListener[] getListeners() {
        // The copy has exactly count entries, so changes to the returned array do not affect the
        // list.
        final ChangeListener[] copy = new ChangeListener[ count ];
        System.arraycopy( listeners, 0, copy, 0, copy.length );
        return copy;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    private void remove( int index ) {
        // Example: with count 4 and index 1, toCopy is 2, so entries 2 and 3 move to slots 1 and 2
        // and slot 3 is nulled, releasing the reference.
        final int toCopy = count - index - 1;
        if( toCopy > 0 ) {
            System.arraycopy( listeners, index + 1, listeners, index, toCopy );
        }
        listeners[ --count ] = null;
    }

    private void ensureCapacity( int capacity ) {
        if( capacity > listeners.length ) {
            // Grows to twice the needed size: with the default 5 slots, the sixth add needs 6 and
            // gets a 12-slot array.
            final ChangeListener[] newArray = new ChangeListener[ capacity * 2 ];
            System.arraycopy( listeners, 0, newArray, 0, count );
            listeners = newArray;
        }
    }

    public String toString() {
        return "CLList(" + count + ')';
    }

    /**
     * Same as fireStateChanged(ChangeEvent).
     */
    public void fire( final ChangeEvent e ) {
        fireStateChanged( e );
    }

    /**
     * Same as fireChange(Object).
     */
    public void fireChanged( final Object source ) {
        fireChange( source );
    }

    /**
     * This method and the two after it are further aliases of fireChange(Object).
     */
    public void notifyListeners( final Object source ) {
        fireChange( source );
    }

    public void notifyChanged( final Object source ) {
        fireChange( source );
    }

    public void fireStateChangedFrom( final Object source ) {
        fireChange( source );
    }

    /**
     * Same as addListener.
     */
    public void add( ChangeListener listener ) {
        addListener( listener );
    }

    /**
     * Same as removeListener.
     */
    public boolean remove( ChangeListener listener ) {
        return removeListener( listener );
    }
}
