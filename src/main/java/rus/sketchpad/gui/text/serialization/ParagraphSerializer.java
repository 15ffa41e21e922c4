package rus.sketchpad.gui.text.serialization;

import rus.sketchpad.gui.text.flavours.text.structure.Paragraph;

/**
 * Special serializer interface for paragraph-aware outputs
 */
public interface ParagraphSerializer extends Serializer {

    void beginParagraph(Paragraph p);

    void endParagraph(Paragraph p);
}
