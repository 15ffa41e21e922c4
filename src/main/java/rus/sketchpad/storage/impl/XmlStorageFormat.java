/*
 * Saves and loads a storage tree as one XML document through the reader and writer that a
 * ProjectContext supplies. Saving converts the tree into a JDOM element named by rootElementName
 * and prints it. Loading parses the stream and converts the root element back into the given node,
 * and getRoot does this into a fresh in-memory tree.
 */
package rus.sketchpad.storage.impl;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import rus.sketchpad.helpers.ProjectContext;
import rus.sketchpad.storage.StorageDocument;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageTreeNode;

/**
 * Class implements document storage using xml-based file
 */
public class XmlStorageFormat implements StorageDocument {
    private static final Log log = LogFactory.getLog(XmlStorageFormat.class);

    private final ProjectContext source;
    /**
     * Always set to "root" by the constructor; protected so subclasses can read it.
     */
    protected final String rootElementName;

    public XmlStorageFormat(ProjectContext source) {
        this.source = source;
        rootElementName = "root";
    }

    public void save2(StorageTreeNode node) throws StorageException {
        final Element cp = new Element(rootElementName);
        new XmlStorageSerializer().writeNode(node, cp);
        serialize(cp, source);
    }

    /**
     * Prints indented output with the XML declaration and encoding kept. The writer is closed on
     * every path, and a close failure is only logged, so it cannot replace an output error already
     * being thrown.
     */
    public static void serialize(Element cp, ProjectContext source) throws StorageException {
        XMLOutputter xmlWriter = new XMLOutputter();
        Format prettyFormat = Format.getPrettyFormat();
        // This only labels the declaration; the actual bytes depend on how the context's character
        // writer encodes its output.
        prettyFormat.setEncoding("UTF-8");
        prettyFormat.setOmitDeclaration(false);
        prettyFormat.setOmitEncoding(false);
        xmlWriter.setFormat(prettyFormat);

        Writer writer = source.getWriter();
        try {
            xmlWriter.output(cp, writer);
        } catch (IOException e) {
            throw new StorageException("IO error while trying to serialize to " + source, e);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                log.error("Error while closing", e);
            }
        }
    }

    /**
     * Each call parses the source again and returns a separate RAMStorage, so changes to one
     * returned tree do not affect another.
     */
    public StorageTreeNode getRoot() throws StorageException {
        RAMStorage storage = new RAMStorage();
        load2(storage);
        return storage;
    }

    /**
     * IO and parse errors are wrapped in a StorageException that names the source. The reader is
     * closed in every case, and close failures are only logged.
     */
    public void load2(StorageTreeNode node) throws StorageException {
        Reader reader = source.getReader();
        try {
            SAXBuilder builder = new SAXBuilder();
            // external entities are not resolved
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = builder.build(reader);
            new XmlStorageSerializer().readNode(document.getRootElement(), node);
        } catch (IOException e) {
            throw new StorageException("IO error while building doc from " + source, e);
        } catch (JDOMException e) {
            throw new StorageException("JDOM error while building doc from " + source, e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                log.error("Error while closing", e);
            }
        }
    }
}
