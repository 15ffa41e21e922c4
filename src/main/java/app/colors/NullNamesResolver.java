/*
 * Resolver that knows no names: hasName is false, resolve yields null, every sub-resolver is this
 * same shared INSTANCE, and listeners are dropped.
 */
package app.colors;

import javax.swing.event.ChangeListener;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;

public class NullNamesResolver implements NamesResolver{

    public static final NamesResolver INSTANCE = new NullNamesResolver();

    private NullNamesResolver(){}


    public boolean hasName(String name) {
        return false;
    }

    public RichText resolve(String name, ObjectFormatter formatter) {
        return null;
    }

    public NamesResolver subResolver(String prefix){
        return this;
    }

    public void addChangeListener(String name, ChangeListener l) {

    }
}
