/*
 * Keeps a Swing styled document in step with an expression parser, and marks identifier spans with
 * an "IDENTIFIER" character attribute. Each insert or remove reparses the whole text through the
 * shared segment and scanner into rootNode, or records the failure in lastError. On insert, the
 * lexer's token chain is then turned into element specs, so that each token of the inserted range
 * becomes its own leaf and newlines start new paragraphs. A NamesResolver must be set before the
 * first insert, because insertUpdate and the token fallback in highlightIdentifiers both check for
 * it.
 */
package rus.sketchpad.helpers.expressions.editorkit;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.GapContent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import rus.sketchpad.helpers.CharReader;
import rus.sketchpad.helpers.expressions.NodeVisitor;
import rus.sketchpad.helpers.expressions.parser.CharSegment;
import rus.sketchpad.helpers.expressions.parser.ExpressionParser;
import rus.sketchpad.helpers.expressions.parser.Lexer;
import rus.sketchpad.helpers.expressions.parser.ParseException;
import rus.sketchpad.helpers.expressions.parser.Token;
import rus.sketchpad.view.ObjectFormatters;
import richtext.NamesResolver;
import expr.Group;
import expr.VariableNode;

public class AEDocument extends DefaultStyledDocument implements ExpressionDocument {

    private final SyntaxHighlighter syntaxHighlighter = new SyntaxHighlighter();

    private Group rootNode;
    /**
     * The token chain that getToken and insertUpdate walk is read from this Lexer, which is also
     * the one the analyzer below is built with.
     */
    private final Lexer parser = new Lexer();
    private final ExpressionParser analyzer = new ExpressionParser(parser);
    private final transient ReferenceHighlighter highlighter = new ReferenceHighlighter();

    private NamesResolver resolver = null;
    /**
     * The scanner reads from this segment, so parseContent must fill the segment before it resets
     * the scanner and parses.
     */
    private final transient CharSegment segment = new CharSegment();
    private final transient CharReader scanner = new CharReader(segment);

    /**
     * Cleared at the start of every parse, so it only ever describes the latest insert or remove.
     */
    private Throwable lastError;

    public AEDocument() {
        // 4096 is only the starting capacity of the gap buffer, not a limit on the text length.
        this(new GapContent(4096));
    }

    public AEDocument(Content content) {
        super(content, new StyleContext());
        // Runs after the superclass constructor, so the highlighter is given a fully built
        // document.
        syntaxHighlighter.install(this);
    }

    public NamesResolver getNamesResolver() {
        return resolver;
    }

    /**
     * Also publishes the resolver and the default object formatter as document properties, so code
     * that holds only the Document can reach them.
     */
    public void setNamesResolver(NamesResolver resolver) {
        this.resolver = resolver;
        this.putProperty("NAMES_RESOLVER", resolver);
        this.putProperty("OBJECT_FORMATTER", ObjectFormatters.DEFAULT_FORMATTER);
    }

    public SyntaxHighlighter getSyntaxHighlighter() {
        return syntaxHighlighter;
    }

    public Lexer getParser() {
        return parser;
    }

    public ExpressionParser getAnalyzer() {
        return analyzer;
    }

    public Group getRootNode() {
        return rootNode;
    }

    /**
     * Type 2 is the token type that insertUpdate and highlightIdentifiers treat as a name to look
     * up; a null token gives false.
     */
    public static boolean isIdentifier(Token token) {
        if (token == null)
            return false;
        return token.getTokenType() == 2;
    }

    /**
     * Walks the chain from its head until a token contains pos, so the cost grows with the number
     * of tokens, and the result is null when no token covers pos.
     */
    public Token getToken(final int pos) {
        Token curr = parser.getHead();
        while (curr != null) {
            if (curr.contains(pos))
                break;
            curr = curr.getNext();
        }
        return curr;
    }

    @Override
    public boolean isAllowFreeEditing() {
        // When the property is absent, free editing is off.
        Object allow = this.getProperty("FREE_EDIT");
        return allow != null && (Boolean) allow;
    }

    @Override
    public void setAllowFreeEditing(boolean allow) {
        this.putProperty("FREE_EDIT", allow);
    }

