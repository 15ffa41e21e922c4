/*
 * A Swing HTML document that understands the custom formula, object-ref and vec tags. Its reader
 * registers tag actions that turn formula and object-ref into one-character placeholders carrying
 * their attributes and turn vec into a styled branch; the reader also strips newlines from text
 * and tracks tag nesting depth. The document turns implied paragraphs into real p elements and can
 * swap in a body rule for font and colour. It falls back to the workbook's source for its base URL
 * and notifies views across the whole text when a style changes.
 */
package rus.sketchpad.gui.mathml.editorkit;

import java.awt.Color;
import java.awt.Font;
import java.net.URL;
import java.util.BitSet;
import java.util.Collections;
import java.util.Set;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.storage.StorageValues;

public class MathHTMLDocument extends HTMLDocument {

    /** @deprecated */
    public static HTML.Tag vecTag = new HTML.UnknownTag("vec");
    /**
     * These are shared tag instances. resolveTag maps equal-named tags onto them, so the reader
     * receives the same objects its actions are registered under.
     */
    public static HTML.Tag formulaTag = new HTML.UnknownTag("formula");
    public static HTML.Tag objectRefTag = new HTML.UnknownTag("object-ref");
    /**
     * Holds only the sheet built by applyFontAndColor, so the next call can unlink it from the
     * document's style sheet.
     */
    protected StyleSheet styleSheet;

    /**
     * Tags whose enclosed text the reader drops; handleStartTag checks this set.
     */
    private static final Set emptyTags = Collections.EMPTY_SET;

    public MathHTMLDocument(StyleSheet ss) {
        super(ss);
    }

    /**
     * Supplies the custom reader so that loaded HTML goes through the registered tag actions.
     */
    public HTMLEditorKit.ParserCallback getReader(int pos) {
        return new MathHtmlReader(pos);
    }

    public void insertString(
        int offset,
        String str,
        AttributeSet a)
        throws BadLocationException {
        super.insertString(offset, str, a);
    }

