/*
 * Imports HTML by rewriting it as TeX markup and then parsing that markup into layouts.
 * convertHtml builds one converter, which loads the HTML into a Swing HTMLDocument and locates its
 * body. convertDocument then makes two passes over the element tree: the first marks sibling runs
 * that switch into subscript or superscript, and the second writes TeX into the shared output
 * buffer. Alignment environments are tracked by currentEnvironment and its two offsets, so
 * environments must be opened and closed through beginEnvironment and endEnvironment in document
 * order. The finished text goes to the TeX tokenizer, and any failure surfaces as
 * CantImportException.
 */
package rus.sketchpad.gui.text.flavours.text.input;

import java.awt.Color;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import gnu.trove.THashSet;

import tex.Formula;
import tex.FormulaBox;
import app.colors.TexText;

import richtext.NamesResolver;
import richtext.ObjectFormatter;

import rus.sketchpad.gui.mathml.editorkit.MathMLEditorKit;
import rus.sketchpad.gui.text.CantImportException;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXParseStack;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXTokenizer;
import rus.sketchpad.gui.text.flavours.text.structure.MathModeBlock;
import rus.sketchpad.gui.text.format.SimpleFormat;
import rus.sketchpad.gui.text.serialization.LatexSerializer;

/**
 * Converts html-code to <code>SourceType.TeX_MARKUP</code> source code.
 * <p/>
 * Constructed object is supposed to be used once.
 *
 */
public class HtmlToTeXConverter {
    private final HTMLDocument doc;
    private final Element body;
    /**
     * Accumulates the TeX text. endEnvironment may cut the buffer back to an earlier offset, so
     * writes between environment calls must only append at the end.
     */
    private final StringBuilder output = new StringBuilder();

    /**
     * Name of the open alignment environment, or null when none is open. writeElement reads it so
     * that a br can reopen the same alignment.
     */
    private String currentEnvironment = null;
    /**
     * Buffer length before the open environment's begin line, used to cut that line away if the
     * environment stays empty.
     */
    private int environmentStart = -1;
    /**
     * Buffer length just after the begin line. If the output length still equals this value,
     * nothing was written inside the environment.
     */
    private int environmentContentStart = -1;

    // Sequences of runs (leaf elements) may have mixed content
    // like normal and subscripted text (x_k or a^i).
    // Such runs must be linked into a single math-mode block with explicit
    // script markup, so we collect the run starters and members into a pair of sets.
    private final Set scriptRunStarts = new THashSet();
    /**
     * Holds the right-hand element of each pair whose left element is in scriptRunStarts.
     * writeLeaf closes math mode after writing it.
     */
    private final Set scriptRunMembers = new THashSet();
    private final NamesResolver namesResolver;
    private final ObjectFormatter formatter;

    /**
     * Don't. Use <code>convertHtml</code>.
     */
    private HtmlToTeXConverter(String input, NamesResolver namesResolver, ObjectFormatter formatter) throws Exception {
        MathMLEditorKit kit = new MathMLEditorKit();
        doc = (HTMLDocument) kit.createDefaultDocument();
        // Reads the whole input into a fresh document starting at offset 0. Any read failure
        // propagates to convertHtml.
        kit.read(new StringReader(input), doc, 0);
        HtmlToTeXConverter.ignoreRoots(Arrays.asList(doc.getRootElements()), 0);
        System.out.flush();
        // findBody throws when there is no body element, so a constructed converter always has
        // one.
        body = findBody(doc);
        this.namesResolver = namesResolver;
        this.formatter = formatter;
    }

    /**
     * Converts html string to a list of layouts
     */
    public static List convertHtml(String input, NamesResolver namesResolver, ObjectFormatter formatter) throws CantImportException {
        try {
            // A new converter is built on each call, because its buffer and script-run sets are
            // filled once and never reset.
            HtmlToTeXConverter converter = new HtmlToTeXConverter(input, namesResolver, formatter);

            converter.convertDocument();
            final String tex = converter.output.toString();

            // Parsed with nested dollars disallowed and finished with finishAll, the same way as
            // TeXFormulaParser.parseTeX.
            TeXParseStack parseStack = new TeXParseStack(false);
            TeXTokenizer tkzr = new TeXTokenizer(parseStack);
            tkzr.parse(tex);
            final List result = tkzr.finishAll();

            return result;
        } catch (Exception ex) {
            // Every failure, including parse errors in the generated TeX, is wrapped with the
            // original HTML in the message.
            throw new CantImportException("Can't import html:'" + input + "'", ex);
        }
    }

