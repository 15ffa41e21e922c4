/*
 * TeX rich text held as a LaTeX string inside a document envelope, with a parsed formula tree
 * built lazily and cached. Building from a string adds the envelope when it is missing; building
 * from a formula serializes it and keeps the tree. The tree drives style rewriting, reference
 * collection and the plain-text content that decides emptiness. Static helpers escape plain text,
 * wrap or strip the envelope and convert other modes to TeX.
 */
package app.colors;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.textview.StyledTextView;
import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;
import richtext.TextComponent;
import richtext.TextLayout;
import rus.sketchpad.gui.text.flavours.text.input.SourceType;
import rus.sketchpad.gui.text.flavours.text.structure.RefBlock;
import rus.sketchpad.gui.text.serialization.LatexSerializer;
import rus.sketchpad.gui.text.serialization.PlainTextSerializer;
import rus.sketchpad.gui.text.serialization.SerializationException;
import rus.sketchpad.view.TextMode;
import tex.Formula;
import tex.Visitor;

public class TexText extends RichText {
    private static final Log log = LogFactory.getLog(TexText.class);

    /**
     * Trimmed plain-text content computed by getContent; stays null after a serialization failure,
     * so the next call tries again.
     */
    private transient String hashCache = null;
    /**
     * Matches text that is entirely one flush environment: group 1 is the word after flush, the
     * backreference forces the same word in the end tag, and group 2 is the body. DOTALL lets the
     * body span lines. Because the body is greedy, \begin{flushright} a+b \end{flushright} gives
     * group 2 as "a+b " with the trailing space, which getSource trims.
     */
    private static final Pattern FLUSH_PATTERN = Pattern.compile(
            "\\\\begin\\{flush(\\w+)\\}\\s*(.+)\\s*\\\\end\\{flush\\1\\}",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    public TexText(String text) {
        super(ensureDocument(text), TextMode.TEX);
    }

    /**
     * Keeps the given tree so getDocument does not parse the serialized string again.
     */
    public TexText(Formula doc) {
        super(serialize(doc), TextMode.TEX);
        document = doc;
    }

    /**
     * Serialization errors are rethrown unchecked, so building from a formula fails rather than
     * yielding empty text.
     */
    private static String serialize(Formula doc) {
        try {
            LatexSerializer serializer = new LatexSerializer();
            doc.serialize(serializer);
            return serializer.getResult();
        } catch (SerializationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Text containing both markers is kept as is, anything else is wrapped; for example x^2
     * becomes \begin{document}x^2\end{document}.
     */
    public static String ensureDocument(String text) {
        return hasDocumentEnvelope(text) ? text : wrapInDocument(text);
    }

    public static String wrapInDocument(String text) {
        return "\\begin{document}" + text + "\\end{document}";
    }

    /**
     * Escaping comes before wrapping so the plain text reads literally inside the envelope.
     */
    public static TexText fromPlainText(String text) {
        return new TexText(wrapInDocument(escapeTex(text)));
    }

    /**
     * Only checks that both markers occur somewhere; their order and position are not checked.
     */
    public static boolean hasDocumentEnvelope(String text) {
        return (0 <= text.indexOf("\\begin{document}")
                && 0 <= text.indexOf("\\end{document}"))
                ;
    }

    /**
     * Requires the envelope and a parse that throws nothing.
     */
    public static boolean isValidTex(String text) {
        if (!hasDocumentEnvelope(text))
            return false;
        try {
            Formula.parse(SourceType.TeX_MARKUP, text, null, null);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reparses the text, sets the second string to style on every reference whose second string
     * equals ref, and serializes into a new instance; this one is left unchanged. Any failure
     * yields an empty document, not the original text.
     */
    @Override
    public TexText withStyle(final String ref, final String style) {
        try {
            Formula doc = Formula.parse(SourceType.TeX_MARKUP, text, null, null);
            doc.getRoot().accept(new Visitor.DefaultVisitor() {
                @Override
                public void reference(RefBlock ref1) {
                    if (ref.equals(ref1.getString2()))
                        ref1.setString2(style);
                }
            });
            LatexSerializer serializer = new LatexSerializer();
            doc.serialize(serializer);
            return new TexText(serializer.getResult());
        } catch (Exception e) {
            return new TexText(wrapInDocument(""));
        }
    }

    /**
     * Envelope body with one enclosing flush environment removed, then trimmed;
     * \begin{document}\begin{flushleft}ab\end{flushleft}\end{document} gives ab.
     */
    public String getSource() {
        return extractFlushBody(extractBody(getText())).trim();
    }

    /**
     * Returns the body unchanged unless the whole of it is a single flush environment, since
     * matches needs a full match.
     */
    public static String extractFlushBody(String body) {
        Matcher matcher = FLUSH_PATTERN.matcher(body);
        if (matcher.matches())
            return matcher.group(2);
        else
            return body;
    }

    /**
     * Takes the text between the first begin marker and the first end marker. Both must be
     * present, with the end after the begin, or substring throws.
     */
    public static String extractBody(String text) {
        final String begin = "\\begin{document}";
        int left = text.indexOf(begin),
                right = text.indexOf("\\end{document}");
        return text.substring(left + begin.length(), right).trim();
    }

    /**
     * Transient, so after deserialization it is null and getDocument parses the text again.
     */
    private transient Formula document;

    /**
     * With no widget a standalone raw TeX view is returned; otherwise the base class builds the
     * component.
     */
    @Override
    public TextComponent toComponent(JComponent widget) {
        if (null == widget) {
            return new RawTextView();
        }
        return super.toComponent(widget);
    }

    /**
     * Any failure building the styled layout is logged and rethrown unchecked.
     */
    public TextLayout layout(NamesResolver resolver, ObjectFormatter formatter) {
        try {
            return new StyledTextView(this, resolver, formatter);
        } catch (Exception e) {
            log.error("Error in process ", e);
            throw new RuntimeException(e);
        }
    }

    public Collection resolve(final NamesResolver resolver, final ObjectFormatter formatter) {
        final Set resolved = new THashSet();
        collectReferences(resolver, formatter, resolved);
        return resolved;
    }

    /**
     * Visits every reference in the tree. A name is followed only if the resolver knows it and it
     * is not yet in the set; it is added before recursing, so A referring to B and B back to A
     * visits each once. TeX results recurse through their own trees with the same set, while other
     * rich text contributes its own resolve result. The resolver and formatter are set on the
     * cached tree and stay attached after the call.
     */
    private void collectReferences(final NamesResolver resolver, final ObjectFormatter formatter, final Set resolved) {
        final Formula document = getDocument();
        document.setNamesResolver(resolver);
        document.setObjectFormatter(formatter);
        document.getRoot().accept(new Visitor.DefaultVisitor() {
            public void reference(RefBlock ref) {
                final String name = ref.getString2();
                if (resolver.hasName(name) && !resolved.contains(name)) {
                    resolved.add(name);
                    RichText text = resolver.resolve(name, formatter);
                    if (text instanceof TexText)
                        ((TexText) text).collectReferences(resolver, formatter, resolved);
                    else
                        resolved.addAll(text.resolve(resolver, formatter));
                }
            }
        });
    }

    /**
     * Synchronized so concurrent callers parse at most once. Unparseable text is logged and
     * replaced by a parsed empty document; if even that fails, the error is unrecoverable.
     */
    public synchronized Formula getDocument() {
        if (document == null)
            try {
                document = Formula.parse(SourceType.TeX_MARKUP, getText(),
                        null, null);
            } catch (Exception e) {
                log.warn("'" + getText() + "'", e);
                try {
                    document = Formula.parse(SourceType.TeX_MARKUP, wrapInDocument(""),
                            null, null);
                } catch (Exception ex) {
                    throw new RuntimeException("TeXDocument can't parse empty document?!", ex);
                }
            }
        return document;
    }

    /**
     * Computed once from the cached tree; falls back to the base content whenever serialization
     * has failed.
     */
    public String getContent() {
        if (null == hashCache) {
            PlainTextSerializer textSerializer = new PlainTextSerializer();
            try {
                getDocument().serialize(textSerializer);
                hashCache = textSerializer.getResult().trim();
            } catch (SerializationException e) {
                log.warn("Error in compute hash ", e);
                hashCache = null;
            }
        }
        if (null == hashCache)
            return super.getContent();
        else
            return hashCache;
    }

    /**
     * TeX is returned as is, HTML is converted and basic or simple text is escaped and wrapped, as
     * fromPlainText does.
     */
    public static RichText convertToTex(RichText rich, NamesResolver resolver, ObjectFormatter formatter) {
        // TeX input is returned as the same instance.
        final TextMode mode = rich.getMode();
        if (TextMode.TEX == mode) {
            return rich;
        } else if (TextMode.HTML == mode) {
            try {
                // HTML is parsed with the given resolver and formatter, then written out as LaTeX.
                Formula document = Formula.parse(SourceType.HTML_MARKUP, rich.getText(), resolver, formatter);
                LatexSerializer serializer = new LatexSerializer();
                document.serialize(serializer);
                return RichText.create(TextMode.TEX, serializer.getResult());
            } catch (Exception e) {
                // On failure the result is still TeX: a document holding the escaped error
                // message, so callers always receive TeX.
                log.error("HTML import failed", e);
                return RichText.create(TextMode.TEX, String.format("\\begin{document}HTML import failed:%s\\end{document}", escapeTex(String.valueOf(e.getMessage()))));
            }
        } else if (TextMode.BASIC == mode || TextMode.SIMPLE == mode) {
            return RichText.create(TextMode.TEX, TexText.wrapInDocument(escapeTex(rich.getText())));
        } else {
            // Any other mode is rejected.
            throw new IllegalArgumentException("Unsupported type of text!");
        }
    }

    /**
     * Whitespace-only content counts as empty when serialization succeeds, because getContent
     * trims it.
     */
    public boolean isEmpty() {
        return 0 == getContent().length();
    }

    /**
     * Each newline becomes a blank line, the TeX paragraph break, and each character in the
     * special set (braces, brackets, double and single quote, comma, underscore, caret, backslash,
     * space, hash, dollar) gets a backslash before it. For example a_b c becomes a\_b\ c.
     */
    public static String escapeTex(String plainText) {
        StringBuilder b = new StringBuilder();
        final int n = plainText.length();
        for (int i = 0; i < n; i++) {
            char x = plainText.charAt(i);
            switch (x) {
                case '\n':
                    b.append("\n\n");
                    break;
                default:
                    if (0 <= "{}[]\"',_^\\ #$".indexOf(x)) {
                        b.append('\\');
                    }
                    b.append(x);
            }
        }
        return b.toString();
    }
}
