/*
 * Converts StorageTreeNode trees to JDOM elements and back. writeNode copies the node's attributes
 * into the storage namespace, then picks a writer by the "type" attribute. A node holding a value
 * becomes a "value" attribute or element text. Other nodes recurse into child elements named
 * "item", "entry" or after each child's name, and sub-nodes go into a nested "storage" element.
 * readNode reverses this: it first copies namespaced attributes so the type is known, then
 * dispatches the same way. The text formats for most value kinds come from StorageValues.
 */
package rus.sketchpad.storage.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.Element;

import rus.sketchpad.helpers.EnumType;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageTreeNode;
import rus.sketchpad.storage.StorageValues;

/**
 * Stateless apart from the logger; most writers and readers are protected, so a subclass can
 * change how a single kind is written or read.
 */
public class XmlStorageSerializer {
    private static final Log log = LogFactory.getLog(XmlStorageSerializer.class);

    /**
     * Dispatch checks hasValue first. A node holding a value whose type is missing or is list,
     * collection or map reaches the IllegalArgumentException branch. A node without a value whose
     * type is anything else, including none, is written as named children.
     */
    public void writeNode(StorageTreeNode node, Element container) throws StorageException {
        container.addNamespaceDeclaration(StorageValues.STORAGE_NAMESPACE);
        String type = node.getAttribute("type");
        Iterator attrNames = node.attributeNames();
        while (attrNames.hasNext()) {
            String name = (String) attrNames.next();
            container.setAttribute(name, node.getAttribute(name), StorageValues.STORAGE_NAMESPACE);
        }
        // A value node with no type attribute fails here as "Unrecognized type 'null'".
        if (node.hasValue()) {
            if ("color".equals(type)) writeColor(node, container);
            else if ("font".equals(type)) writeFont(node, container);
            else if ("vector".equals(type)) writeVector(node, container);
            else if ("size".equals(type)) writeSize(node, container);
            else if ("dimension".equals(type)) writeDimension(node, container);
            else if ("insets".equals(type)) writeInsets(node, container);
            else if ("rectangle".equals(type)) writeRectangle(node, container);
            else if ("string".equals(type)) writeString(node, container);
            else if ("int".equals(type)) writeInt(node, container);
            else if ("double".equals(type)) writeDouble(node, container);
            else if ("bool".equals(type)) writeBoolean(node, container);
            else if ("locale".equals(type)) writeLocale(node, container);
            else if ("class".equals(type)) writeClass(node, container);
            else if ("binary".equals(type)) writeBinary(node, container);
            else if ("image".equals(type)) writeImage(node, container);
            else if ("null".equals(type)) writeNull();
            else if ("enum".equals(type)) writeEnum(node, container);
            else if ("sub-node".equals(type)) writeSubNode(node, container);
            else throw new IllegalArgumentException("Unrecognized type '" + type + "'");
        } else {
            // When elements() yields nothing, only the attributes are written.
            if ("list".equals(type)) writeListItems(node, container);
            else if ("collection".equals(type)) writeCollectionItems(node, container);
            else if ("map".equals(type)) writeMapEntries(node, container);
            else writeNamedChildren(node, container);
        }
    }

