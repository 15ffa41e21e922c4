// Stands in for JDOM's SAX document builder under its short name (a = build from a stream);
// handed on to the served org.jdom.input.SAXBuilder.
package org.jdom.input;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.JDOMException;

public class b_2 extends SAXBuilder {
    public Document a(InputStream in) throws JDOMException, IOException {
        return build(in);
    }
}