    /**
     * Removes the whole text and reinserts it unchanged. This rebuilds every element and reruns
     * insertUpdate, so identifier marks follow the current resolver. Both edits also trigger a
     * reparse.
     */
    public void refresh() {
        try {
            String text = getText(0, getLength());
            remove(0, getLength());
            insertString(0, text, null);
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void insertUpdate(final DefaultDocumentEvent chng, final AttributeSet attr) {
        // By the time insertUpdate runs, the content already holds the new text, so reparsing here
        // gives tokens whose positions match the inserted range.
        checkResolver();
        parseContent();

        final int offset = chng.getOffset();
        final int length = chng.getLength();
        final int endOffset = offset + length;
        final AttributeSet attrs = (attr != null) ? attr : SimpleAttributeSet.EMPTY;
        final List<ElementSpec> lineSpecs = new ArrayList<ElementSpec>();

        // Records where the text covered by tokens ends, so that a tail with no token can still
        // get a content spec below.
        int lastEol = offset;
        // These are the tokens covering the first and last inserted character. Either may be null
        // when no token covers it, and a null startToken skips the loop.
        final Token startToken = getToken(offset);
        final Token endToken = getToken(endOffset - 1);
        {
            Token t = startToken;
            while (t != null) {
                final String content = t.getRawContent();
                final int type = t.getTokenType();
                // Clips the token to the inserted range. For example, a token at 3..8 with text
                // inserted at 5..7 gives tpos 5, tlen 2 and substring(2, 4).
                final int tpos = Math.max(offset, t.getStartPos());
                final int tlen = Math.min(endOffset, t.getEndPos()) - tpos;

                final String tkn = content.substring(tpos - t.getStartPos(), tpos + tlen - t.getStartPos());
                switch (type) {
                    case 1:
                        // line break token: split into paragraphs at each newline
                        int eol = 0;
                        int index = 0;
                        // Each newline closes its paragraph and opens a new one. The content spec
                        // ends just after the '\n', so the newline stays in the line it ends.
                        while ((eol = tkn.indexOf('\n', index)) >= 0) {
                            // LineContent
                            lineSpecs.add(new ElementSpec(attrs, ElementSpec.ContentType, eol - index + 1)); // 1 dla \n
                            // end-of-line
                            lineSpecs.add(new ElementSpec(attrs, ElementSpec.EndTagType));
                            // Set up a new Element to insert content into and start tag
                            lineSpecs.add(new ElementSpec(attrs, ElementSpec.StartTagType));
                            // point at beginning of next line
                            index = eol + 1;
                        }
                        // check for portion of line remaining
                        if (tkn.length() > index) {
                            lineSpecs.add(new ElementSpec(attrs, ElementSpec.ContentType, tlen - index));
                        }
                        break;
                    case 2:
                        // A name the resolver knows gets a copy of the attributes with IDENTIFIER
                        // added; an unknown name keeps the plain attributes.
                        if (!resolver.hasName(content)) {
                            lineSpecs.add(new ElementSpec(attrs, ElementSpec.ContentType, tkn.length()));
                        } else {
                            SimpleAttributeSet aset = new SimpleAttributeSet(attrs);
                            aset.addAttribute("IDENTIFIER", true);
                            lineSpecs.add(new ElementSpec(aset, ElementSpec.ContentType, tkn.length()));
                        }
                        break;
                    default:
                        lineSpecs.add(new ElementSpec(attrs, ElementSpec.ContentType, tkn.length()));
                        break;
                }
                // A clipped token that began before the insert joins the leaf before it. Otherwise
                // a clipped token that runs past the insert joins the leaf after it, so one token
                // is not split across leaves.
                if (type != 1) {
                    if (t == startToken && t.getStartPos() < offset) {
                        lineSpecs.get(lineSpecs.size() - 1).setDirection(ElementSpec.JoinPreviousDirection);
                    } else if (t == endToken && t.getEndPos() > endOffset) {
                        lineSpecs.get(lineSpecs.size() - 1).setDirection(ElementSpec.JoinNextDirection);
                    }
                }
                lastEol = tpos + tlen;
                if (t == endToken) {
                    break;
                }
                t = t.getNext();
            }
        }
        // Characters past the last covered token get a single plain content spec. For example,
        // with no tokens at all and 4 characters inserted, one spec of length 4 is added.
        if (lastEol < endOffset) {
            lineSpecs.add(new ElementSpec(attrs, ElementSpec.ContentType, endOffset - lastEol));
        }
        if (!lineSpecs.isEmpty()) {
            ElementSpec[] specs = new ElementSpec[lineSpecs.size()];
            lineSpecs.toArray(specs);
            // The ElementBuffer turns the specs into leaf and paragraph elements in the same edit
            // event.
            super.buffer.insert(offset, length, specs, chng);
        } else {
            // The list can only be empty when no token was visited and lastEol already reached
            // endOffset.
            throw new AssertionError("Code bug");
        }
    }

    private void checkResolver() {
        if (resolver == null)
            throw new IllegalStateException("NamesResolver can't be null");
    }

    @Override
    protected void postRemoveUpdate(DefaultDocumentEvent chng) {
        super.postRemoveUpdate(chng);
        parseContent();
    }

    public Throwable getLastError() {
        return lastError;
    }

    /**
     * rootNode and lastError are cleared first, so a failed parse leaves rootNode null and
     * lastError holding the BadLocationException or ParseException.
     */
    private void parseContent() {
        this.rootNode = null;
        this.lastError = null;
        try {
            this.getText(0, getLength(), segment);
            scanner.reset();
            this.rootNode = analyzer.parse(scanner);
        } catch (BadLocationException e) {
            lastError = e;
        } catch (ParseException e) {
            lastError = e;
        }
    }

    /**
     * With a parse tree, each variable node's span is marked. Without one, it falls back to
     * marking every type-2 token whose name the resolver knows, which needs a resolver.
     */
    public void highlightIdentifiers() {
        if (rootNode != null) {
            rootNode.accept(highlighter, null);
        } else {
            checkResolver();
            Token curr = parser.getHead();
            while (curr != null) {
                if (curr.getTokenType() == 2) {
                    String name = curr.getContent();
                    if (resolver.hasName(name))
                        markIdentifier(name, curr.getStartPos(), curr.getEndPos());
                }
                curr = curr.getNext();
            }
        }
    }

    public void insertIdentifier(final int position, final String identifier) throws BadLocationException {
        insertString(position, identifier, null);
        // Marks the identifier after inserting it, so its IDENTIFIER attribute is added to
        // whatever insertUpdate already set.
        markIdentifier(identifier, position, position + identifier.length());
    }

    @Override
    protected Element createLeafElement(Element parent, AttributeSet a, int p0, int p1) {
        // Equal offsets pass, so zero-length leaves can still be created.
        if (p0 > p1)
            throw new RuntimeException("Length must be positive, but got (" + p0 + ", " + p1 + ")");
        return new LeafElement(parent, a, p0, p1);
    }

    @Override
    protected Element createBranchElement(Element parent, AttributeSet a) {
        return super.createBranchElement(parent, a);
    }

    public void markIdentifier(final String name, final int startPos, final int endPos) {
        final SimpleAttributeSet attrSet = new SimpleAttributeSet();
        attrSet.addAttribute("IDENTIFIER", true);
        // With replace set to false, IDENTIFIER is merged into the existing character attributes
        // instead of replacing them.
        setCharacterAttributes(startPos, endPos - startPos, attrSet, false);
    }

    @Override
    public void setInsets(Insets insets) {
        // The write lock is held while the root element's attributes change. The insets become the
        // root's space-above, space-below and left and right indent.
        writeLock();
        try {
            AbstractElement rootElement = (AbstractElement) getDefaultRootElement();
            SimpleAttributeSet insetsSet = new SimpleAttributeSet();
            StyleConstants.setSpaceAbove(insetsSet, insets.top);
            StyleConstants.setSpaceBelow(insetsSet, insets.bottom);
            StyleConstants.setLeftIndent(insetsSet, insets.left);
            StyleConstants.setRightIndent(insetsSet, insets.right);

            rootElement.removeAttributes(insetsSet);
            rootElement.addAttributes(insetsSet);
        } finally {
            writeUnlock();
        }
    }

    private class ReferenceHighlighter extends NodeVisitor {

        @Override
        public Object visit(VariableNode node, Object data) {

            int startPos = node.getStartPosition();
            int endPos = node.getEndPosition();
            final String name = node.getName();

            // Marks the node's source span, then hands the node back to the base visitor's
            // handling.
            markIdentifier(name, startPos, endPos);

            return super.visit(node, data);
        }
    }
}
