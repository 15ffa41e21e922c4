/*
 * Resolves names to rich text from one flat in-memory map and tells per-name change listeners when
 * a name is registered. The formatter passed to resolve is not used. Every sub-resolver request
 * returns this same instance, so nested names share a single namespace.
 */
package rus.sketchpad.helpers.expressions.editorkit;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.ChangeListener;

import richtext.AbstractNamesResolver;
import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;
import rus.sketchpad.helpers.ChangeListenerList;

public final class NamesResolverImpl extends AbstractNamesResolver {

    private final Map map = new HashMap();
    private final Map changeListeners = new HashMap();

    /**
     * Registering replaces any earlier value for the name. Listeners for that name fire only if
     * some were added before, and this resolver is passed to them.
     */
    public void register(String name, RichText value) {
        map.put(name, value);
        final ChangeListenerList list = (ChangeListenerList) changeListeners.get(name);
        if (list != null) {
            list.fireChange(this);
        }
    }

    public boolean hasName(String name) {
        return map.containsKey(name);
    }

    public RichText resolve(String name, ObjectFormatter formatter) {
        return (RichText) map.get(name);
    }

    /**
     * Listeners may be added for a name before it is registered, because the list for a name is
     * created the first time it is needed.
     */
    public void addChangeListener(String name, ChangeListener listener) {
        ChangeListenerList list = (ChangeListenerList) changeListeners.get(name);
        if(list == null) {
            list = new ChangeListenerList(3);
            changeListeners.put(name, list);
        }
        list.addListener(listener);
    }

    public NamesResolver subResolver(String name) {
        return this;
    }

}
