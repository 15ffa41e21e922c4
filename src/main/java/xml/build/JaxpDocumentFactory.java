/*
 * Creates an empty DOM document by calling the JAXP builder factory and builder through
 * reflection, and wraps any failure in a JDOMException.
 */
package xml.build;

import org.jdom.JDOMException;
import org.w3c.dom.Document;

/**
 * Implementation using only public JAXP API, accessed through reflection.
 *
 */
public class JaxpDocumentFactory extends AbstractDocumentFactory {
    /**
     * Creates a new empty <code>Document</code> object.
     */
    @Override
    public Document createDocument() throws JDOMException {
        try{
            // Presence check only; if the class is absent, the failure becomes a JDOMException.
            Class.forName("javax.xml.transform.Transformer");
            Class clDBF = Class.forName("javax.xml.parsers.DocumentBuilderFactory");
            // A null argument array means a no-argument lookup and call; newInstance is static, so
            // it is invoked on null.
            Object dbf = clDBF.getMethod("newInstance", null).invoke(null, null);
            Object db = clDBF.getMethod("newDocumentBuilder", null).invoke(dbf, null);
            Class clDB = db.getClass();
            Object doc = clDB.getMethod("newDocument", null).invoke(db, null);
            return (Document)doc;
        }catch(Exception ex) {
            throw new JDOMException("Reflection failed while creating new JAXP document", ex);
        }
    }
}