    /**
     * Attributes must be copied before dispatch, because the type is read back from the node, not
     * from the element.
     */
    public void readNode(Element container, StorageTreeNode node) throws StorageException {
        List attributes = container.getAttributes();
        for (Iterator i = attributes.iterator(); i.hasNext();) {
            Attribute attribute = (Attribute) i.next();
            // Only attributes in the storage or alternate namespace become node attributes. The
            // plain "value" and "class" attributes set by the per-type writers stay on the
            // element, and the readers fetch them from there.
            if (StorageValues.STORAGE_NAMESPACE.equals(attribute.getNamespace()) || StorageValues.ALTERNATE_NAMESPACE.equals(attribute.getNamespace())) {
                node.setAttribute(attribute.getName(), attribute.getValue());
            }
        }
        // Unlike writeNode, reading never consults hasValue; each branch itself gives the node a
        // value or children.
        String type = node.getAttribute("type");
        if ("color".equals(type)) readColor(node, container);
        else if ("font".equals(type)) readFont(container, node);
        else if ("vector".equals(type)) readVector(container, node);
        else if ("size".equals(type)) readSize(container, node);
        else if ("dimension".equals(type)) readDimension(container, node);
        else if ("insets".equals(type)) readInsets(container, node);
        else if ("rectangle".equals(type)) readRectangle(container, node);
        else if ("string".equals(type)) readString(container, node);
        else if ("int".equals(type)) readInt(container, node);
        else if ("double".equals(type)) readDouble(container, node);
        else if ("bool".equals(type)) readBoolean(container, node);
        else if ("locale".equals(type)) readLocale(node, container);
        else if ("binary".equals(type)) readBinary(container, node);
        else if ("image".equals(type)) readImage(container, node);
        else if ("null".equals(type)) readNull(node);
        else if ("class".equals(type)) readClass(container, node);
        else if ("enum".equals(type)) readEnum(container, node);
        else if ("sub-node".equals(type)) readSubNode(container, node);
        else if ("list".equals(type)) readListItems(container, node);
        else if ("collection".equals(type) || "set".equals(type)) {
            // The type is rewritten after the items are read, so a later writeNode emits
            // "collection"; writeNode has no "set" branch.
            readCollectionItems(container, node);
            // a set is kept as a collection node
            if ("set".equals(type)) node.setAttribute("type", "collection");
        } else if ("map".equals(type)) readMapEntries(container, node);
        else readNamedChildren(container, node);

    }


    /**
     * Element names are the child names from elements(), so each must be a legal XML name for JDOM
     * to accept it. getChild here returns the existing child, because the name came from this
     * node.
     */
    protected void writeNamedChildren(StorageTreeNode node, Element container) throws StorageException {
        for (Iterator i = node.elements(); i.hasNext();) {
            String key = (String) i.next();
            final StorageTreeNode child = node.getChild(key);
            Element childContainer = new Element(key);
            writeNode(child, childContainer);
            container.addContent(childContainer);
        }
    }

    /**
     * Entries are written in children() order, one child node per "entry" element; how key and
     * value sit inside an entry depends on that child's own type and children.
     */
    protected void writeMapEntries(StorageTreeNode node, Element container) throws StorageException {
        for (Iterator i = node.children(); i.hasNext();) {
            final StorageTreeNode child = (StorageTreeNode) i.next();
            Element childContainer = new Element("entry");
            writeNode(child,  childContainer);
            container.addContent(childContainer);
        }
    }

    protected void writeListItems(StorageTreeNode node, Element container) throws StorageException {
        for (Iterator i = node.children(); i.hasNext();) {
            final StorageTreeNode child = (StorageTreeNode) i.next();
            Element childContainer = new Element("item");
            writeNode(child, childContainer);
            container.addContent(childContainer);
        }
    }

    /**
     * Same markup as writeListItems; list and collection differ only in the type attribute already
     * written on the container.
     */
    protected void writeCollectionItems(StorageTreeNode node, Element container) throws StorageException {
        for (Iterator i = node.children(); i.hasNext();) {
            final StorageTreeNode child = (StorageTreeNode) i.next();
            Element childContainer = new Element("item");
            writeNode(child, childContainer);
            container.addContent(childContainer);
        }
    }

    /**
     * The value is itself a StorageTreeNode, written whole into a nested "storage" element,
     * attributes included.
     */
    protected void writeSubNode(StorageTreeNode node, Element container) throws StorageException {
        final StorageTreeNode child = (StorageTreeNode) node.getObject();
        Element childContainer = new Element("storage");
        writeNode(child, childContainer);
        container.addContent(childContainer);
    }

    /**
     * EnumType values store getName and their runtime class. Java enums store name() and
     * getDeclaringClass(), so a constant with its own body still records the enum type that
     * readEnum passes to Enum.valueOf. Any other value fails the cast.
     */
    protected void writeEnum(StorageTreeNode node, Element container) throws StorageException {
        Object value = node.getObject();

        if (value instanceof EnumType) {
            EnumType enumValue = (EnumType) value;
            container.setAttribute("value", String.valueOf(enumValue.getName()));
            container.setAttribute("class", String.valueOf(enumValue.getClass().getName()));
        } else {
            Enum enumValue = (Enum) value;
            container.setAttribute("value", String.valueOf(enumValue.name()));
            container.setAttribute("class", String.valueOf(enumValue.getDeclaringClass().getName()));
        }
    }

