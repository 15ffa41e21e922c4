package rus.sketchpad.gui.text.serialization;

import tex.tree.Element2;

/**
 * Main serializer interface, used for both full serialization and partial
 * (subrange) serialization
 */
public interface Serializer {

    /**
     * Do the actual serialization
     * 
     * @param el
     *            element to serialize
     * @param startOffset
     *            start offset for partial serialization of a text block
     * @param endOffset
     *            end offset for partial serialization of a text block
     * @throws SerializationException
     */
    void serialize(Element2 el, int startOffset, int endOffset)
            throws SerializationException;
}
