/*
 * Colours the text of a styled Swing document by expression syntax. On install it defines named
 * styles in the document, listens for inserts and removals, reparses the text and queues one
 * highlighting pass on the event thread. A pending flag merges several edits into one pass. Each
 * pass resets all text to the default style and styles each lexer token by its type. It then walks
 * the parse tree to restyle variables and function calls, or underlines the tail as an error when
 * there is no tree. Undo listeners are detached during a pass so that style changes are not
 * recorded as edits.
 */
package rus.sketchpad.helpers.expressions.editorkit;

import gnu.trove.THashMap;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.CharReader;
import rus.sketchpad.helpers.expressions.NodeVisitor;
import rus.sketchpad.helpers.expressions.RecursiveVisitor;
import rus.sketchpad.helpers.expressions.parser.CharSegment;
import rus.sketchpad.helpers.expressions.parser.ExpressionParser;
import rus.sketchpad.helpers.expressions.parser.FunctionNode;
import rus.sketchpad.helpers.expressions.parser.Lexer;
import rus.sketchpad.helpers.expressions.parser.ParseException;
import rus.sketchpad.helpers.expressions.parser.Token;
import rus.sketchpad.helpers.expressions.parser.VarNode;
import rus.sketchpad.view.renderers.RenderUtils;

import expr.FunctionCall;
import expr.Group;
import expr.VariableNode;

public class SyntaxHighlighter {
    private static final Log log = LogFactory.getLog(SyntaxHighlighter.class);

    /**
     * For documents that are not an ExpressionDocument, applyHighlighting walks the token chain of
     * this lexer, the one handed to the analyzer.
     */
    private final Lexer expressionParser = new Lexer();
    private final ExpressionParser analyzer = new ExpressionParser(expressionParser);

