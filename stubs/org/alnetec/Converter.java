// Stands in for the form engine's attribute converter interface (org.alnetec Converter): turns an
// XML attribute into a value of the type a component setter takes.
package org.alnetec;

import org.jdom.Attribute;

public interface Converter {
    /** The value for a setter taking type; the localizer serves text attributes. */
    Object convert(Class type, Attribute attribute, l_2 localizer) throws Exception;

    /** The type this converter produces. */
    Class convertsTo();
}
