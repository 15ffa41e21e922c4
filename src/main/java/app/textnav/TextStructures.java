/*
 * Static helpers that climb an element's container chain to find its paragraph or an enclosing
 * math-mode block, test whether a math block holds only empty text and empty placeholders, and
 * gather the paragraphs touched by the editor's selection.
 */
package app.textnav;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tex.FormulaBox;
import tex.Visitor;

import rus.sketchpad.gui.text.flavours.text.structure.ImageBlock;
import rus.sketchpad.gui.text.flavours.text.structure.MathModeBlock;
import rus.sketchpad.gui.text.flavours.text.structure.Paragraph;
import rus.sketchpad.gui.text.flavours.text.structure.Placeholder;
import rus.sketchpad.gui.text.flavours.text.structure.RefBlock;
import rus.sketchpad.gui.text.flavours.text.structure.SymbBlock;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;

import tex.tree.Block;
import tex.tree.Element2;

public class TextStructures
{
    public static Paragraph paragraphOf(Element2 e)
    {
        for (; null != e; e = e.getContainer())
        {
            if (e instanceof Paragraph)
                return (Paragraph) e;
        }

        // Reached only when no ancestor is a paragraph, at which point e is null, so the message
        // begins with "null".
        throw new IllegalArgumentException(e + " is not contained in the paragraph");
    }

    public static boolean isInsideStructure(Element2 b)
    {
        for (; null != b; b = b.getContainer())
        {
            if (b instanceof MathModeBlock) return true;
        }

        return false;
    }

    // FIXME: belongs structures?
    public static boolean isEmptyContent(MathModeBlock content)
    {
        // A one-element array lets the anonymous visitor update the flag; any reference, symbol or
        // image makes it false, and a block with none of the visited kinds counts as empty.
        final boolean[] result = {true};

        content.accept(new Visitor.Adapter()
        {
            public void text(TextBlock n)
            {
                result[0] &= 0 == n.length();
            }

            public void placeholder(Placeholder p)
            {
                result[0] &= p.empty();
            }

            public void reference(RefBlock r) {result[0] = false;}

            public void symbol(SymbBlock s) {result[0] = false;}

            public void image(ImageBlock b) {result[0] = false;}
        });

        return result[0];
    }

    static List collectBetween(FormulaBox root, Paragraph a, Paragraph b)
    {
        List result = new ArrayList();

        boolean isBetween = false;

        // Adds root's children from a through b inclusive; if b precedes a, b is added and then
        // everything from a to the end.
        for (Element2 object : (Iterable<Element2>) root)
        {
            if (object == a) isBetween = true;
            if (object == b)
            {
                isBetween = false;

                result.add((Paragraph) object);
            }
            if (isBetween) result.add((Paragraph) object);
        }

        return result;
    }

    public static Collection affectedParagraphs(TeXEditor document)
    {
        // A set, so a paragraph shared by several selected blocks and both selection ends appears
        // once.
        Set result = new HashSet();

        for (Object selectedBlock : document.getSelectedBlocks())
        {
            result.add(paragraphOf((Block) selectedBlock));
        }

        result.add(paragraphOf(document.getSelectionStart().block));
        result.add(paragraphOf(document.getSelectionEnd().block));

        return result;
    }
}
