package rus.sketchpad.gui.text.ui.editorActions;

import app.textnav.TeXEditor;
import app.textnav.TextStructures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import rus.sketchpad.gui.text.serialization.LatexSerializer;
import rus.sketchpad.view.ObjectFormatters;

import tex.Element2;

import tex.tree.Container2;

/**
 * Sets the italic flag on runs of adjacent text blocks inside structures.
 * Each run is formatted as a whole: all italic or all not italic.
 */
public class ItalicFormatter {

    /**
     * Applies italic to the text block runs of the container.
     * @param container the container whose blocks are formatted
     */
    public static void applyItalic(Container2 container) {
        // Outside structures formatting is left untouched.
        if (!TextStructures.isInsideStructure(container)) return;

        // Collects consecutive text blocks whose text is Latin; any other element ends the run.
        List englishBlocks = new ArrayList(3);

        Element2 e = (Element2) container;
        for (Iterator iterator = e.iterator(); iterator.hasNext();) {
            Object o = iterator.next();
            if (o instanceof TextBlock) {
                TextBlock b = (TextBlock) o;
                if (ObjectFormatters.isLatinText(b.getString())) {
                    englishBlocks.add(b);
                    continue;
                }
            }
            // A non-text or non-Latin element closes the current run, which is then formatted and
            // cleared.
            italicizeRun(englishBlocks);
        }
        // Formats the run that is still open at the end of the container.
        italicizeRun(englishBlocks);

        ((TeXEditor) container.getStartPosition()).finishEdit();
    }

    /**
     * Clears the italic flag of the run if its text is a math function name,
     * sets it otherwise, then empties the run.
     *
     * @param run the collected text blocks
     */
    private static void italicizeRun(List run) {
        if (run.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        for (Iterator iterator1 = run.iterator(); iterator1.hasNext();) {
            TextBlock tb = (TextBlock) iterator1.next();
            sb.append(tb.getString());
        }
        // The run is judged as one joined string, so "s","i","n" together read as "sin" and stay
        // upright.
        boolean italic = !LatexSerializer.isMathFunction(sb.toString());
        for (Iterator iterator1 = run.iterator(); iterator1.hasNext();) {
            TextBlock tb = (TextBlock) iterator1.next();
            tb.getFormat().setItalic(italic);
        }
        // The run is cleared so the caller can reuse the same list for the next run.
        run.clear();
    }
}
