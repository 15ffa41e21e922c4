// Stands in for SwiXML's layout converter interface (org.swixml.LayoutConverter): builds
// a LayoutManager from a layout attribute or element, and child constraints for that layout.
package org.swixml;

import java.awt.LayoutManager;

import org.jdom.Attribute;
import org.jdom.Element;

public interface LayoutConverter {
    /** The layout name as written in layout="name(args)" or type="name" of a layout element. */
    String getID();

    LayoutManager convertLayoutAttribute(Attribute attr);

    LayoutManager convertLayoutElement(Element element);

    Object convertConstraintsAttribute(Attribute attr);

    Object convertConstraintsElement(Element element);
}
