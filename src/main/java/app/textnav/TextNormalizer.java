/*
 * Reshapes the editor's tree around the caret by running a fixed list of rewrite rules repeatedly
 * until a full pass changes nothing. Each rule inspects only the selection start's block and its
 * enclosing containers, edits the tree in place through the shared editor, and reports whether it
 * changed anything. Pairwise rules stop at the first rewrite, so the next pass sees the updated
 * tree.
 */
package app.textnav;

import java.util.Iterator;

import rus.sketchpad.gui.text.flavours.text.structure.HorizontalBlock;
import rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression;
import rus.sketchpad.gui.text.flavours.text.structure.MathModeBlock;
import rus.sketchpad.gui.text.flavours.text.structure.Placeholder;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;


import tex.tree.BoxToBlockWrapper;
import tex.tree.Block;
import tex.tree.Container2;
import tex.tree.Element2;
import tex.tree.Position2;

class TextNormalizer
{
    final TeXEditor document;

    TextNormalizer(TeXEditor document)
    {
        this.document = document;
    }

    public void normalize()
    {
        applyRulesUntilStable();
    }

    /**
     * The |= lets every rule run in each pass even after one fires; looping ends only once all
     * rules return false in the same pass.
     */
    private void applyRulesUntilStable()
    {
        boolean changed;

        do
        {
            changed = false;

            for (Rule rule : rules)
                changed |= rule.apply();
        }
        while (changed);
    }

    private interface Rule
    {
        /** Returns whether changes have been made */
        boolean apply();
    }

    /**
     * Searches from the caret's container up to the root, testing adjacent children of each
     * horizontal block, and returns true on the first rewrite.
     */
    abstract class PairwiseRule implements Rule
    {
        public boolean apply()
        {
            for (Element2 c = document.getSelectionStart().block.getContainer();
                 null != c; c = c.getContainer())
            {
                if (c instanceof HorizontalBlock)
                    if (matchesAnyPair((HorizontalBlock) c)) return true;
            }

            return false;
        }

        /**
         * Pairs overlap: children A, B, C give (A,B) then (B,C); fewer than two children give no
         * pairs.
         */
        private boolean matchesAnyPair(HorizontalBlock h)
        {
            Iterator i = h.iterator();

            if (!i.hasNext()) return false;

            Element2 previous = (Element2) i.next();

            while (i.hasNext())
            {
                Element2 next = (Element2) i.next();
                if (matchAdjacent(previous, next)) return true;
                previous = next;
            }

            return false;
        }

        /**
         * Must return true only if the tree was changed, since that value drives the repeat loop.
         */
        protected abstract boolean matchAdjacent(Element2 element1, Element2 element2);
    }

    private final Rule coalesceTextBlocks = new PairwiseRule()
    {
        protected boolean matchAdjacent(Element2 element1, Element2 element2)
        {
            if (element1 instanceof TextBlock)
                if (((TextBlock) element1).mergeWithPrevious()) return true;

            if (element2 instanceof TextBlock)
                if (((TextBlock) element2).mergeWithNext()) return true;

            return false;
        }

        public String toString() {return "coalesce TeXDocumentBlocks";}
    };

    /**
     * Once the math-mode block holding the caret is empty, its container is cast to a box wrapper
     * and removed from the wrapper's parent.
     */
    private final Rule collapseEmptyMm = new Rule()
    {
        public boolean apply()
        {
            Container2 container = document.getSelectionStart().block.getContainer();

            if (!(container instanceof MathModeBlock)) return false;

            if (TextStructures.isEmptyContent((MathModeBlock) container))
            {
                // FIXME: get embedding formula
                BoxToBlockWrapper formula = (BoxToBlockWrapper) container.getContainer();

                formula.getContainer().removeBlock(formula);

                return true;
            }
            else
                return false;
        }

        public String toString() {return "collapse empty mm";}
    };

    private final Rule demoteNamedPlaceholders = new Rule()
    {
        public boolean apply()
        {
            Block active = document.getSelectionStart().block;

            if (!(active instanceof Placeholder)) return false;

            Placeholder active1 = (Placeholder) active;

            // The null check must come first because id() is then dereferenced; the rule fires
            // only for an id of nonzero length on a zero-length placeholder.
            if (null != active1.id() && 0 == active1.length()
                && 0 != active1.id().length())
            {
                Placeholder p = new Placeholder();

                p.getFormat().copyValuesFrom(active1.getFormat());

                active1.getContainer().replaceBlock(active1, p);

                return true;
            }
            else
                return false;
        }

        public String toString() {return "demote named placeholders";}
    };

