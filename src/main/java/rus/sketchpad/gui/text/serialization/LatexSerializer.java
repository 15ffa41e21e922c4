/*
 * Writes a document tree out as LaTeX source by visiting each component and appending to one
 * StringBuilder. serialize first computes every element's effective format into a map and records
 * an optional character range, and only then calls accept on the root. From there, each visitor
 * method recurses through serializeChildren. Formats are opened around content by openFormats,
 * which returns how many braces the caller must close after the content. The inMathmode flag is
 * set by mathmode and indexedExpression, so text and script operands know whether they are inside
 * $...$. Output accumulates across calls until getResult is read.
 */
package rus.sketchpad.gui.text.serialization;

import java.awt.Color;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tex.tree.Element2;
import app.textnav.TextStructures;
import rus.sketchpad.gui.text.flavours.text.structure.AlignmentFormat;
import rus.sketchpad.gui.text.flavours.text.structure.HorizontalBlock;
import rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression;
import rus.sketchpad.gui.text.flavours.text.structure.ImageBlock;
import rus.sketchpad.gui.text.flavours.text.structure.MathModeBlock;
import rus.sketchpad.gui.text.flavours.text.structure.MatrixBlock;
import rus.sketchpad.gui.text.flavours.text.structure.Paragraph;
import rus.sketchpad.gui.text.flavours.text.structure.Fraction;
import rus.sketchpad.gui.text.flavours.text.structure.Placeholder;
import rus.sketchpad.gui.text.flavours.text.structure.RefBlock;
import rus.sketchpad.gui.text.flavours.text.structure.SymbBlock;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import rus.sketchpad.gui.text.flavours.text.structure.VBox;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.BracketsDecorator;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.BracketsDecorator2;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.DecorationFormat;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.OverUnderDecorator;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.SqrtDecorator;
import rus.sketchpad.gui.text.format.ColourFormat;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.FormatUtils;
import rus.sketchpad.gui.text.format.PercentOffset;
import rus.sketchpad.gui.text.format.ScriptStyle;
import rus.sketchpad.gui.text.format.SimpleFormat;
import rus.sketchpad.view.ObjectFormatters;
import tex.FormulaBox;
import tex.TexComponent;
import tex.Visitor;
import app.colors.TexText;

/**
 * Serialization to Latex
 */

/**
 * Sohranenie dokumenta v latex'e
 *
 */
public class LatexSerializer implements Visitor, ParagraphSerializer {

    /**
     * Function names written as commands in math mode
     */
    private static final List mathFunctions = Arrays.asList(new String[] {
            "sin", "cos", "tg", "ctg", "ln", "log", "exp", "lim" });

    /**
     * Rezult sohraneniya
     */
    private final StringBuilder result = new StringBuilder();

    /**
     * Write mathmode tags ($) around all mathemode text
     */
    private transient boolean writeMathmodeTags = true;

    // Optional start and end offsets in case of partial serialization
    private transient Integer startOffset;
    /**
     * Both offsets are set together, and only when serialize's root is exactly a TextBlock. When
     * they are null, text writes each block's whole string.
     */
    private transient Integer endOffset;

    // Formats for fast lookup
    private transient Map formats;
    /**
     * True while the children of a math-mode block, or a script this class wrapped in $, are
     * written. text reads it to turn a lone space into "\\ " and to prefix math function names
     * with a backslash.
     */
    private transient boolean inMathmode;

    public static boolean isMathFunction(String s) {
        // Exact, case-sensitive match, so "sin" is a function but "Sin" and "sinh" are not.
        return mathFunctions.contains(s);
    }

    public void setWriteMathmodeTags(boolean b) {
        // When false, neither mathmode nor indexedExpression writes any '$'. mathmode still sets
        // inMathmode, so its text keeps math spacing and function commands.
        this.writeMathmodeTags = b;
    }

    public void beginParagraph(Paragraph pa) {
        // This and endParagraph take the same name from alignmentName, so the environment always
        // closes with its own name, e.g. \begin{center} ... \end{center}.
        result.append("\\begin{");
        result.append(alignmentName(pa));
        result.append("}\n");
    }

    public void endParagraph(Paragraph pa) {
        result.append("\\end{");
        result.append(alignmentName(pa));
        result.append("}\n");
    }

