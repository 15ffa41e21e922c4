/*
 * An HTML editor kit that wires the custom document, view factory and parser together. Its parser
 * delegate parses with a DTD that is extended once with math entities and the formula, object-ref
 * and vec elements. New documents get a MathHTMLDocument over a sheet linked to the shared
 * default.css rules, and writing switches to AdvancedHtmlWriter when the document asks for it.
 * Cut, copy and paste actions replace the inherited ones and use the application clipboard from
 * UiUtils.
 */
package rus.sketchpad.gui.mathml.editorkit;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.Action;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.TextAction;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLWriter;
import javax.swing.text.html.StyleSheet;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.DocumentParser;
import javax.swing.text.html.parser.Element;
import javax.swing.text.html.parser.ParserDelegator;

import app.UiUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extensible HTML editor kit.
 */
public class MathMLEditorKit extends HTMLEditorKit {

    private static final Log log = LogFactory.getLog(MathMLEditorKit.class);

    /**
     * The extended DTD, shared by every parse; it stays null until initDtd first runs.
     */
    private static DTD dtd = null;

    /**
     * Loaded lazily from default.css and shared by all kits.
     */
    private static StyleSheet defaultStyleSheet;

    private static final ViewFactory viewFactory = EditorViewFactory.getInstance();
    private static final MathMLParserDelegator mathParser = new MathMLParserDelegator();

    /**
     * The default escape filter for advanced writing; it returns false only for characters in the
     * Cyrillic Unicode block.
     */
    private static CharFilter escapeFilter = new CharFilter() {
        public boolean accepts(char ch) {
            return Character.UnicodeBlock.of(ch) != Character.UnicodeBlock.CYRILLIC;
        }
    };

    public MathMLEditorKit() {
    }

    public ViewFactory getViewFactory() {
        return viewFactory;
    }

    public Parser getParser() {
        return mathParser;
    }

    public Document createDefaultDocument() {
        // Each document gets its own StyleSheetEx that links the shared default sheet, so rules
        // added to a document are kept in its own sheet.
        StyleSheet styles = getStyleSheet();
        StyleSheet ss = new StyleSheetEx();
        ss.addStyleSheet(styles);

        return new MathHTMLDocument(ss);
    }