    /**
     * Fires when the second expression's base holds exactly one zero-length text block; corner
     * texts are then merged and the second expression's wrapper is removed from the row.
     */
    private final Rule coalesceIndices = new PairwiseRule()
    {
        protected boolean matchAdjacent(Element2 element1, Element2 element2)
        {
            if ((element1 instanceof IndexedExpression)
                && (element2 instanceof IndexedExpression))
            {
                IndexedExpression a1 = (IndexedExpression) element1;
                IndexedExpression a2 = (IndexedExpression) element2;

                if (1 == a2.getBaseBlock().blockCount() &&
                    (a2.getBaseBlock().iterator().next() instanceof TextBlock) &&
                    0 == ((TextBlock) a2.getBaseBlock().iterator().next()).length())
                {
                    mergeIndices(a1, a2);

                    a2.getContainer().getContainer().removeBlock((BoxToBlockWrapper) a2.getContainer());

                    return true;
                }
            }

            return false;
        }

        private void mergeIndices(IndexedExpression a1, IndexedExpression a2)
        {
            Position2 newCaret = null;

            boolean isUpContainer =
                (a2.getBaseBlock() == document.getSelectionStart().block.getContainer()) ;

            for (IndexedExpression.IndexLocation location :
                IndexedExpression.IndexLocation.values())
            {
                // A corner is merged only when both expressions have it and each holds a single
                // text block; other corners of the second expression are not copied.
                if (null != a1.getCornerBlock(location) &&
                    null != a2.getCornerBlock(location) &&
                    1 == a1.getCornerBlock(location).blockCount() &&
                    1 == a2.getCornerBlock(location).blockCount() &&
                    (a1.getCornerBlock(location).iterator().next() instanceof TextBlock) &&
                    (a2.getCornerBlock(location).iterator().next() instanceof TextBlock))
                {
                    TextBlock t1 = (TextBlock) a1.getCornerBlock(location).iterator().next();
                    TextBlock t2 = (TextBlock) a2.getCornerBlock(location).iterator().next();

                    // Lengths are read before the insert, so the caret lands at the end of the
                    // joined text: t1 "ab" and t2 "c" give offset 2 + 1 = 3.
                    if (t2 == document.getSelectionStart().block)
                        newCaret = new Position2(t1, t1.length() + t2.length());

                    // With the caret in the removed base, it goes to the join point instead; this
                    // overrides the line above, and the last matching corner wins.
                    if (isUpContainer) newCaret = new Position2(t1, t1.length());

                    t1.insertText(t1.length(), t2.getString());
                }
            }

            if (null != newCaret) document.setSelection(newCaret, newCaret);
        }

        public String toString() {return "coalesce indices";}
    };

    /**
     * Moves text into the empty base of a following indexed expression: "x" before an expression
     * with an empty base becomes that expression with base "x", and the old text block is replaced
     * by a placeholder with the text's format.
     */
    private final Rule coalesceIndicesAndText = new PairwiseRule()
    {
        protected boolean matchAdjacent(Element2 element1, Element2 element2)
        {
            if ((element1 instanceof TextBlock) &&
                (element2 instanceof IndexedExpression))
            {
                TextBlock t1 = (TextBlock) element1;
                IndexedExpression a2 = (IndexedExpression) element2;

                if (1 == a2.getBaseBlock().blockCount() &&
                    (a2.getBaseBlock().iterator().next() instanceof TextBlock))
                {
                    TextBlock t2 = (TextBlock) a2.getBaseBlock().iterator().next();

                    if (0 == t2.length() && 0 != t1.length())
                    {
                        t2.getContainer().replaceBlock(t2, new TextBlock(t1.getString(), t1));

                        Placeholder p = new Placeholder();

                        p.getFormat().copyValuesFrom(t1.getFormat());

                        t1.getContainer().replaceBlock(t1, p);
                        
                        if (0 == t1.getString().length()) 
                            t1.getContainer().removeBlock(t1);

                        return true;
                    }
                }
            }

            return false;
        }

        public String toString() {return "coalesce indices and text";}
    };

    /**
     * Field initialisers run in textual order, so the rules declared above are set before this
     * array is built; array order fixes the order in which rules run within a pass.
     */
    private final Rule[] rules =
        new Rule[] {
            coalesceTextBlocks,
            collapseEmptyMm,
            demoteNamedPlaceholders,
            coalesceIndices,
            coalesceIndicesAndText
        }
        ;
}