    private static void ignoreRoots(List rootels, int depth) {
    }

    private static List childElements(Element parent) {
        final int count = parent.getElementCount();
        List result = new ArrayList(count);
        for (int i = 0; i < count; ++i) {
            result.add(parent.getElement(i));
        }
        return result;
    }

    private static Element findBody(Document doc) throws Exception {
        final Element bodyElement = findBodyIn(Arrays.asList(doc.getRootElements()));
        if (null == bodyElement) {
            throw new CantImportException("failed to find <body>");
        }
        return bodyElement;
    }

    private static Element findBodyIn(List rootels) throws Exception {
        // Searches branch elements depth-first in order and returns the first one named body. Leaf
        // elements are skipped, and null means no body exists at any depth.
        for (Element e : (List<Element>) rootels) {
            if ((e instanceof AbstractDocument.BranchElement)) {
                final AbstractDocument.BranchElement be = (AbstractDocument.BranchElement) e;
                if ("body".equals(e.getName())) {
                    return e;
                } else {
                    Element inner = findBodyIn(HtmlToTeXConverter.childElements(be));
                    if (null != inner) {
                        return inner;
                    }
                }
            }
        }

        return null;
    }

    private void convertDocument() throws Exception {
        collectScriptRuns();
        writeDocument();
    }

    private void collectScriptRuns() {
        List docElements = HtmlToTeXConverter.childElements(body);
        markScriptRuns(docElements);
    }

    private void markScriptRuns(List elements) {
        // Only adjacent siblings are paired, starting from the second element, so a list with
        // fewer than two elements marks nothing here.
        for (int i = 1; i < elements.size(); ++i) {
            Element l = (Element) elements.get(i-1);
            Element r = (Element) elements.get(i);
            if (!(l instanceof AbstractDocument.LeafElement)
                || !(r instanceof AbstractDocument.LeafElement))
            {
                continue;
            }

            AttributeSet lattr = l.getAttributes();
            AttributeSet rattr = r.getAttributes();
            // A pair counts only when the left run is plain and the right run is scripted. For x
            // followed by a subscripted k, x becomes a start and k a member, which later gives
            // $x_{k}$. A second scripted run after k is not marked, because its left neighbour is
            // itself scripted.
            if (!HtmlToTeXConverter.isSubscript(lattr)
                && !HtmlToTeXConverter.isSuperscript(lattr)
                && (HtmlToTeXConverter.isSubscript(rattr) || HtmlToTeXConverter.isSuperscript(rattr))
            )
            {
                scriptRunStarts.add(l);
                scriptRunMembers.add(r);
            }

        }

        // Recursion into nested branches happens after the sibling scan, so runs are marked within
        // each parent but never across parents.
        for (Element e : (List<Element>) elements) {
            if (e instanceof AbstractDocument.BranchElement) {
                markScriptRuns(HtmlToTeXConverter.childElements(e));
            }
        }
    }

    private void writeDocument() throws Exception {
        output.append("\\begin{document}\n");
        // flushleft is opened first so that text before the first paragraph has an alignment. If
        // nothing is written before the first p switches environment, it is dropped again.
        beginEnvironment("flushleft");
        for (Element e : (List<Element>) HtmlToTeXConverter.childElements(body)) {
            writeElement(e);
        }
        endEnvironment();
        output.append("\\end{document}");
    }