    /**
     * Writes nothing; the "null" type attribute alone tells readNull what to do.
     */
    protected void writeNull() {
    }

    protected void writeBinary(StorageTreeNode node, Element container) throws StorageException {
        byte[] bytes = (byte[]) node.getObject();
        writeBytes(container, bytes);
    }

    /**
     * Shared by binary and image nodes; the bytes go into element text in the form
     * StorageValues.formatBinary gives.
     */
    protected void writeBytes(Element container, byte[] bytes) {
        container.setText(StorageValues.formatBinary(bytes));
    }

    /**
     * Images are stored as png bytes from IoUtils.encodeImage in the same text form as binary
     * data, so readImage decodes them through readBytes; an IOException becomes a
     * StorageException.
     */
    protected void writeImage(StorageTreeNode node, Element container) throws StorageException {
        final Image image = (Image) node.getObject();
        try {
            byte[] bytes = IoUtils.encodeImage(image, "png");
            writeBytes(container, bytes);
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Stores Class.getName, e.g. a nested class as Outer$Inner, the form Class.forName takes in
     * readClass.
     */
    protected void writeClass(StorageTreeNode node, Element container) throws StorageException {
        final Class clazz = (Class) node.getObject();
        container.setAttribute("value", String.valueOf(clazz.getName()));
    }

    protected void writeBoolean(StorageTreeNode node, Element container) throws StorageException {
        container.setAttribute("value", String.valueOf(node.getBoolean()));
    }

    /**
     * String.valueOf gives e.g. "0.5" or "1.0E10", and Double.parseDouble in readDouble reads both
     * back exactly.
     */
    protected void writeDouble(StorageTreeNode node, Element container) throws StorageException {
        container.setAttribute("value", String.valueOf(node.getDouble()));
    }

    protected void writeInt(StorageTreeNode node, Element container) throws StorageException {
        container.setAttribute("value", String.valueOf(node.getInt()));
    }

    /**
     * Strings go into element text rather than a value attribute; readString reads the text back
     * untrimmed.
     */
    protected void writeString(StorageTreeNode node, Element container) throws StorageException {
        String value = node.getString();
        container.setText(value);
    }

    /**
     * Each of these writers casts getObject to the kind named by the type; an object of another
     * kind throws ClassCastException.
     */
    protected void writeRectangle(StorageTreeNode node, Element container) throws StorageException {
        final Rectangle2D rect = (Rectangle2D) node.getObject();
        container.setAttribute("value", StorageValues.formatRectangle(rect));
    }

    protected void writeInsets(StorageTreeNode node, Element container) throws StorageException {
        final Insets insets = (Insets) node.getObject();
        container.setAttribute("value", StorageValues.formatInsets(insets));
    }

    protected void writeDimension(StorageTreeNode node, Element container) throws StorageException {
        final Dimension dim = (Dimension) node.getObject();
        container.setAttribute("value", StorageValues.formatDimension(dim));
    }

    protected void writeSize(StorageTreeNode node, Element container) throws StorageException {
        final ScreenSize dim2d = (ScreenSize) node.getObject();
        container.setAttribute("value", StorageValues.formatSize2D(dim2d));
    }

    protected void writeVector(StorageTreeNode node, Element container) throws StorageException {
        final Vector2D vec2d = (Vector2D) node.getObject();
        container.setAttribute("value", StorageValues.formatVector2D(vec2d));
    }

    protected void writeFont(StorageTreeNode node, Element container) throws StorageException {
        final Font font = (Font) node.getObject();
        container.setAttribute("value", StorageValues.formatFont(font));
    }

    protected void writeColor(StorageTreeNode node, Element container) throws StorageException {
        final Color color = (Color) node.getObject();
        container.setAttribute("value", StorageValues.formatColor(color, true));
    }

    private void writeLocale(StorageTreeNode node, Element container) throws StorageException {
        final Locale loc = (Locale) node.getObject();
        container.setAttribute("value", StorageValues.formatLocale(loc));
    }


    /**
     * Every child element, whatever its name, becomes a named child through getChild; two elements
     * with the same name share one child node, because getChild returns the existing one.
     */
    protected void readNamedChildren(Element container, StorageTreeNode node) throws StorageException {
        for (Iterator i = container.getChildren().iterator(); i.hasNext();) {
            Element childContainer = (Element) i.next();
            StorageTreeNode child = node.getChild(childContainer.getName());
            readNode(childContainer, child);
        }
    }

    /**
     * childIterator is sized from the count of "entry" elements, so both iterators have the same
     * length and entryIter.next never runs past its end. Child elements with other names are
     * ignored.
     */
    protected void readMapEntries(Element container, StorageTreeNode node) throws StorageException {
        List children = container.getChildren("entry");
        Iterator nodeIter = node.childIterator(children.size());
        Iterator entryIter = children.iterator();

        while (nodeIter.hasNext()) {
            StorageTreeNode child = (StorageTreeNode) nodeIter.next();
            Element childContainer = (Element) entryIter.next();
            readNode(childContainer, child);
        }
    }

    /**
     * Same pairing as readMapEntries, over "item" elements only.
     */
    protected void readListItems(Element container, StorageTreeNode node) throws StorageException {
        List children = container.getChildren("item");
        Iterator nodeIter = node.childIterator(children.size());
        Iterator entryIter = children.iterator();

        while (nodeIter.hasNext()) {
            StorageTreeNode child = (StorageTreeNode) nodeIter.next();
            Element childContainer = (Element) entryIter.next();
            readNode(childContainer, child);
        }
    }

    /**
     * Same as readListItems; the caller tells the two apart only by the type attribute.
     */
    protected void readCollectionItems(Element container, StorageTreeNode node) throws StorageException {
        List children = container.getChildren("item");
        Iterator nodeIter = node.childIterator(children.size());
        Iterator entryIter = children.iterator();

        while (nodeIter.hasNext()) {
            StorageTreeNode child = (StorageTreeNode) nodeIter.next();
            Element childContainer = (Element) entryIter.next();
            readNode(childContainer, child);
        }
    }

    /**
     * Builds a detached RAMStorage from the nested "storage" element and stores that whole tree as
     * this node's value, mirroring writeSubNode.
     */
    protected void readSubNode(Element container, StorageTreeNode node) throws StorageException {
        Element subContainer = container.getChild("storage");
        RAMStorage subStorage = new RAMStorage();
        readNode(subContainer, subStorage);
        node.put(subStorage);
    }

    /**
     * Java enums resolve through Enum.valueOf and other classes through EnumType.getEnum. Any
     * Throwable, such as an unknown class or an unknown Java enum constant, becomes a
     * StorageException. An unknown EnumType constant only logs a warning and leaves a null node.
     */
    protected void readEnum(Element container, StorageTreeNode node) throws StorageException {
        String className = container.getAttributeValue("class");
        String enumName = container.getAttributeValue("value");
        try {
            Class enumType = Class.forName(className);
            if (enumType.isEnum()) {
                node.put(Enum.valueOf(enumType, enumName));
            } else {
                rus.sketchpad.helpers.Enum e = EnumType.getEnum(className, enumName);
                if (e == null) {
                    // unknown enum value: the node becomes a null node
                    log.warn("Can't load enum " + className + "[" + enumName + "]");
                    // Retyping makes a later writeNode take the null branch instead of calling
                    // writeEnum with a null value.
                    node.setAttribute("type", "null");
                    readNull(node);
                } else {
                    node.put(e);
                }
            }
        } catch (Throwable e) {
            throw new StorageException("Can't load enum " + className + "[" + enumName + "]", e);
        }
    }

    /**
     * Class.forName loads the class by name; any Exception, such as ClassNotFoundException, is
     * wrapped in a StorageException.
     */
    protected void readClass(Element container, StorageTreeNode node) throws StorageException {
        String className = container.getAttributeValue("value");
        try {
            Class clazz = Class.forName(className);
            node.put(clazz);
        } catch (Exception e) {
            throw new StorageException("Can't load class '" + className + "'", e);
        }
    }

    /**
     * In RAMStorage, put(null) still marks the node as holding a value, so writeNode takes the
     * null branch for it rather than writing named children.
     */
    protected void readNull(StorageTreeNode node) throws StorageException {
        node.put( null);
    }

    protected void readBinary(Element container, StorageTreeNode node) throws StorageException {
        byte[] bytes = readBytes(container);
        node.put( bytes);
    }

    /**
     * The text is trimmed, so whitespace around binary or image data is ignored before
     * StorageValues.parseBinary runs.
     */
    protected byte[] readBytes(Element container) throws StorageException {
        return StorageValues.parseBinary(container.getTextTrim());
    }

    /**
     * Decodes the bytes with ImageIO.read; an IOException becomes a StorageException.
     */
    protected void readImage(Element container, StorageTreeNode node) throws StorageException {
        byte[] bytes = readBytes(container);
        try {
            Image img = ImageIO.read(new ByteArrayInputStream(bytes));
            node.put( img);
        }
        catch (IOException e)
        {
            throw new StorageException(e);
        }

    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case; any other text, or a missing
     * attribute, gives false.
     */
    protected void readBoolean(Element container, StorageTreeNode node) throws StorageException {
        String expr = container.getAttributeValue("value");
        node.put( Boolean.valueOf(expr));
    }

    /**
     * Errors from Double.parseDouble, such as a missing attribute or malformed text, propagate as
     * runtime exceptions rather than StorageException.
     */
    protected void readDouble(Element container, StorageTreeNode node) throws StorageException {
        String expr = container.getAttributeValue("value");
        node.setDouble( Double.parseDouble(expr));
    }

    /**
     * For example, value="42" stores 42, which getInt on the node returns through Number.intValue.
     */
    protected void readInt(Element container, StorageTreeNode node) throws StorageException {
        String expr = container.getAttributeValue("value");
        node.setInt( Integer.parseInt(expr));
    }

    /**
     * getText keeps leading and trailing whitespace, so text such as "  a " comes back unchanged
     * from writeString.
     */
    protected void readString(Element container, StorageTreeNode node) throws StorageException {
        final String text = container.getText();
        node.setString( text);
    }

    /**
     * Rectangles, insets, dimensions, sizes, vectors, fonts, colors and locales are each parsed
     * from the value attribute by the matching StorageValues parser and stored with put.
     */
    protected void readRectangle(Element container, StorageTreeNode node) throws StorageException {
        final String value = container.getAttributeValue("value");
        final Rectangle2D rect = StorageValues.parseRectangle(value);
        node.put( rect);
    }

    protected void readInsets(Element container, StorageTreeNode node) throws StorageException {
        final String value = container.getAttributeValue("value");
        final Insets insets = StorageValues.parseInsets(value);
        node.put( insets);
    }

    protected void readDimension(Element container, StorageTreeNode node) throws StorageException {
        final String value = container.getAttributeValue("value");
        final Dimension dim = StorageValues.parseDimension(value);
        node.put( dim);
    }

    protected void readSize(Element container, StorageTreeNode node) throws StorageException {
        final String value = container.getAttributeValue("value");
        final ScreenSize dim2d = StorageValues.parseSize2D(value);
        node.put( dim2d);
    }

    protected void readVector(Element container, StorageTreeNode node) throws StorageException {
        final String value = container.getAttributeValue("value");
        final Vector2D vec2d = StorageValues.parseVector2D(value);
        node.put( vec2d);
    }

    protected void readFont(Element container, StorageTreeNode node) throws StorageException {
        final String expr = container.getAttributeValue("value");
        final Font font = StorageValues.parseFont(expr);
        node.put( font);
    }

    /**
     * Takes the node before the container, as readLocale does, while the other readers take the
     * container first.
     */
    protected void readColor(StorageTreeNode node, Element container) throws StorageException {
        final String colorExpr =container.getAttributeValue("value");
        final Color color = StorageValues.parseColor(colorExpr);
        node.put( color);
    }


    private void readLocale(StorageTreeNode node, Element container) throws StorageException {
        String expr = container.getAttributeValue("value");
        node.put(StorageValues.parseLocale(expr));
    }
}
