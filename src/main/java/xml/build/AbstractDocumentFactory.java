package xml.build;

import java.lang.reflect.Method;

import org.jdom.DocType;
import org.jdom.JDOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * Base document factory.
 *
 */
public abstract class AbstractDocumentFactory implements XmlDocumentFactory {
    /**
     * Factory method creating a new empty document. Implementors must override.
     *
     * @throws org.jdom.JDOMException
     *          when the document can't be created
     */
    public abstract Document createDocument() throws JDOMException;

    /**
     * Without a doctype an empty document is returned; otherwise a document
     *   whose doctype and root element follow the given doctype.
     */
    public Document buildDocument(DocType docType) throws JDOMException {
        if (docType == null) {
            return createDocument();
        } else {
            // A first document is created only to obtain its DOMImplementation, and is then
            // discarded.
            DOMImplementation impl = createDocument().getImplementation();
            DocumentType domDT = impl.createDocumentType(docType
                                                         .getElementName(),
                                                         docType.getPublicID(),
                                                         docType.getSystemID());
            // The internal subset has to be on the DocumentType before the document is built from
            // it.
            applyInternalSubset(domDT, docType.getInternalSubset());
            // The root element takes the doctype's element name, in the fixed namespace URI given
            // here.
            return impl.createDocument("http://temporary", docType
                                       .getElementName(), domDT);
        }
    }


    /**
     * Sets the internal subset through reflection, as not every DOM
     *   implementation offers setInternalSubset.
     */
    protected void applyInternalSubset(DocumentType documentType,
                                       String internalSubset) {
        // With no subset or no doctype there is nothing to set.
        if ((internalSubset == null) || (documentType == null)) {
            return;
        }
        // Any failure, including a DOM without setInternalSubset, leaves the doctype without its
        // subset and is not reported.
        try {
            // The String class is cached lazily in a static field; concurrent first calls may each
            // look it up, which yields the same class.
            Method m =
                    documentType.getClass().getMethod("setInternalSubset",
                                                      stringClass == null ?
                                                              (stringClass =
                                                                      classForName("java.lang.String"))
                                                                      :
                                                              stringClass);
            Object[] param = new Object[1];
            param[0] = internalSubset;
            m.invoke(documentType, param);
        } catch (Exception ex) {
            // Ignore any errors
        }
    }

    static Class stringClass;

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown as an Error, not a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