    private void writeElement(Element element) throws Exception {
        String name = element.getName();
        // Captured before the p handling below can change currentEnvironment.
        String outerEnv = currentEnvironment;
        if ("p".equalsIgnoreCase(name)) {
            AttributeSet pattr = element.getAttributes();
            String targetEnv = "flushleft";
            // An alignment from the style attributes wins over the HTML align attribute.
            // StyleConstants values 1 and 2 are ALIGN_CENTER and ALIGN_RIGHT; any other value,
            // including justified, stays flushleft.
            if (pattr.getAttribute(StyleConstants.Alignment) != null) {
                int aligniment = StyleConstants.getAlignment(pattr);
                if (1 == aligniment) {
                    targetEnv = "center";
                } else if (2 == aligniment) {
                    targetEnv = "flushright";
                }
            } else {
                final String alignment = (String) pattr.getAttribute(HTML.Attribute.ALIGN);
                if ("center".equalsIgnoreCase(alignment)) {
                    targetEnv = "center";
                } else if ("right".equalsIgnoreCase(alignment)) {
                    targetEnv = "flushright";
                }
            }

            // Closes the previous environment, or drops it if it is empty, and opens the new one.
            // The paragraph's children are then written inside it below.
            beginEnvironment(targetEnv);
        }

        if ("br".equals(name)) {
            // A line break ends the current block and reopens the same alignment, which is how
            // separate lines are produced.
            beginEnvironment(null != outerEnv ? outerEnv : "flushleft");
            return;
        }

        if ("formula".equals(name)) {
            final String formulaSource = (String) element.getAttributes().getAttribute("formula");
            final String formulaTex = (String) element.getAttributes().getAttribute("tex");
            // An expression-script source takes precedence over TeX source, and either one is laid
            // out and then serialized back to LaTeX in full. With neither attribute nothing is
            // written. The return keeps the formula's children from being visited.
            if (formulaSource != null) {
                final MathModeBlock mb = ExpressionFormatter.layoutBox(formulaSource, namesResolver, formatter);
                LatexSerializer s = new LatexSerializer();
                s.serialize(mb, 0, mb.length());
                output.append(s.getResult());
            } else if (formulaTex != null) {
                final FormulaBox box = Formula.fromSource(SourceType.TeX_MARKUP, formulaTex, namesResolver, formatter)
                    .getBox();
                LatexSerializer s = new LatexSerializer();
                s.serialize(box, 0, box.length());
                output.append(s.getResult());
            }
            return;
        }

        if ("object-ref".equals(name)) {
            final String refId = (String) element.getAttributes().getAttribute("ref-id");
            // There is no return here, so the element is still written below as a leaf or a
            // branch.
            output.append("\\ref{").append(TexText.escapeTex(refId)).append("}");
        }

        if ("h1".equalsIgnoreCase(name) || "h2".equalsIgnoreCase(name) || "h3".equalsIgnoreCase(name)
            || "h4".equalsIgnoreCase(name) || "h5".equalsIgnoreCase(name) || "h6".equalsIgnoreCase(name)
            || "h7".equalsIgnoreCase(name)) {

            writeHeading(element);

        } else {
            if (element instanceof AbstractDocument.LeafElement) {
                writeLeaf((AbstractDocument.LeafElement) element);
            } else if (element instanceof AbstractDocument.BranchElement) {
                for (Element child : (List<Element>) HtmlToTeXConverter.childElements(element)) {
                    writeElement(child);
                }
            }
        }
    }

    private void writeHeading(Element element) throws Exception {
        String name = element.getName();
        // Each heading level sets one fixed size, for example fontsize 24 for h2, before its
        // children are written.
        if ("h1".equalsIgnoreCase(name)) {
            output.append("\\fontsize{36}{36}");
        }
        if ("h2".equalsIgnoreCase(name)) {
            output.append("\\fontsize{24}{24}");
        }
        if ("h3".equalsIgnoreCase(name)) {
            output.append("\\fontsize{18}{18}");
        }

        if ("h4".equalsIgnoreCase(name)) {
            output.append("\\fontsize{14}{14}");
        }
        if ("h5".equalsIgnoreCase(name)) {
            output.append("\\fontsize{12}{12}");
        }
        if ("h6".equalsIgnoreCase(name)) {
            output.append("\\fontsize{10}{10}");
        }
        if ("h7".equalsIgnoreCase(name)) {
            output.append("\\fontsize{8}{8}");
        }

        for (Element child : (List<Element>) HtmlToTeXConverter.childElements(element)) {
            writeElement(child);
        }
        // After the heading, the size is set back to 14, whatever size was in effect before it.
        output.append("\\fontsize{14}{14}");
    }

    private void writeLeaf(AbstractDocument.LeafElement element) throws Exception {
        // Leaves carrying a CR attribute are skipped entirely, so their text never reaches the
        // output.
        if (hasCarriageReturn(element)) {
            return;
        }
        int endOffset = element.getEndOffset();
        int startOffset = element.getStartOffset();
        String text = doc.getText(startOffset, endOffset - startOffset);
        // A run start opens math mode before its style groups, and the matching member closes it
        // after its own groups, so x followed by a subscripted k becomes $x_{k}$.
        if (scriptRunStarts.contains(element)) {
            output.append('$');
        }
        int bcount = writeStyleOpenings(element, output);
        output.append(TexText.escapeTex(text));
        // Closes exactly as many groups as writeStyleOpenings opened.
        for (int i = 0; i < bcount; ++i) {
            output.append('}');
        }
        if (scriptRunMembers.contains(element)) {
            output.append('$');
        }
    }

