// Stands in for SwiXML's layout converter library (org.swixml.LayoutConverterLibrary): layout
// converters registered by layout class and found by class or by their id.
package org.swixml;

import java.util.HashMap;
import java.util.Map;

public class LayoutConverterLibrary {
    private static final LayoutConverterLibrary INSTANCE = new LayoutConverterLibrary();

    private final Map<Class, LayoutConverter> byClass = new HashMap<Class, LayoutConverter>();
    private final Map<String, LayoutConverter> byId = new HashMap<String, LayoutConverter>();

    private LayoutConverterLibrary() {
    }

    public static LayoutConverterLibrary getInstance() {
        return INSTANCE;
    }

    /** Registers the converter for a layout class; it is also found by its id. */
    public synchronized void register(Class layoutClass, LayoutConverter converter) {
        byClass.put(layoutClass, converter);
        byId.put(converter.getID().toLowerCase(), converter);
    }

    /** The converter of a layout class or of its nearest registered superclass; null when none. */
    synchronized LayoutConverter getLayoutConverter(Class layoutClass) {
        for (Class c = layoutClass; c != null; c = c.getSuperclass()) {
            LayoutConverter converter = byClass.get(c);
            if (converter != null) {
                return converter;
            }
        }
        return null;
    }

    synchronized LayoutConverter getLayoutConverterByID(String id) {
        return id == null ? null : byId.get(id.toLowerCase());
    }
}