    public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        super.replace(offset, length, text, attrs);
    }

    /**
     * Used for inserts into existing content. popDepth and pushDepth give how many end and start
     * specs to emit before the inserted content, and insertTag is first normalised by resolveTag.
     */
    public HTMLEditorKit.ParserCallback getReader(int pos, int popDepth, int pushDepth, HTML.Tag insertTag) {
        return new MathHtmlReader(pos, popDepth, pushDepth, resolveTag(insertTag));
    }

    /**
     * Builds one body rule from the font and foreground colour. For example, bold 12pt Times New
     * Roman with a colour gives body { font-family: 'Times New Roman'; font-size: 12pt;
     * font-weight: 700; color: ... }, and a colour alone gives body { color: ... }.
     */
    public void applyFontAndColor(Font f, Color fg, Color bg) {
        StyleSheet oldStyles = styleSheet;
        // A fresh sheet is made on each call. With neither font nor colour it stays empty, and
        // swapping it in still drops the previous rule.
        styleSheet = new StyleSheet();
        StringBuilder sb = null;
        if (f != null) {
            String fontName = f.getFamily();
            sb = new StringBuilder("body { font-family: ");
            if (fontName.indexOf(' ') >= 0) { //quote if with spaces
                sb.append("'").append(fontName).append("'");
            }
            else {
                sb.append(fontName);
            }
            sb.append(";");

            sb.append(" font-size: ").append(f.getSize()).append("pt");
            if (f.isBold()) {
                sb.append("; font-weight: 700");
            }
            if (f.isItalic()) {
                sb.append("; font-style: italic");
            }
        }

        if (fg != null) {
            if (sb == null) {
                sb = new StringBuilder("body { color: ");
            }
            else {
                sb.append("; color: ");
            }
            sb.append(StorageValues.formatColor(fg, false));
        }

        if (sb != null) {
            sb.append(" }");
            String rule = sb.toString();
            styleSheet.addRule(rule);
        }

        // The old sheet is unlinked before the new one is linked, so only the latest rule stays
        // active.
        getStyleSheet().removeStyleSheet(oldStyles);
        getStyleSheet().addStyleSheet(styleSheet);
    }

    protected Element createBranchElement(Element parent, AttributeSet a) {
        // implied paragraphs outside <head> become real <p> elements
        if (isImplied(a) && !"head".equalsIgnoreCase(parent.getName())) {
                MutableAttributeSet o = new SimpleAttributeSet();
                o.addAttributes(a);
                // Only the name attribute changes; every other attribute of the implied element is
                // kept.
                o.addAttribute(StyleConstants.NameAttribute, HTML.Tag.P);
                return super.createBranchElement(parent, o);
        }
        return super.createBranchElement(parent, a);
    }

    private static boolean isImplied(AttributeSet a) {
        Object nameTag = a.getAttribute(StyleConstants.NameAttribute);
        return (nameTag instanceof HTML.Tag) && nameTag == HTML.Tag.IMPLIED;
    }

    public URL getBase() {
        // A base set on the document wins. Otherwise relative references resolve against the
        // current workbook's source, and null is returned when there is no application or no
        // source.
        URL result = super.getBase();
        if (result != null) return result;

        SketchpadApplication application = SketchpadApplication.getApplication();
        if (application == null) return null;
        ResourceStore source = application.getWorkbook().getSource();
        return source != null ? source.toURL() : null;
    }

    /**
     * HTML.UnknownTag compares by name, so a tag named like formula or object-ref is replaced by
     * the static instance. Any other tag, null included, is returned unchanged.
     */
    public static HTML.Tag resolveTag(HTML.Tag insertTag) {
        if (formulaTag.equals(insertTag)) {
            insertTag = formulaTag;
        }
        else
        if (objectRefTag.equals(insertTag)) {
            insertTag = objectRefTag;
        }
        return insertTag;
    }

    protected void styleChanged(Style style) {
        // An empty document fires nothing. Otherwise a CHANGE event covering the whole text, built
        // and fired under the write lock, tells views the style changed.
        if (getLength() != 0) {
            try {
                writeLock();
                DefaultDocumentEvent event = new DefaultDocumentEvent(0, getLength(),
                        DocumentEvent.EventType.CHANGE);
                event.end();
                fireChangedUpdate(event);
            } finally {
                writeUnlock();
            }
        }
    }

    /**
     * Keeps one bit per nesting depth saying whether text at that depth is dropped; depth rises on
     * each start tag and falls on each end tag.
     */
    private class MathHtmlReader extends HTMLDocument.HTMLReader {
        private final BitSet skipTextDepths = new BitSet(128);

        private int depth = 0;

        /**
         * f, t, p and i are the insert offset, pop depth, push depth and insert tag passed on from
         * getReader. formula and object-ref share a single ObjectAction.
         */
        public MathHtmlReader(int f, int t, int p, HTML.Tag i) {
            super(f, t, p, i);

            ObjectAction objectAction = new ObjectAction();
            registerTag(MathHTMLDocument.vecTag, new ContentAction());
            registerTag(MathHTMLDocument.formulaTag, objectAction);
            registerTag(MathHTMLDocument.objectRefTag, objectAction);
        }

        public MathHtmlReader(int f) {
            this(f, 0, 0, null);
        }

        private boolean isSkippingText() {
            return skipTextDepths.get(depth);
        }

        /**
         * If data holds any newline, all newlines are removed and the rest is passed on once, so
         * "a\nb" becomes "ab". pos is passed unchanged.
         */
        public void handleText(char[] data, int pos) {
            if (!isSkippingText()) {
                if (data.length > 0) { // check for new lines
                    for (char ch : data) {
                        if (ch == '\n') {
                            super.handleText(new String(data).replaceAll("\n", "").toCharArray(), pos);
                            return;
                        }
                    }
                }
                super.handleText(data, pos);
            }
        }

        public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            // The bit for the new depth is set or cleared on every start tag, so a value left by
            // an earlier sibling at the same depth is overwritten.
            depth++;
            if (emptyTags.contains(t)) {
                skipTextDepths.set(depth);
            } else {
                skipTextDepths.set(depth, false);
            }

            super.handleStartTag(t, a, pos);
        }

        public void handleEndTag(HTML.Tag t, int pos) {
            // The bit is cleared before depth drops, so isSkippingText then reads the enclosing
            // level's bit.
            skipTextDepths.set(depth, false);
            depth--;

            super.handleEndTag(t, pos);
        }

        protected void pushCharacterStyle() {
            super.pushCharacterStyle();
        }

        protected void popCharacterStyle() {
            super.popCharacterStyle();
        }

        /**
         * Handles vec as a branch: a start spec with a copy of its attributes, its attributes
         * merged into the character attributes for the enclosed text, and a matching end spec.
         */
        protected class ContentAction extends HTMLDocument.HTMLReader.TagAction {

            protected ContentAction() {
            }

            public void start(HTML.Tag t, MutableAttributeSet attr) {
                if(attr.isDefined(HTMLEditorKit.ParserCallback.IMPLIED))
                    attr.removeAttribute(HTMLEditorKit.ParserCallback.IMPLIED);
                attr.addAttribute(StyleConstants.NameAttribute, t);
                DefaultStyledDocument.ElementSpec es = new DefaultStyledDocument.ElementSpec(attr.copyAttributes(), DefaultStyledDocument.ElementSpec.StartTagType);
                parseBuffer.addElement(es);
                applyCharAttributes(attr);
                pushCharacterStyle();
            }

            public void end(HTML.Tag t) {
                popCharacterStyle();
                // If nothing was buffered after the start spec, a single space is added so that
                // the branch is not empty.
                DefaultStyledDocument.ElementSpec last = parseBuffer.isEmpty() ? null : parseBuffer.lastElement();
                if(last != null && last.getType() == DefaultStyledDocument.ElementSpec.StartTagType)
                {
                    char data[] = {
                        ' ' 
                    };
                    addContent(data, 0, 1);
                }
                DefaultStyledDocument.ElementSpec es = new DefaultStyledDocument.ElementSpec(null, DefaultStyledDocument.ElementSpec.EndTagType);
                parseBuffer.addElement(es);
            }

            protected void applyCharAttributes(MutableAttributeSet attr) {
                charAttr.addAttributes(attr);
            }
        }

        /**
         * Handles formula and object-ref as leaves. Each becomes one content spec holding a single
         * space, so each tag occupies exactly one character in the document.
         */
        private class ObjectAction extends HTMLDocument.HTMLReader.TagAction {

            public void start(HTML.Tag t, MutableAttributeSet attr) {
                // the tag is represented by a single placeholder character carrying its attributes
                if(attr.isDefined(IMPLIED))
                    attr.removeAttribute(IMPLIED);
                // The current character attributes are merged into the tag's attributes,
                // overriding equal keys. The name is set last, so it always names this tag.
                attr.addAttributes(charAttr);
                attr.addAttribute(StyleConstants.NameAttribute, t);
                char data[] = {
                    ' '
                };
                DefaultStyledDocument.ElementSpec es = new DefaultStyledDocument.ElementSpec(attr.copyAttributes(), DefaultStyledDocument.ElementSpec.ContentType, data, 0, 1);
                parseBuffer.addElement(es);
            }

            private ObjectAction() {
            }

        }
    }
}