    /**
     * Getting the symbolic name of the alignment
     */
    private String alignmentName(Paragraph recipient) {
        Paragraph pa = recipient;
        AlignmentFormat af = pa.getFormat();
        AlignmentFormat.Alignment alignment = af.getAlignment();
        // A missing alignment counts as LEFT and yields flushleft.
        if (null == alignment) {
            alignment = AlignmentFormat.Alignment.LEFT;
        }
        switch (alignment) {
        case CENTER:
            return "center";
        case LEFT:
            return "flushleft";
        case RIGHT:
            return "flushright";
        default:
            // Reached only by an Alignment constant other than the three above.
            throw new UnsupportedOperationException(
                    "Invalid paragraph alignment " + af.getAlignment());
        }
    }

    /**
     * Serialization of elements
     */
    public void serialize(Element2 recipient, int startOffset, int endOffset)
            throws SerializationException {
        TexComponent el = (TexComponent) recipient;
        // Must happen before accept: every visitor method looks up its element's computed format
        // in this map.
        formats = FormatUtils.computeFormats((tex.Element2) el);
        // Exact class comparison, so a root that is a subclass of TextBlock gets no range and is
        // written whole.
        if (recipient.getClass() == TextBlock.class) {
            this.startOffset = Integer.valueOf(startOffset);
            this.endOffset = Integer.valueOf(endOffset);
        } else {
            // Cleared so that a range from an earlier call cannot apply to this one.
            this.startOffset = null;
            this.endOffset = null;
        }
        ((TexComponent) recipient).accept(this);
    }

    public String getResult() {
        // result is never reset, so a second serialize call appends after the first call's output.
        return result.toString();
    }

    /**
     * Formatting
     */
    private int openFormats(TexComponent el, boolean declarative) {
        // Appends an opener for each format parameter present and counts the '{' left open, so the
        // caller appends exactly that many '}' after the content. In declarative mode, colour,
        // italic and bold become switches (\color{..}, \it, \bf) that open nothing. Example:
        // non-declarative colour plus bold gives "\\textcolor{c}{\\textbf{" and returns 2, while
        // declarative gives "\\color{c}\\bf " and returns 0.
        FontFormat ff = FontFormat.wrap((Format2) formats.get(el));
        int count = 0;
        Set keys = ff.getParameters();

        if (keys.contains(ColourFormat.colour)) {
            if (declarative) {
                // Short form, no closing needed
                result.append("\\color{");
                result.append(SimpleFormat.colorToString((Color) ff
                        .getValue(ColourFormat.colour)));
                result.append("}");
            } else {
                result.append("\\textcolor{");
                result.append(SimpleFormat.colorToString((Color) ff
                        .getValue(ColourFormat.colour)));
                result.append("}{");
                ++count;
            }
        }

        // The key must be present and its value true; a present but false value writes nothing.
        if (keys.contains(FontFormat.ITALIC) && ff.isItalic()) {
            if (declarative) {
                // Short form, no closing needed
                result.append("\\it ");
            } else {
                result.append("\\textit{");
                ++count;
            }
        }

        if (keys.contains(FontFormat.BOLD) && ff.isBold()) {
            if (declarative) {
                // Short form, no closing needed
                result.append("\\bf ");
            } else {
                result.append("\\textbf{");
                ++count;
            }
        }

        // Size, font name, background, underline, offset, kern and script style open a group in
        // both modes, so they always add to count.
        if (keys.contains(FontFormat.FONT_SIZE)) {
            int sz = ff.getFontSize();
            result.append("\\styled[font-size=");
            result.append(sz);
            result.append("]{");
            ++count;
        }
        if (keys.contains(FontFormat.FONT_NAME)) {
            // Escaped because the font name is placed inside the option brackets of \styled.
            String fontName = TexText.escapeTex(ff.getFontName());
            result.append("\\styled[font-name=");
            result.append(fontName);
            result.append("]{");
            ++count;
        }
        if (keys.contains(ColourFormat.bgColour)) {
            result.append("\\colorbox{");
            result.append(SimpleFormat.colorToString((Color) ff
                    .getValue(ColourFormat.bgColour)));
            result.append("}{");
            ++count;
        }
        if (keys.contains(FontFormat.UNDERLINE) && ff.isUnderline()) {
            result.append("\\underline{");
            ++count;
        }

        // Offsets that report isTrivial are skipped and add no group.
        if (keys.contains(ColourFormat.offset)
                && !((PercentOffset) ff.getValue(ColourFormat.offset))
                        .isTrivial()) {
            result.append("\\styled[offset=");
            result.append(((PercentOffset) ff.getValue(ColourFormat.offset))
                    .toDisplayString());
            result.append("]{");
            ++count;
        }

        if (keys.contains(FontFormat.kern)
                && !((PercentOffset) ff.getValue(FontFormat.kern)).isTrivial()) {
            result.append("\\styled[kern=");
            result.append(((PercentOffset) ff.getValue(FontFormat.kern))
                    .toDisplayString());
            result.append("]{");
            ++count;
        }

        if (keys.contains(FontFormat.SCRIPT_STYLE)) {
            result.append("\\styled[scriptstyle=");
            result.append(((ScriptStyle) ff
                    .getValue(FontFormat.SCRIPT_STYLE)).name());
            result.append("]{");
            ++count;
        }

        // The order of the checks fixes the nesting order. Every closer is a plain '}', so callers
        // need only this count.
        return count;
    }