    /**
     * Maps lexer token type numbers to style names created in install. Types not listed here get
     * the default style.
     */
    private final Map tokenTypeStyles = new HashMap();
    private Style defaultStyle, errorStyle;
    private boolean enabled = true;
    /**
     * True while updateTask is queued on the event thread, so a burst of edits schedules only one
     * pass.
     */
    private boolean updatePending = false;
    /**
     * Reparses on insertion and removal only. Attribute changes are ignored, so the highlighter's
     * own setCharacterAttributes calls, which fire changedUpdate, do not trigger another parse.
     */
    private final DocumentListener documentListener = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            parseDocument();
        }

        public void removeUpdate(DocumentEvent e) {
            parseDocument();
        }

        public void changedUpdate(DocumentEvent e) {
        }

    };
    /**
     * Parse tree for plain documents. It is null when the text failed to parse or when the
     * document is an ExpressionDocument, which keeps its own tree.
     */
    private Group rootNode;
    private DefaultStyledDocument document;
    /**
     * Reused buffer that receives the document text on each parse.
     */
    private final transient CharSegment textBuffer = new CharSegment();

    /**
     * Clears the pending flag before highlighting, so an edit made during the pass can queue
     * another pass.
     */
    private final Runnable updateTask = new Runnable() {
        public void run() {
            updatePending = false;
            applyHighlighting();
        }
    };
    private final Map customStyleNames = new THashMap();
    /**
     * Per-name overrides for variable and function styles. Names missing from these maps fall back
     * to VARIABLE and FUNCTION.
     */
    private final Map variableStyleNames = new THashMap();
    private final Map functionStyleNames = new THashMap();


    /**
     * The style names here must match those created in install, or applyHighlighting falls back to
     * the default style.
     */
    public SyntaxHighlighter() {
        // keys are the lexer's token types
        tokenTypeStyles.put(2, "ID");
        tokenTypeStyles.put(6, "LBR");
        tokenTypeStyles.put(7, "RBR");
        tokenTypeStyles.put(5, "OPERATOR");
        tokenTypeStyles.put(8, "ARGS_DELIMITER");
        tokenTypeStyles.put(3, "NUMBER");
        tokenTypeStyles.put(4, "STRING");
    }

    /**
     * Moves the highlighter to a new document. The listener is taken off the previous document,
     * the styles are created in the new one, and the text is parsed and highlighted at once. The
     * document field must be set before the createStyle calls because createStyle reads it.
     */
    public void install(DefaultStyledDocument document) {

        if (this.document != null) {
            this.document.removeDocumentListener(documentListener);
        }
        this.document = document;

        createStyle("NUMBER", Color.MAGENTA.darker(), 0);
        createStyle("ID", Color.GREEN.darker().darker(), 0);

        RenderUtils.withAlpha(Color.PINK, 70);
        createStyle("VARIABLE", Color.GREEN.darker().darker(), 0);
        createStyle("FUNCTION", Color.BLUE.darker().darker(), 0);

        createStyle("STRING", Color.RED, 0);
        createStyle("OPERATOR", Color.BLACK, 0);
        createStyle("LBR", Color.ORANGE.darker(), 0);
        createStyle("RBR", Color.ORANGE.darker(), 0);
        createStyle("ARGS_DELIMITER", Color.ORANGE.darker(), 0);

        // ERROR is the only style with underline. It marks the text from the last token onward
        // when there is no parse tree.
        errorStyle = createStyle("ERROR", Color.RED, 0);
        StyleConstants.setUnderline(errorStyle, true);

        // Every pass first repaints all text with the document's default style, so underline and
        // strike-through are switched off on it here.
        defaultStyle = document.getStyle(StyleContext.DEFAULT_STYLE);
        StyleConstants.setUnderline(defaultStyle, false);
        StyleConstants.setStrikeThrough(defaultStyle, false);

        document.addDocumentListener(documentListener);

        parseDocument();
        // Highlights at once here whether or not highlighting is enabled, in addition to any pass
        // parseDocument has queued.
        applyHighlighting();
    }

    /**
     * Adds a named style to the installed document, with the current defaultStyle as parent. The
     * style argument is a Font style mask: the Font.BOLD and Font.ITALIC bits turn those on, and
     * other bits are ignored. Underline, strike-through, subscript and superscript are always off.
     * Example: Font.BOLD | Font.ITALIC gives a bold italic style.
     */
    public Style createStyle(String name, Color color, int style) {
        Style parent = defaultStyle;
        Style answer = document.addStyle(name, parent);

        StyleConstants.setForeground(answer, color);

        if ((style & Font.BOLD) != 0) {
            StyleConstants.setBold(answer, true);
        } else {
            StyleConstants.setBold(answer, false);
        }
        if ((style & Font.ITALIC) != 0) {
            StyleConstants.setItalic(answer, true);
        } else {
            StyleConstants.setItalic(answer, false);
        }
        StyleConstants.setUnderline(answer, false);
        StyleConstants.setStrikeThrough(answer, false);
        StyleConstants.setSubscript(answer, false);
        StyleConstants.setSuperscript(answer, false);

        return answer;
    }

    /**
     * For plain documents this reparses the whole text with this class's own analyzer. For an
     * ExpressionDocument only the highlighting is queued, because its tree comes from the
     * document. A failed read or parse is logged and leaves rootNode null, which later marks the
     * unparsed tail as an error.
     */
    private void parseDocument() {
        // Cleared first so that a failed parse cannot leave the tree from an earlier text.
        rootNode = null;
        if (!(document instanceof ExpressionDocument)) {
            try {
                document.getText(0, document.getLength(), textBuffer);
                rootNode = analyzer.parse(new CharReader(textBuffer));
            } catch (BadLocationException e) {
                log.warn(e.getMessage());
            } catch (ParseException e) {
                log.warn(e.getMessage());
            }
        }
        // While highlighting is disabled nothing is queued. setEnabled(true) repaints directly.
        if (enabled && !updatePending) {
            updatePending = true;
            SwingUtilities.invokeLater(updateTask);
        }
    }

    private void applyHighlighting() {
        // Undo listeners are detached so the attribute changes of this pass do not become undoable
        // edits. The finally block reattaches them in the same order even if styling throws.
        UndoableEditListener[] undoableEditListeners = document.getUndoableEditListeners();
        for (UndoableEditListener undoableEditListener : undoableEditListeners) {
            document.removeUndoableEditListener(undoableEditListener);
        }

        try {
            // lastEndPos ends as the start of the last token, not its end, so on a parse failure
            // the last token and everything after it are underlined. Example: tokens at 0–3 and
            // 4–5 in a 9-character text leave lastEndPos at 4, so 4..9 gets ERROR. With no tokens
            // it stays 0 and all the text is underlined.
            int lastEndPos = 0;

            // Resets all text first so styles from the previous pass do not stay on text whose
            // tokens have changed.
            document.setCharacterAttributes(0, document.getLength(), defaultStyle, false);

            final Group rootNode;
            final Lexer parser;

            // An ExpressionDocument supplies its own tree and lexer. Otherwise the ones left by
            // parseDocument are used.
            if (document instanceof ExpressionDocument) {
                rootNode = ((ExpressionDocument) document).getRootNode();
                parser = ((ExpressionDocument) document).getParser();
            } else {
                rootNode = this.rootNode;
                parser = expressionParser;
            }

// highlight basic tokens: identifiers, operators, brackets, literals
            Token token = parser.getHead();
            while (token != null) {
                int startPos = token.getStartPos();
                int endPos = token.getEndPos();

                lastEndPos = startPos;

                // The token type is autoboxed for the lookup. An unlisted type, or a style name
                // the document does not define, falls back to the default style.
                String styleName = (String) tokenTypeStyles.get(token.getTokenType());
                if (styleName != null) {
                    Style style = document.getStyle(styleName);
                    if (style != null) {
                        applyStyle(startPos, endPos, style);
                    } else {
                        applyStyle(startPos, endPos, defaultStyle);
                    }
                } else {
                    applyStyle(startPos, endPos, defaultStyle);
                }

                token = token.getNext();
            }

// highlight variables names and functions calls
            if (rootNode != null) {
                // The highlighter itself is passed as the visitor context, which is how the
                // stateless HighlightVisitor reaches the document.
                rootNode.accept(new HighlightVisitor(), this);
            } else {
                if (document.getLength() > lastEndPos) {
                    applyStyle(lastEndPos, document.getLength(), errorStyle);
                }
            }
        } finally {
            for (UndoableEditListener undoableEditListener : undoableEditListeners) {
                document.addUndoableEditListener(undoableEditListener);
            }
        }
    }

    /**
     * Styles only the start token of a function call, so the other tokens of the call keep the
     * styles they got in the token pass.
     */
    private void highlightToken(Token token, String styleName) {
        highlightRange(token.getStartPos(), token.getEndPos(), styleName);
    }

    private void highlightRange(int start, int end, String styleName) {
        Style style = getStyle(styleName);
        document.setCharacterAttributes(start, end - start, style, false);
    }

    /**
     * Turns an end position into the length setCharacterAttributes expects: start 2 and end 7
     * style 5 characters. Passing false merges the attributes into the existing ones instead of
     * replacing them.
     */
    void applyStyle(int start, int end, AttributeSet style) {
        document.setCharacterAttributes(start, end - start, style, false);
    }

    protected Style getStyle(String name) {
        return document.getStyle(name);
    }

    public DefaultStyledDocument getDocument() {
        return document;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Turns the highlighting feature on or off
     */
    public void setEnabled(boolean enableHighlighting) {
        // Disabling only stops new passes from being queued, and the current colours stay.
        // Enabling repaints at once, using whatever tree and tokens the last parse left.
        this.enabled = enableHighlighting;
        if (enableHighlighting) {
            applyHighlighting();
        }
    }

    /**
     * Stateless tree walker that gets the highlighter through its context argument. It restyles
     * each variable node over its start-to-end span and each function call over its start token
     * only, then lets the base visitor go on into the children.
     */
    private static class HighlightVisitor extends NodeVisitor {
        @Override
        public Object visit(VariableNode node, Object context) {
            SyntaxHighlighter highlighter = (SyntaxHighlighter) context;

            highlighter.applyStyle(node.getStartPosition(), node.getEndPosition(), highlighter.getStyle(highlighter.variableStyleName(node.getName())));
            return super.visit(node, context);
        }

        @Override
        public Object visit(FunctionCall node, Object context) {
            SyntaxHighlighter highlighter = (SyntaxHighlighter) context;
            String styleName = highlighter.functionStyleName(node.getName());
            highlighter.highlightToken(node.getStartToken(), styleName);
            return super.visit(node, context);
        }
    }

    /**
     * Returns the per-variable override if one was set, otherwise VARIABLE. functionStyleName
     * below works the same way with FUNCTION.
     */
    private String variableStyleName(String variableName) {
        String name = (String) variableStyleNames.get(variableName);
        if (name == null) {
            return "VARIABLE";
        }
        return name;
    }

    private String functionStyleName(String functionName) {
        String name = (String) functionStyleNames.get(functionName);
        if (name == null) {
            return "FUNCTION";
        }
        return name;
    }

    // entry points of the older listener, task and tree visitor classes nested below

    void onUpdated() {
        // Same effect as the inline document listener: reparse and queue a pass.
        parseDocument();
    }

    void rehighlight() {
        // Runs the body of the queued task on the calling thread, which also clears the pending
        // flag.
        updateTask.run();
    }

    /**
     * Resolves the style name through the overrides. The result is null if the document defines no
     * style with that name.
     */
    Style getVariableStyle(String variableName) {
        return getStyle(variableStyleName(variableName));
    }

    Style getFunctionStyle(String functionName) {
        return getStyle(functionStyleName(functionName));
    }

    /**
     * A later call for the same name replaces the earlier style name. The style must exist in the
     * document for getStyle to find it.
     */
    public void setFunctionStyleName(String name, String styleName) {
        functionStyleNames.put(name, styleName);
    }

    public void setCustomStyleName(String name, String styleName) {
        customStyleNames.put(name, styleName);
    }

    /**
     * Standalone listener that forwards inserts and removals to onUpdated, in the same way as the
     * inline documentListener.
     */
    static class TextChangeListener implements DocumentListener {
        final SyntaxHighlighter highlighter;

        TextChangeListener(SyntaxHighlighter highlighter) {
            this.highlighter = highlighter;
        }

        public void insertUpdate(DocumentEvent e) {
            highlighter.onUpdated();
        }

        public void removeUpdate(DocumentEvent e) {
            highlighter.onUpdated();
        }

        public void changedUpdate(DocumentEvent e) {
        }
    }

    /**
     * Runnable that calls rehighlight, so a pass can be handed to another executor such as the
     * event queue.
     */
    static class RehighlightTask implements Runnable {
        final SyntaxHighlighter highlighter;

        RehighlightTask(SyntaxHighlighter highlighter) {
            this.highlighter = highlighter;
        }

        public void run() {
            highlighter.rehighlight();
        }
    }

    /**
     * Works like HighlightVisitor but on the VarNode and FunctionNode tree. A function node is
     * styled from its start to its end position, not only over its start token.
     */
    static class TreeVisitor extends RecursiveVisitor {

        public Object variable(VarNode varNode, Object arg) {
            SyntaxHighlighter h = (SyntaxHighlighter) arg;
            h.applyStyle(varNode.getStartPosition(), varNode.getEndPosition(), h.getVariableStyle(varNode.getName()));
            return super.variable(varNode, arg);
        }

        public Object function(FunctionNode functionNode, Object arg) {
            SyntaxHighlighter h = (SyntaxHighlighter) arg;
            h.applyStyle(functionNode.getStartPosition(), functionNode.getEndPosition(), h.getFunctionStyle(functionNode.getName()));
            return super.function(functionNode, arg);
        }
    }
}