    /**
     * Returns the default style sheet.
     * Loads CSS from default.css resource.
     */
    @Override
    public StyleSheet getStyleSheet() {
        // Loaded once. If reading fails, the trace is printed and the inherited sheet is returned
        // for that call.
        if (defaultStyleSheet == null) {
            defaultStyleSheet = new StyleSheet();
            InputStream defaultCssStream = MathMLEditorKit.class.getResourceAsStream("default.css");
            Reader reader = new BufferedReader(new InputStreamReader(defaultCssStream));
            try {
                defaultStyleSheet.loadRules(reader, null);
            } catch (Throwable e) {
                e.printStackTrace(System.err);
                return super.getStyleSheet();
            } finally {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return defaultStyleSheet;
    }

    public static void initDtd() throws IOException {
        if (dtd == null) {
            // DTD.getDTD returns the shared DTD for that name, so the additions below change that
            // shared instance.
            DTD baseDtd = DTD.getDTD("html32");
            // Type 0x10000 marks a general entity, and each value is the Unicode code point in
            // decimal, so pi maps to 960, which is U+03C0.
            baseDtd.defEntity("pi", 0x10000, 960);
            baseDtd.defEntity("theta", 0x10000, 952);
            baseDtd.defEntity("sigma", 0x10000, 931);
            baseDtd.defEntity("part", 0x10000, 8706);
            baseDtd.defEntity("ExponentialE", 0x10000, 8519);//2147
            baseDtd.defEntity("DifferentialD", 0x10000, 8518); //2146
            baseDtd.defEntity("CapitalDifferentialD", 0x10000, 8517); //2145
            baseDtd.defEntity("ImaginaryI", 0x10000, 8520); //2148
            baseDtd.defEntity("int", 0x10000, 8747); //222B
            baseDtd.defEntity("forall", 0x10000, 8704); //2200
            baseDtd.defEntity("exists", 0x10000, 8707); //2203
            baseDtd.defEntity("minusplus", 0x10000, 8723); //2213
            baseDtd.defEntity("minus", 0x10000, 8722); //2212
            baseDtd.defEntity("ndash", 0x10000, 8211); //2013
            baseDtd.defEntity("infinity", 0x10000, 8734); //221E
            // plusminus reuses the character data of the existing plusmn entity.
            baseDtd.defineEntity("plusminus", 0x10000, baseDtd.getEntity("plusmn").getData());
            baseDtd.defEntity("InvisibleTimes", 0x10000, 8290); //2062
            baseDtd.defEntity("InvisibleComma", 0x10000, 8291);//2063
            baseDtd.defEntity("ApplyFunction", 0x10000, 8289); //2061

            Element img = baseDtd.getElement("img");
            Element delegate = baseDtd.getElement("i");
            // formula and object-ref copy img's flags and model, and vec copies i's; all three use
            // type code 19.
            Element formulaElement = DtdHelper.defineLike(baseDtd, "formula", 19, img);
            Element objectRefElement = DtdHelper.defineLike(baseDtd, "object-ref", 19, img);
            Element vecElement = DtdHelper.defineLike(baseDtd, "vec", 19, delegate);
            Element delegateElement = baseDtd.getElement("i");
            // Each new element becomes an alternative wherever i appears in a content model, so
            // the parser accepts it wherever i is allowed.
            DtdHelper.addAlternativeEverywhere(baseDtd, delegateElement, formulaElement);
            DtdHelper.addAlternativeEverywhere(baseDtd, delegateElement, objectRefElement);
            DtdHelper.addAlternativeEverywhere(baseDtd, delegateElement, vecElement);

            // Assigned last, so the field becomes non-null only once the DTD is fully extended.
            dtd = baseDtd;
        }
    }

    /** same as initDtd */
    public static void extendDTD() throws IOException {
        initDtd();
    }

    @Override
    public Action[] getActions() {
        // Actions in the second list replace inherited ones with the same names, so this kit's
        // cut, copy and paste are the ones used.
        return TextAction.augmentList(super.getActions(), editorActions);
    }

    /**
     * Writes the document with the help of {@link AdvancedHtmlWriter} when the
     * document asks for advanced serializing, applying its character escape filter.
     */
    public void write(final Writer out, Document doc, int pos, int len) throws IOException, BadLocationException {
        // Advanced writing needs an HTMLDocument whose USE_ADVANCED_SERIALIZING property is
        // Boolean.TRUE. The document's CHARACTER_ESCAPE_FILTER property, when set, replaces the
        // default filter.
        Object advanced = doc.getProperty("USE_ADVANCED_SERIALIZING");
        if (doc instanceof HTMLDocument && Boolean.TRUE.equals(advanced)) {
            CharFilter escapeFilter = (CharFilter) doc.getProperty("CHARACTER_ESCAPE_FILTER");
            if (null==escapeFilter) {
                escapeFilter = MathMLEditorKit.escapeFilter;
            }
            StringWriter[] helpers = new StringWriter[] {
                    new StringWriter(),
                    new StringWriter()
            };
            AdvancedHtmlWriter writer = new AdvancedHtmlWriter(helpers[0], (HTMLDocument) doc, pos, len, escapeFilter);
            HTMLWriter htmlWriter = new HTMLWriter(helpers[1], (HTMLDocument) doc, pos, len);
            writer.write();
            htmlWriter.write();

            // Forwards each write to out; flushing or closing this wrapper flushes or closes out.
            Writer writeParticipanteParticipante = new Writer() {
                public void write(char[] c, int off, int len) throws IOException {
                    new String(c, off, len);
                    out.write(c, off, len);
                }

                public void flush() throws IOException {
                    out.flush();
                }

                public void close() throws IOException {
                    out.close();
                }
            };
            // This writer is the one that writes the document to out, through the forwarding
            // wrapper.
            AdvancedHtmlWriter obsoletedAdvancedWriter = new AdvancedHtmlWriter(writeParticipanteParticipante, (HTMLDocument) doc,
                    pos, len, escapeFilter);
            obsoletedAdvancedWriter.write();

            HTMLWriter obsoletedHtmlWriter = new HTMLWriter(writeParticipanteParticipante, (HTMLDocument) doc, pos, len);
        } else {
            super.write(out, doc, pos, len);
        }
    }

    private static class StyleSheetEx extends StyleSheet {
        /**
         * Whenever a foreground colour is added, the HTML.Tag.FONT key is removed from the
         * resulting set.
         */
        public AttributeSet addAttribute(AttributeSet old, Object name, Object value) {
            AttributeSet rv = super.addAttribute(old, name, value);
            if (name == StyleConstants.Foreground) {
                rv = removeAttribute(rv, HTML.Tag.FONT);
            }
            return rv;
        }
    }

    private static class MathMLParserDelegator extends ParserDelegator {
        /**
         * Each parse builds a new DocumentParser over the extended DTD, initialising the DTD on
         * first use, so the custom entities and elements are recognised.
         */
        public void parse(Reader reader, HTMLEditorKit.ParserCallback callback, boolean ignoreCharSet) throws IOException {
            DTD dtd = loadDtd();
            DocumentParser parser = new DocumentParser(dtd);
            parser.parse(reader, callback, ignoreCharSet);
        }

        private static DTD loadDtd() throws IOException {
            initDtd();
            return dtd;
        }
    }

    /**
     * Named like the inherited clipboard actions, so getActions replaces those with these.
     */
    private static final Action[] editorActions = { 
        new CutAction(), new CopyAction(), new PasteAction()
    };

    public static class CutAction extends TextAction {

        public CutAction() {
            super("cut-to-clipboard");
        }

        public void actionPerformed(ActionEvent e) {
            // Puts the selected text on the application clipboard, then deletes the selection.
            Clipboard clipboard = UiUtils.getClipboard();
            JTextComponent textComponent = getTextComponent(e);
            String text = textComponent.getSelectedText();
            clipboard.setContents(new StringSelection(text), null);
            textComponent.replaceSelection("");
        }

        /**
         * Enabled only for an enabled, editable focused component with a non-empty selection.
         */
        public boolean isEnabled() {
            JTextComponent focusedComponent = getFocusedComponent();
            return focusedComponent != null && focusedComponent.isEnabled()
                    && focusedComponent.isEditable()
                    && focusedComponent.getSelectionEnd() !=
                       focusedComponent.getSelectionStart();
        }
    }

    public static class CopyAction extends TextAction {

        public CopyAction() {
            super("copy-to-clipboard");
        }

        public void actionPerformed(ActionEvent e) {
            Clipboard clipboard = UiUtils.getClipboard();
            JTextComponent textComponent = getTextComponent(e);
            String text = textComponent.getSelectedText();
            clipboard.setContents(new StringSelection(text), null);
        }

        /**
         * Uses the same test as CutAction, so copying also needs an editable component.
         */
        public boolean isEnabled() {
            JTextComponent focusedComponent = getFocusedComponent();
            return focusedComponent != null && focusedComponent.isEnabled()
                    && focusedComponent.isEditable()
                    && focusedComponent.getSelectionEnd() !=
                       focusedComponent.getSelectionStart();
        }
    }

    public static class PasteAction extends TextAction {
        public PasteAction() {
            super("paste-from-clipboard");
        }

        public void actionPerformed(ActionEvent e) {
            Clipboard clipboard = UiUtils.getClipboard();
            JTextComponent textComponent = getTextComponent(e);
            // Replaces the selection with the clipboard's string content. If the contents have no
            // string flavour or reading fails, the look and feel gives error feedback and the
            // error is logged.
            Transferable contents = clipboard.getContents(this);
            try {
                textComponent.replaceSelection((String) contents.getTransferData(DataFlavor.stringFlavor));
            } catch (Exception error) {
                UIManager.getLookAndFeel().provideErrorFeedback(textComponent);
                log.error("", error);
            }
        }

        /**
         * Needs an enabled, editable focused component, but no selection.
         */
        public boolean isEnabled() {
            JTextComponent focusedComponent = getFocusedComponent();
            return focusedComponent != null && focusedComponent.isEnabled()
                    && focusedComponent.isEditable();
        }

    }
}