    /**
     * Format text to appear as LaTex-string
     */
    public void text(TextBlock recipient) {
        int curStartOffset;
        int curEndOffset;
        // Without a range, the whole string is taken: start 0, end the string's length.
        if (null != startOffset && null != endOffset) {
            curStartOffset = startOffset.intValue();
            curEndOffset = endOffset.intValue();
        } else {
            curStartOffset = 0;
            curEndOffset = recipient.getString().length();
        }

        String s = recipient.getString().substring(curStartOffset,
                curEndOffset);
        // A single space after non-space output is written directly, as "\\ " in math mode. If the
        // output is empty or already ends in a space, the space falls through to the normal path
        // below.
        if (1 == s.length() && ' ' == s.charAt(0)) {
            int len = result.length();
            if (len > 0 && ' ' != result.charAt(len - 1)) {
                result.append(inMathmode ? "\\ " : " ");
                return;
            }
        }
        // The Unicode dashes become TeX hyphen ligatures before escaping, e.g. "1–2" with an
        // en-dash becomes "1--2".
        s = s.replaceAll("\u2013", "--"); // en-dash --> 2 x hyphen
        s = s.replaceAll("\u2014", "---"); // em-dash --> 3 x hyphen
        s = s.replaceAll("\u2212", "-"); // minus --> hyphen
        s = s.replaceAll("\u00a0", "~"); // non-breaking space --> tilde
        s = TexText.escapeTex(s);
        // Empty after escaping means nothing at all is written, not even format openers.
        if (0 == s.length())
            return;
        // Runs after escapeTex, so the backslashes of the symbol commands are not escaped again.
        s = escapeText(s);
        // Non-declarative, so the wrappers enclose this text only and are closed by the loop
        // below.
        int cnt = openFormats(recipient, false);

        // The backslash is added only when the whole block, not a sub-range, is exactly a function
        // name in math mode. For example, "sin" becomes "\\sin", but "sinx" or a partial range of
        // "sin" stays plain.
        if (inMathmode && curStartOffset == 0
                && curEndOffset == recipient.getString().length()
                && isMathFunction(s)) {
            result.append('\\');
        }
        result.append(s);
        for (int i = 0; i < cnt; i++) {
            result.append('}');
        }
    }

