/*
 * A TextBlock that stands for a named reference kept in the inherited string. It occupies one
 * position and holds no text: inserted text or blocks become siblings before or after it through
 * the frame, and the only range edit allowed removes it. Its RefRenderer view resolves the name
 * through the document's NamesResolver into RichText, lays that out, and paints and measures it.
 * The view listens for changes to the name and caches its metrics until invalidate.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Dimension2D;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;
import richtext.TextLayout;
import rus.sketchpad.gui.components.FontMetricsUtil;
import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.TextDocument;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.editor.modifications.ReplaceReference;
import rus.sketchpad.gui.text.format.ColourFormat;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import tex.tree.AbstractTextListener;
import tex.tree.Element2;
import tex.tree.Indexer;
import tex.Visitor;

public class RefBlock extends TextBlock {
    public RefBlock(String reference) {
        super(reference);
    }

    /**
     * A length of one gives two positions: 0 before the reference and 1 after it.
     */
    @Override
    public int length() {
        return 1;
    }

    public String getReference() {
        return string;
    }

    /** The referenced name: the same as getReference. */
    public String getString2() {
        return getReference();
    }

    public void setString2(String reference) {
        setReference(reference);
    }

    public void setReference(String reference) {
        String oldRef = string;
        string = reference;
        // The event carries the previous reference.
        fireModification(new ReplaceReference(this, oldRef));
    }

    @Override
    public void insertText(int position, String text) {
        TextBlock newBlock = new TextBlock(text, this);
        // Position 0 puts the new block before this one; any other position puts it after.
        if (0 == position) {
            frame.insertBefore(newBlock, this);
        } else {
            frame.insertAfter(newBlock, this);
        }
    }

    @Override
    public void insertBlocks(int position, List blocks) {
        if (0 == position) {
            frame.insertBefore(blocks, this);
        } else {
            frame.insertAfter(blocks, this);
        }
    }

    @Override
    public void setRange(int startPosition, int endPosition) {
        // Only the full range 0..1 is accepted, and it removes the block; any other range throws.
        if (0 == startPosition && 1 == endPosition) {
            frame.removeBlock(this);
        } else {
            throw new IllegalArgumentException("RefBlock can not hold text!");
        }
    }

    @Override
    public void applyFormat(Format2 newFormat, int startPosition, int endPosition) {
        // Partial ranges are ignored without error.
        if (0 == startPosition && 1 == endPosition) {
            format.copyValuesFrom(newFormat);
        }
    }

    @Override
    public boolean mergeWithPrevious() {
        return false;
    }

    @Override
    public boolean mergeWithNext() {
        return false;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.reference(this);
    }

    @Override
    public Indexer getView(RenderTarget target) {
        // Views are cached per target in formatCache.
        Indexer drawable = (Indexer) formatCache.get(target);
        if (null == drawable) {
            drawable = new RefRenderer(target);
            formatCache.put(target, drawable);
        }
        return drawable;
    }

    @Override
    public String toString() {
        return "ref[" + string + "]";
    }

    private class RefRenderer extends AbstractTextListener {

        private transient RichText richText;
        private transient TextLayout layoutSpan;
        /**
         * Starts true so that the first updateRenderer resolves the name.
         */
        private transient boolean dirty = true;

        private NamesResolver resolver;
        private ObjectFormatter formatter;
        /**
         * The name the change listener is currently registered under; it stays null while there is
         * no resolver.
         */
        private String listenedRef;

        private transient Element2.Metrics cachedMetrics;

        /**
         * Forwards resolver changes for the name to the block's notifyChanged.
         */
        private final ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                RefBlock.this.notifyChanged();
            }
        };

        public RefRenderer(RenderTarget target) {
            super(RefBlock.this, target);
            TextDocument doc = RefBlock.this.getRoot();
            this.resolver = doc.getNamesResolver();
            this.formatter = doc.getObjectFormatter();
            // Runs before listenedRef is set, so its rename branch is skipped on this first call.
            updateRenderer();
            if (null != resolver) {
                resolver.addChangeListener(RefBlock.this.string, changeListener);
                listenedRef = RefBlock.this.string;
            }
        }

        private void updateRenderer() {
            // If the reference changed since registration, the listener is registered for the new
            // name and the view is invalidated so the name is resolved again.
            if (null != listenedRef && !listenedRef.equals(RefBlock.this.string)) {
                listenedRef = RefBlock.this.string;
                resolver.addChangeListener(listenedRef, changeListener);
                invalidate();
            }
            if (!dirty) return;
            dirty = false;
            // With no resolver or an unknown name, richText and layoutSpan keep their previous
            // values (null at first), so nothing is painted and the metrics are zero.
            if (null != resolver && resolver.hasName(RefBlock.this.string)) {
                RichText newRichText = resolver.resolve(RefBlock.this.string, formatter);
                // Compared by identity, so the layout is rebuilt only when the resolver returns a
                // different object.
                if (richText != newRichText) {
                    richText = newRichText;
                    layoutSpan = richText.layout(resolver.subResolver(RefBlock.this.getString()), formatter);
                }
            }
        }

        @Override
        public void paint(Graphics2D g, Rectangle bgArea) {
            updateRenderer();
            if (null != layoutSpan) {
                Font font = getFont();
                // The colour comes from the format as overridden by the target.
                Color color = (Color) locator.overrideFormat(RefBlock.this, RefBlock.this.format).getValue(ColourFormat.colour);
                layoutSpan.paint(g, font, color, bgArea);
            }
            super.paint(g, bgArea);
        }

        public Element2.Metrics getMetrics() {
            // Returns the cached value unchanged until invalidate clears it.
            if (null != cachedMetrics) return cachedMetrics;
            updateRenderer();
            if (null == layoutSpan) {
                cachedMetrics = new Element2.Metrics(0, 0, 0, 0);
            } else {
                Font font = getFont();
                Dimension2D size = layoutSpan.measure(font);
                double width = size.getWidth();
                double height = size.getHeight();
                // Splits the height by the layout's vertical alignment. For example, height 20
                // with alignmentY 0.75 gives ascent 15 and descent 5.
                double ascent = height * layoutSpan.getAlignmentY();
                double descent = height - ascent;
                float needsMidlineAdjustment = FontMetricsUtil.midLine(font);
                cachedMetrics = new Element2.Metrics((float) width,
                        (float) ascent,
                        (float) descent,
                        needsMidlineAdjustment);
            }
            return cachedMetrics;
        }

        private Font getFont() {
            return FontFormat.wrap(locator.overrideFormat(RefBlock.this, RefBlock.this.format)).getFont();
        }

        public Element2.Point2 getPoint(int blockPosition) {
            // Only two caret points exist: x 0 for position 0, and the full width for any other
            // position.
            if (0 == blockPosition) return new Element2.Point2(0, 0);
            else return new Element2.Point2(getMetrics().width, 0);
        }

        public TextCursor getCursor(Element2.Point2 point) {
            // Snaps to the nearer side. For width 40, x 20 gives the start and x 21 gives the end.
            if (point.x <= getMetrics().width / 2)
                return RefBlock.this.getStartPosition();
            else
                return RefBlock.this.getEndPosition();
        }

        public TextCursor getStartPosition() {
            return RefBlock.this.getStartPosition();
        }

        public TextCursor getEndPosition() {
            return RefBlock.this.getEndPosition();
        }

        @Override
        protected void invalidate() {
            // Clears both flags so the next paint or measure resolves the name again and
            // recomputes the metrics.
            dirty = true;
            cachedMetrics = null;
        }

    }
}
