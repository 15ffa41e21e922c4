/*
 * Storage node that writes Visibility.HIDDEN as Visibility.SUPERHIDDEN and creates its child nodes
 * as the same type, so the substitution applies throughout the tree.
 */
package rus.sketchpad.helpers;

import rus.sketchpad.model.Visibility;
import rus.sketchpad.storage.impl.RAMStorage;

public class ModelStorageWrapper extends RAMStorage {

    @Override
    public void put( Object value ) {
        if( value == Visibility.HIDDEN ) {
            super.put( Visibility.SUPERHIDDEN );
        } else {
            super.put( value );
        }
    }

    @Override
    protected RAMStorage newChild() {
        return new ModelStorageWrapper();
    }
}
