package xml.build;

import org.jdom.DocType;
import org.jdom.JDOMException;
import org.w3c.dom.Document;

/**
 * Creates new DOM <code>Document</code> objects.
 */
public interface XmlDocumentFactory {
    /**
     * Generates a new <code>Document</code> object based on the
     *   {@link DocType} specified.
     *
     * @param docType doctype of the new document, may be null
     * @return org.w3c.dom document
     * @throws org.jdom.JDOMException
     *          when errors occur in document generation
     */
    Document buildDocument(DocType docType) throws JDOMException;
}