    private int writeStyleOpenings(Element element, StringBuilder sb) {
        int bcount = 0;
        AttributeSet attrset = element.getAttributes();
        // Script groups are emitted only for marked members, so a scripted run outside a marked
        // pair is written as plain text. A run flagged as both subscript and superscript opens
        // both groups.
        if (scriptRunMembers.contains(element)) {
            if (HtmlToTeXConverter.isSubscript(attrset)) {
                sb.append("_{");
                bcount += 1;
            }
            if (HtmlToTeXConverter.isSuperscript(attrset)) {
                sb.append("^{");
                bcount += 1;
            }
        }

        if (StyleConstants.isItalic(attrset)) {
            sb.append("\\textit{");
            bcount += 1;
        }
        if (StyleConstants.isBold(attrset)) {
            sb.append("\\textbf{");
            bcount += 1;
        }
        if (StyleConstants.isUnderline(attrset)) {
            sb.append("\\underline{");
            bcount += 1;
        }
        // Swing's defaults count as unstyled: an unset foreground or background reads as black, an
        // unset family as Monospaced and an unset size as 12, so none of them emit markup. Bold
        // italic red text opens textit, textbf and a colour group, returning 3.
        if (!Color.BLACK.equals(StyleConstants.getForeground(attrset))) {
            sb.append("\\styled[colour=");
            sb.append(SimpleFormat.colorToString(StyleConstants.getForeground(attrset)));
            sb.append("]{");
            bcount += 1;
        }
        if (!Color.BLACK.equals(StyleConstants.getBackground(attrset))) {
            sb.append("\\styled[bgcolour=");
            sb.append(SimpleFormat.colorToString(StyleConstants.getBackground(attrset)));
            sb.append("]{");
            bcount += 1;
        }

        if (!"Monospaced".equalsIgnoreCase(StyleConstants.getFontFamily(attrset))) {
            sb.append("\\styled[font-name=");
            sb.append(TexText.escapeTex(StyleConstants.getFontFamily(attrset)));
            sb.append("]{");
            bcount += 1;
        }
        if (12 != StyleConstants.getFontSize(attrset)) {
            sb.append("\\styled[font-size=");
            sb.append(Integer.toString(StyleConstants.getFontSize(attrset)));
            sb.append("]{");
            bcount += 1;            
        }
        return bcount;
    }

    private void beginEnvironment(String env) {
        // Closing or discarding the open environment first keeps at most one environment open. The
        // two offsets then bracket the begin line just written.
        endEnvironment();
        environmentStart = output.length();
        output.append("\\begin{");
        output.append(env);
        output.append("}\n");
        environmentContentStart = output.length();
        currentEnvironment = env;
    }

    private void endEnvironment() {
        if (null == currentEnvironment) {
            return;
        }

        // currentEnvironment stays set on this path. Each caller either opens a new environment
        // next, which overwrites it, or ends the document.
        if (environmentContentStart == output.length()) {
            // the environment got no content: drop its opening instead of closing it
            output.setLength(environmentStart);
            return;
        }

        output.append("\\end{");
        output.append(currentEnvironment);
        output.append("}\n");
        currentEnvironment = null;
    }

    private static boolean isSuperscript(AttributeSet attrs) {
        final Boolean superscript = (Boolean) attrs.getAttribute(StyleConstants.Superscript);
        final Object alignment = attrs.getAttribute(CSS.Attribute.VERTICAL_ALIGN);
        // True when the StyleConstants flag is set, or when the CSS vertical-align value contains
        // sup anywhere, so both sup and super match.
        if (null != superscript && superscript) {
            return true;
        }
        if (null != alignment && alignment.toString().indexOf("sup") >= 0) {
            return true;
        }
        return false;
    }

    private static boolean isSubscript(AttributeSet attrs) {
        final Boolean superscript = (Boolean) attrs.getAttribute(StyleConstants.Subscript);
        final Object alignment = attrs.getAttribute(CSS.Attribute.VERTICAL_ALIGN);
        // Same test as isSuperscript, using the Subscript flag and the substring sub.
        if (null != superscript && superscript) {
            return true;
        }
        if (null != alignment && alignment.toString().indexOf("sub") >= 0) {
            return true;
        }
        return false;
    }

    private static boolean hasCarriageReturn(AbstractDocument.LeafElement element) {
        final Enumeration names = element.getAttributeNames();
        while (names.hasMoreElements()) {
            final Object name = names.nextElement();
            // Matches only an attribute name equal to the plain string CR.
            if ("CR".equals(name)) {
                return true;
            }
        }

        return false;
    }

}
