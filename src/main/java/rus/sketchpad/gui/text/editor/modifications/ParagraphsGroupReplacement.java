/*
 * Records that a group of paragraphs in a formula box was replaced, and positions are not mapped.
 * Undo first clears the container of each element in the old paragraphs. It then points each
 * element of the new paragraphs at its own paragraph, and only then asks the formula box to
 * replace the old paragraphs with the new ones.
 */
package rus.sketchpad.gui.text.editor.modifications;

import java.util.Iterator;
import java.util.List;

import tex.Element2;
import tex.FormulaBox;

import rus.sketchpad.gui.text.flavours.text.structure.Paragraph;

public class ParagraphsGroupReplacement extends DocumentModification {
    private final FormulaBox formulaBox;
    private final List newParagraphs;
    private final List oldParagraphs;
    
    public ParagraphsGroupReplacement (FormulaBox formulaBox, List newParagraphs, List oldParagraphs) {
        super (formulaBox);
        this.formulaBox = formulaBox;
        this.newParagraphs = newParagraphs;
        this.oldParagraphs = oldParagraphs;
    }

    @Override
    public PositionMapper getMapper () {
        return PositionMapper.IDENTITY;
    }

    @Override
    public void undo () {
        for (Iterator it = oldParagraphs.iterator(); it.hasNext();) {
            for (Iterator jt = ((Paragraph)it.next()).iterator(); jt.hasNext();)
                ((Element2)jt.next()).clearContainer();
        }
        for (Iterator it = newParagraphs.iterator(); it.hasNext();) {
            Paragraph par = (Paragraph)it.next();
            for (Iterator jt = par.iterator(); jt.hasNext();)
                ((Element2)jt.next()).setContainer (par);
        }
        // Container links are reset before this call, so the paragraphs passed as the second
        // argument already own their elements.
        formulaBox.replaceParagraphs (oldParagraphs, newParagraphs);
    }
}