    /**
     * Escaping
     */
    private String escapeText(String s) {
        StringBuilder res = new StringBuilder();
        // The index advances by whole code points, so a supplementary code point is visited once.
        for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
            int ch = s.codePointAt(i);
            if (!ObjectFormatters.isSpecialSymbol(ch)) {
                res.appendCodePoint(ch);
            } else {
                String cmd = symbolCommand(ch);
                if (null != cmd) {
                    res.append(cmd);
                } else {
                    res.append("\\usymb{");
                    res.append(ch);
                    res.append('}');
                }
            }
        }
        return res.toString();
    }

    private String symbolCommand(int ch) {
        switch (ch) {
        case 8898: // (intersection)
            return "\\cap";

        case 8746: // (union)
            return "\\cup";

        case 8707: // (exists)
            return "\\exists";

        case 8704: // (forall)
            return "\\forall";

        case 8834: // (subset)
            return "\\subset";

        case 8712: // (element)
            return "\\in";

        case 8736: // (angle)
            return "\\angle";

        case 8741: // (parallel)
            return "\\parallel";

        case 8857: // (circled dot)
            return "\\odot";

        default:
            return null;
        }
    }

    /**
     * Reference block to latex '\ref'
     */
    public void reference(RefBlock recipient) {
        RefBlock rtb = recipient;
        // The format wrappers enclose the whole \ref{...}, and the referenced name inside it is
        // escaped.
        int cnt = openFormats(rtb, false);
        result.append("\\ref{");
        result.append(TexText.escapeTex(rtb.getString2()));
        result.append('}');
        for (int i = 0; i < cnt; i++) {
            result.append('}');
        }
    }

    /**
     * Symbol to latex '\symb'
     */
    public void symbol(SymbBlock recipient) {
        SymbBlock block = recipient;
        // The same wrap-then-close pattern as reference; only the command name differs.
        int cnt = openFormats(block, false);
        result.append("\\symb{");
        result.append(block.getString());
        result.append('}');
        for (int i = 0; i < cnt; i++) {
            result.append('}');
        }
    }

    /**
     * Imageblock to latex '\imageref'
     */
    public void image(ImageBlock recipient) {
        ImageBlock image = recipient;
        // The image string is escaped inside \imageref; the formats wrap the whole command.
        int cnt = openFormats(image, false);
        result.append("\\imageref{");
        result.append(TexText.escapeTex(image.getString()));
        result.append('}');
        for (int i = 0; i < cnt; i++) {
            result.append('}');
        }
    }

    /**
     * Placeholder to latex '\placeholder'
     */
    public void placeholder(Placeholder recipient) {
        Placeholder ph = recipient;
        // An empty placeholder writes nothing, and placeholders never get format wrappers.
        if (!ph.empty()) {
            result.append("\\placeholder{");
            result.append(TexText.escapeTex(ph.id()));
            result.append('}');
        }
    }

    /**
     * Obhod
     */
    private void serializeChildren(TexComponent tb) {
        // Each child dispatches through accept to its own visitor method, which is how recursion
        // down the tree proceeds.
        for (Iterator iter = tb.iterator(); iter.hasNext();) {
            TexComponent child = (TexComponent) iter.next();
            child.accept(this);
        }
    }

    /**
     * Writes \name{...} with the element's formats opened declaratively inside the braces, so
     * switches such as \bf stay scoped to the argument. For example, a bold hbox gives
     * "\\hbox{\\bf ...}".
     */
    private void writeCommand(String name, TexComponent recipient) {
        result.append('\\');
        result.append(name);
        result.append('{');
        int cnt = openFormats(recipient, true);
        serializeChildren(recipient);
        for (int i = 0; i < cnt; i++) {
            result.append('}');
        }
        result.append('}');
    }

    /**
     * HBox to latex '\hbox'
     */
    public void hbox(HorizontalBlock hb) {
        writeCommand("hbox", hb);
    }

    /**
     * VBox to latex '\vbox'
     */
    public void vbox(VBox vb) {
        writeCommand("vbox", vb);
    }

    /**
     * Fraction to latex '\frac'
     */
    public void frac(Fraction recipient) {
        Fraction frac = recipient;
        // A colour is written once outside \frac and then cleared from the shared computed format,
        // so the declarative openFormats(frac, true) in each argument does not repeat it as
        // \color.
        Format2 format = (Format2) formats.get(frac);
        boolean usedfragment = false;

        if (format.getParameters().contains(ColourFormat.colour)) {
            result.append("\\textcolor{");
            result.append(SimpleFormat.colorToString((Color) format
                    .getValue(ColourFormat.colour)));
            result.append("}{");
            usedfragment = true;
            format.clearValue(ColourFormat.colour); // already applied by the enclosing \textcolor
        }
        result.append("\\frac");
        // Each child becomes one braced \frac argument. Inside it, the fraction's remaining
        // formats are reopened first, then the child's own, e.g. "\\frac{a}{b}" when nothing is
        // formatted.
        for (Iterator i = frac.iterator(); i.hasNext();) {
            TexComponent hb = (TexComponent) i.next();
            result.append('{');
            int cnt = openFormats(frac, true);
            cnt += openFormats(hb, true);
            serializeChildren(hb);
            for (int j = 0; j < cnt; j++) {
                result.append('}');
            }
            result.append('}');
        }
        // Closes the \textcolor group opened above.
        if (usedfragment) {
            result.append('}');
        }
    }

    /**
     * Bracket to latex '\left (', '\right)'
     */
    public void brackets(BracketsDecorator bd) {
        BracketsDecorator2 format = bd.getFormat();
        // Brackets laid out without symbols of their own (a call's argument list) show the
        // document's default ones, and are written so.
        BracketsDecorator2 defaults = BracketsDecorator2.createDefault4();
        // Non-declarative, so the wrappers enclose the whole \left ... \right pair and are closed
        // after the right symbol.
        int cnt = openFormats(bd, false);

        result.append("\\left");
        // A null symbol on either side falls back to the default format's escaped symbol for that
        // side.
        result.append(null != format.getLeftSymbol() ? format.getEscapedLeftSymbol() : defaults.getEscapedLeftSymbol());
        serializeChildren(bd);
        result.append("\\right");
        result.append(null != format.getRightSymbol() ? format.getEscapedRightSymbol() : defaults.getEscapedRightSymbol());
        for (int i = 0; i < cnt; i++) {
            result.append('}');
        }
    }

    /**
     * Sqrt to latex '\sqrt'
     */
    public void sqrt(SqrtDecorator recipient) {
        SqrtDecorator sd = recipient;
        // Same colour hoisting as frac, giving "\\textcolor{c}{\\sqrt{...}}" with no \color inside
        // the root.
        Format2 format = (Format2) formats.get(sd);
        boolean usedfragment = false;

        if (format.getParameters().contains(ColourFormat.colour)) {
            result.append("\\textcolor{");
            result.append(SimpleFormat.colorToString((Color) format
                    .getValue(ColourFormat.colour)));
            result.append("}{");
            usedfragment = true;
            format.clearValue(ColourFormat.colour); // already applied by the enclosing \textcolor
        }

        writeCommand("sqrt", sd);
        if (usedfragment) {
            result.append('}');
        }
    }

    public void overUnder(OverUnderDecorator recipient) {
        OverUnderDecorator oud = recipient;
        DecorationFormat format = oud.getFormat();
        DecorationFormat.Decoration d = format.getDecoration();
        // This computed format also has its colour cleared after the colour is hoisted, so
        // writeCommand's declarative opener does not repeat it.
        Format2 computed = (Format2) formats.get(oud);
        boolean usedfragment = false;

        if (computed.getParameters().contains(ColourFormat.colour)) {
            result.append("\\textcolor{");
            result.append(SimpleFormat.colorToString((Color) computed
                    .getValue(ColourFormat.colour)));
            result.append("}{");
            usedfragment = true;
            computed.clearValue(ColourFormat.colour); // already applied by the enclosing \textcolor
        }
        String command;
        // LINE, LEFTARROW and RIGHTARROW combine with the side, e.g. over LINE gives "overline"
        // and under RIGHTARROW gives "underrightarrow". HAT and TILDE are accepted only over, as
        // "widehat" and "widetilde". Every other combination throws.
        if ((DecorationFormat.Decoration.LINE == d)
                || (DecorationFormat.Decoration.LEFTARROW == d)
                || (DecorationFormat.Decoration.RIGHTARROW == d)) {
            command = (format.isOver() ? "over" : "under") + d.name().toLowerCase();
        } else if ((format.isOver())
                && ((DecorationFormat.Decoration.HAT == d) || (DecorationFormat.Decoration.TILDE == d))) {
            command = "wide" + d.name().toLowerCase();
        } else {
            throw new UnsupportedOperationException(
                    "Can't save overunder decoration: over="
                            + format.isOver() + ", decoration=" + d);
        }

        writeCommand(command, oud);
        if (usedfragment) {
            result.append('}');
        }
    }

    /**
     * Writes a script operand as one TeX group. An exact HorizontalBlock holding one empty text
     * block becomes "{}", and one holding a single unformatted character is written bare, e.g.
     * x^2. Subclasses are visited themselves instead of having their children walked. References,
     * symbols, images and placeholders are text blocks of length 1 too, but write their own
     * commands, so only a plain TextBlock is written bare.
     */
    private void writeGroup(HorizontalBlock recipient) {
        HorizontalBlock hb = recipient;
        // Takes the first child, so the block must hold at least one.
        TexComponent child = (TexComponent) hb.iterator().next();
        if (1 == hb.blockCount() && TextBlock.class == child.getClass()
                && HorizontalBlock.class == hb.getClass()) {
            TextBlock tb = (TextBlock) child;
            if (0 == tb.length()) {
                result.append("{}");
                return;
            } else if (1 == tb.length()
                    && ((Format2) formats.get(tb)).getParameters()
                            .isEmpty()
                    && ((Format2) formats.get(recipient)).getParameters()
                            .isEmpty()) {
                // An unformatted one-character base "x" with a top-right "2" yields "x^2". A
                // format on either the text or the block forces the braced path below.
                result.append(TexText.escapeTex(tb.getString()));
                return;
            }
        }
        result.append('{');
        // Declarative, so any format switches stay scoped inside this group.
        int cnt = openFormats(recipient, true);
        if (HorizontalBlock.class == hb.getClass()) {
            serializeChildren(hb);
        } else {
            // A subclass dispatches through accept to its own visitor method, and its output still
            // lands inside these braces.
            hb.accept(this);
        }
        for (int i = 0; i < cnt; i++) {
            result.append('}');
        }
        result.append('}');
    }

    /**
     * Indexes to latex '^' (upper right) and '_' (lower right)
     */
    public void indexedExpression(IndexedExpression recipient) {
        IndexedExpression ie = recipient;
        // Non-declarative, so these wrappers enclose the whole expression, including any '$' added
        // below.
        int cnt = openFormats(ie, false);
        // ^ and _ are read only in math mode: a script laid out in text (a formula's power, a
        // measurement's index) writes its own $...$.
        boolean ownMathmode = !inMathmode && writeMathmodeTags;
        if (ownMathmode) {
            result.append('$');
            inMathmode = true;
        }

        // The base goes first, then the superscript, then the subscript; only the TR and BR
        // corners are read, and a null corner is skipped. For example, base x with TR a and BR b
        // gives "x^a_b".
        writeGroup(ie.getBaseBlock());
        if (null != ie.getCornerBlock(IndexedExpression.IndexLocation.TR)) {
            result.append('^');
            writeGroup(ie.getCornerBlock(IndexedExpression.IndexLocation.TR));
        }
        if (null != ie.getCornerBlock(IndexedExpression.IndexLocation.BR)) {
            result.append('_');
            writeGroup(ie.getCornerBlock(IndexedExpression.IndexLocation.BR));
        }
        // Reset only when this call opened math mode, so a script nested in a math-mode block
        // leaves inMathmode true.
        if (ownMathmode) {
            inMathmode = false;
            result.append('$');
        }
        for (int i = 0; i < cnt; i++) {
            result.append('}');
        }
    }

    /**
     * Matrices are not written
     */
    public void matrix(MatrixBlock recipient) {
    }

    /**
     * MathMode to latex '$'
     */
    public void mathmode(MathModeBlock recipient) {
        MathModeBlock block = recipient;
        // An empty block writes nothing: no '$' pair and no format wrappers.
        if (TextStructures.isEmptyContent(block))
            return;

        int cnt = openFormats(block, false);
        if (writeMathmodeTags) {
            result.append('$');
        }
        // Set whether or not tags are written, so text inside always uses math spacing and
        // function commands.
        inMathmode = true;
        serializeChildren(block);
        inMathmode = false;
        if (writeMathmodeTags) {
            result.append('$');
        }
        for (int i = 0; i < cnt; i++) {
            result.append('}');
        }
    }

    /**
     * Paragraph to latex '\begin(flushleft, flushright) \end'
     */
    public void paragraph(Paragraph recipient) {
        Paragraph p = recipient;
        beginParagraph(p);
        int cnt = openFormats(p, false);
        // Marks where this paragraph's content begins, so the check below looks only at its
        // children's output.
        int start = result.length();
        serializeChildren(p);
        // Empty or space-only content is replaced by an explicit "\\ ", so the paragraph body
        // holds at least one TeX space.
        if (result.substring(start, result.length()).matches("\\ *")) {
            result.append("\\ ");
        }
        // Ensures the content ends in a newline before the format braces and \end are written.
        // beginParagraph already appended text, so the buffer is never empty here.
        if ('\n' != result.charAt(result.length() - 1)) {
            result.append('\n');
        }
        for (int i = 0; i < cnt; i++) {
            result.append('}');
        }
        endParagraph(p);
    }

    /**
     * Beginning and end of our latex-text in 'document'
     */
    public void toplevelFrame(FormulaBox fb) {
        // Writes a complete article document. The color package provides the \color, \textcolor
        // and \colorbox commands that openFormats can emit.
        result.append("\\documentclass{article}\n");
        result.append("\\usepackage{color}\n");
        result.append("\\begin{document}\n");
        // Declarative, so frame-wide colour, italic and bold become switches over the whole body;
        // only groups such as \styled need closing.
        int cnt = openFormats(fb, true);
        serializeChildren(fb);
        for (int i = 0; i < cnt; i++) {
            result.append('}');
        }
        result.append("\\end{document}\n");
    }
}
