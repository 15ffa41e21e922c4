// Stands in for SwiXML's attribute converter interface (org.swixml.Converter): turns an
// XML attribute into a value of the type a component setter takes.
package org.swixml;

import org.jdom.Attribute;

public interface Converter {
    /** The value for a setter taking type; the localizer serves text attributes. */
    Object convert(Class type, Attribute attribute, Localizer localizer) throws Exception;

    /** The type this converter produces. */
    Class convertsTo();
}
