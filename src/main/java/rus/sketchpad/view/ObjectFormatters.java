package rus.sketchpad.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import app.colors.TexText;
import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;
import rus.sketchpad.helpers.expressions.editorkit.PlainLabelProvider;
import rus.sketchpad.helpers.expressions.editorkit.TransformationFormatter;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IValueObject;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.ParameterObject;
import rus.sketchpad.model.impl.decorative.components.TextObject;

/**
 * How objects turn into text: the object formatters, the names resolver and formatter attached
 * to text components and documents, number formats, and small tests on characters and words
 * used when typesetting formulas.
 */
public final class ObjectFormatters {
    /**
     * Document property and client property under which the names resolver is kept.
     */
    public static final String NAMES_RESOLVER_KEY = "NAMES_RESOLVER";
    /**
     * Document property and client property under which the object formatter is kept.
     */
    public static final String OBJECT_FORMATTER_KEY = "OBJECT_FORMATTER";

    /**
     * Identity transform, antialiasing and fractional metrics, so text measures the same whatever
     * component shows it.
     */
    public static final FontRenderContext FONT_RENDER_CONTEXT = new FontRenderContext(null, true, true);

    /**
     * Texts' and function formulas' references: a value (a measurement, a calculation) as its
     * value, an expression's in its own result format; a parameter by its name; other objects as
     * rich text (names with indices, colors); other values as plain text.
     */
    public static final ObjectFormatter DEFAULT = new Formatter(FormatType.RICH_TEXT, true);
    /**
     * The same instance as DEFAULT.
     */
    public static final ObjectFormatter TEXT_COMPONENT = DEFAULT;
    /**
     * Formulas' references (expressions, the calculator): objects by their labels, calculations
     * by their formulas, functions and parameters by their names.
     */
    public static final ObjectFormatter DEFAULT_FORMATTER = new PlainLabelProvider();
    public static final ObjectFormatter EXPRESSION_FORMATTER = DEFAULT_FORMATTER;
    public static final ObjectFormatter TRANSFORMATION = new TransformationFormatter();
    /**
     * Objects as plain text, for places that show no markup.
     */
    public static final ObjectFormatter TEXT_FORMATTER = new Formatter(FormatType.STRICT_PLAIN, false);
    /**
     * Caption, menu item format and menu item style all share the TEXT_FORMATTER instance.
     */
    public static final ObjectFormatter CAPTION_FORMATTER = TEXT_FORMATTER;
    public static final ObjectFormatter MENU_ITEM_FORMAT = TEXT_FORMATTER;
    public static final ObjectFormatter MENU_ITEM_STYLE = TEXT_FORMATTER;

    private ObjectFormatters() {
    }

    private static final class Formatter implements ObjectFormatter {
        private final FormatType type;
        /**
         * True only for DEFAULT. Only then are text, parameter and value objects shown by their
         * values. TEXT_FORMATTER goes straight to the object's own text.
         */
        private final boolean values;

        Formatter(FormatType type, boolean values) {
            this.type = type;
            this.values = values;
        }

        public RichText format(Object o) {
            // Null formats as empty rich text, never as the word null.
            if (o == null)
                return RichText.EMPTY;
            // Rich text passes unchanged. The checks below run in order and the first match wins,
            // so a value is shown before an object's own text.
            if (o instanceof RichText)
                return (RichText) o;
            // A text object with a value is written with its glue's result format pattern, through
            // createFormat so that numbers use a decimal point.
            if (values && o instanceof TextObject && ((TextObject) o).hasValue())
                return TexText.fromPlainText(createFormat(((ExpressionGlue) ((TextObject) o).getGlue()).getResultFormatPattern()).format(((TextObject) o).getValue()));
            // A parameter shows its name whether or not it has a value.
            if (values && o instanceof ParameterObject)
                return ((ParameterObject) o).getParameterName();
            // The value goes through the Double branch below: 0.5 gives 0.5 and 2.0 gives 2.
            if (values && o instanceof IValueObject && ((IValueObject) o).hasValue())
                return TexText.fromPlainText(format(Double.valueOf(((IValueObject) o).value())).getText());
            // Other canvas objects, and value objects without a value, use their own text in this
            // formatter's type.
            if (o instanceof ICanvasObject)
                return ((ICanvasObject) o).toString(type);
            if (o instanceof Double || o instanceof Float) {
                // A new format on each call. At most three decimals and no trailing zeros: 3.14159
                // gives 3.142, and 1234.5 gives 1234.5.
                DecimalFormat format = new DecimalFormat("0.###");
                configure(format);
                return RichText.create(TextMode.SIMPLE, format.format(o));
            }
            // Everything else, integers included, is shown as String.valueOf.
            return RichText.create(TextMode.SIMPLE, String.valueOf(o));
        }
    }

    //
    // resolver and formatter of components and documents
    //

    public static void setNamesResolver(Document document, NamesResolver resolver) {
        document.putProperty(NAMES_RESOLVER_KEY, resolver);
    }

    public static void setObjectFormatter(Document document, ObjectFormatter formatter) {
        document.putProperty(OBJECT_FORMATTER_KEY, formatter);
    }

    /**
     * Attaches the resolver to the component (and to the document of a text component), where
     * the views that show names find it.
     */
    public static void setNamesResolver(JComponent component, NamesResolver resolver) {
        // The client property is read first by lookup. The document copy serves code that holds
        // only the document. A document set on the component later does not get it.
        component.putClientProperty(NAMES_RESOLVER_KEY, resolver);
        if (component instanceof JTextComponent && ((JTextComponent) component).getDocument() != null)
            setNamesResolver(((JTextComponent) component).getDocument(), resolver);
    }

    public static void setObjectFormatter(JComponent component, ObjectFormatter formatter) {
        component.putClientProperty(OBJECT_FORMATTER_KEY, formatter);
        if (component instanceof JTextComponent && ((JTextComponent) component).getDocument() != null)
            setObjectFormatter(((JTextComponent) component).getDocument(), formatter);
    }

    public static void installNamesResolver(JComponent component, NamesResolver resolver) {
        setNamesResolver(component, resolver);
    }

    public static void installObjectFormatter(JComponent component, ObjectFormatter formatter) {
        setObjectFormatter(component, formatter);
    }

    public static void installFormatter(JComponent component, ObjectFormatter formatter) {
        setObjectFormatter(component, formatter);
    }

    public static void bindNamesResolver(JComponent component, NamesResolver resolver) {
        setNamesResolver(component, resolver);
    }

    public static void bindObjectFormatter(JComponent component, ObjectFormatter formatter) {
        setObjectFormatter(component, formatter);
    }

    public static void applyNamesResolver(JComponent component, NamesResolver resolver) {
        setNamesResolver(component, resolver);
    }

    public static void install(JComponent component, NamesResolver resolver) {
        setNamesResolver(component, resolver);
    }

    public static void install(JComponent component, ObjectFormatter formatter) {
        setObjectFormatter(component, formatter);
    }

    public static void attachResolver(JComponent component, NamesResolver resolver) {
        setNamesResolver(component, resolver);
    }

    public static void attachFormatter(JComponent component, ObjectFormatter formatter) {
        setObjectFormatter(component, formatter);
    }

    public static NamesResolver getNamesResolver(Document document) {
        // Null when none is set. Unlike getFormatter, this has no default.
        return (NamesResolver) document.getProperty(NAMES_RESOLVER_KEY);
    }

    public static ObjectFormatter getFormatter(Document document) {
        ObjectFormatter formatter = (ObjectFormatter) document.getProperty(OBJECT_FORMATTER_KEY);
        // DEFAULT when no formatter is set.
        return formatter == null ? DEFAULT : formatter;
    }

    public static NamesResolver namesResolverFor(Document document) {
        return getNamesResolver(document);
    }

    /**
     * The resolver of the component or of the nearest enclosing component that has one; for a
     * text component also the one of its document.
     */
    public static NamesResolver namesResolverFor(JComponent component) {
        // May be null when no component on the way up has a resolver.
        return (NamesResolver) lookup(component, NAMES_RESOLVER_KEY);
    }

    public static NamesResolver getNamesResolver(JComponent component) {
        return namesResolverFor(component);
    }

    public static ObjectFormatter objectFormatterFor(JComponent component) {
        ObjectFormatter formatter = (ObjectFormatter) lookup(component, OBJECT_FORMATTER_KEY);
        return formatter == null ? DEFAULT : formatter;
    }

    private static Object lookup(JComponent component, String key) {
        // Walks up through all parents. Containers that are not JComponents are passed over
        // without being read.
        for (Component c = component; c != null; c = c.getParent()) {
            if (c instanceof JComponent) {
                Object value = ((JComponent) c).getClientProperty(key);
                // At each level the client property wins over the document property, and the
                // nearest level wins over outer ones.
                if (value == null && c instanceof JTextComponent && ((JTextComponent) c).getDocument() != null)
                    value = ((JTextComponent) c).getDocument().getProperty(key);
                if (value != null)
                    return value;
            }
        }
        return null;
    }

    /**
     * Every view of the editor pane's view tree.
     */
    public static Collection collectViews(JEditorPane pane) {
        List views = new ArrayList();
        // Without a UI there is no view tree, so the result is empty.
        if (pane.getUI() != null)
            collectViews(pane.getUI().getRootView(pane), views);
        return views;
    }

    /**
     * The view of the document under a text UI's root view (the root view only wraps it); the
     * view itself when it wraps nothing.
     */
    public static View getContentView(View rootView) {
        // A text UI's root view has no parent and holds exactly the document's view. Any other
        // view is returned as it is.
        if (rootView != null && rootView.getViewCount() == 1 && rootView.getParent() == null)
            return rootView.getView(0);
        return rootView;
    }

    public static View unwrapRoot(View rootView) {
        return getContentView(rootView);
    }

    private static void collectViews(View view, List views) {
        if (view == null)
            return;
        // Parent first, then children in order: a depth-first walk.
        views.add(view);
        for (int i = 0; i < view.getViewCount(); i++)
            collectViews(view.getView(i), views);
    }

    //
    // numbers and text
    //

    /**
     * Makes a number format write a point as decimal separator and no grouping, whatever the
     * locale.
     */
    public static void configure(DecimalFormat format) {
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        // Example: a German locale would write 1234.5 as 1.234,5. After this it is 1234.5.
        symbols.setDecimalSeparator('.');
        // Set even though grouping is switched off below, so it only applies if grouping is turned
        // on again.
        symbols.setGroupingSeparator(' ');
        format.setDecimalFormatSymbols(symbols);
        format.setGroupingUsed(false);
    }

    /**
     * A message format whose number parts write a decimal point.
     */
    public static MessageFormat createFormat(String pattern) {
        // Locale.US fixes the symbols of the number parts. configure also turns grouping off, so
        // {0,number} of 1234.5 gives 1234.5, not 1,234.5.
        MessageFormat format = new MessageFormat(pattern, Locale.US);
        Format[] formats = format.getFormats();
        for (int i = 0; i < formats.length; i++) {
            if (formats[i] instanceof DecimalFormat) {
                configure((DecimalFormat) formats[i]);
                // Only DecimalFormat parts change. Date and choice parts stay as parsed.
                format.setFormat(i, formats[i]);
            }
        }
        return format;
    }

    public static Rectangle2D getTextBounds(String text, Font font) {
        // Logical bounds relative to the baseline, so y is minus the ascent. They are measured
        // with the shared context, not a component's.
        return font.getStringBounds(text, FONT_RENDER_CONTEXT);
    }

    /**
     * Replaces the identifier oldUid (a whole word, not a part of a longer name) by newUid.
     */
    public static String replaceUid(String text, String oldUid, String newUid) {
        // An empty id would match at every position, so it returns the text unchanged, as null
        // arguments do.
        if (text == null || oldUid == null || oldUid.length() == 0)
            return text;
        StringBuffer result = new StringBuffer(text.length());
        int from = 0;
        int at;
        while ((at = text.indexOf(oldUid, from)) >= 0) {
            int end = at + oldUid.length();
            // Identifier characters are letters, digits, underscore and dollar. Example: replacing
            // a1 by b in a1+a12 gives b+a12.
            boolean startsWord = at == 0 || !isIdentifierPart(text.charAt(at - 1));
            boolean endsWord = end == text.length() || !isIdentifierPart(text.charAt(end));
            result.append(text, from, at);
            result.append(startsWord && endsWord ? newUid : oldUid);
            // The search resumes after the match whether or not it was replaced, so matches never
            // overlap and newUid is never searched again.
            from = end;
        }
        result.append(text.substring(from));
        return result.toString();
    }

    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /**
     * Puts a backslash before every character of chars found in the text.
     */
    public static String escape(String text, String chars) {
        // Example: escaping a_b{c} with chars _{} gives a\_b\{c\}.
        StringBuffer result = new StringBuffer(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (chars.indexOf(c) >= 0)
                result.append('\\');
            result.append(c);
        }
        return result.toString();
    }

    public static RichText colorText(RichText text, Color color) {
        return text.withStyle("color", toHex(color));
    }

    private static String toHex(Color color) {
        // The mask drops alpha. toHexString omits leading zeros, so blue gives ff, which the loop
        // pads to #0000ff.
        String hex = Integer.toHexString(color.getRGB() & 0xFFFFFF);
        while (hex.length() < 6)
            hex = "0" + hex;
        return "#" + hex;
    }

    /**
     * HTML text with a style property set: the body (or the whole text) is wrapped in a span
     * with style="name:value".
     */
    public static String withStyle(String html, String style, String value) {
        String open = "<span style=\"" + style + ":" + value + "\">";
        String close = "</span>";
        // The lower-case copy is used only to find the tags, so <BODY> matches too. The pieces are
        // cut from the original text.
        String lower = html.toLowerCase();
        int body = lower.indexOf("<body");
        if (body >= 0) {
            // A <body tag without a closing > gives 0 here, and then the whole text is wrapped
            // instead.
            int bodyStart = lower.indexOf('>', body) + 1;
            // Uses the last closing tag, so the span holds the whole body. Example:
            // <html><body>x</body></html> with color and red gives <html><body><span
            // style="color:red">x</span></body></html>.
            int bodyEnd = lower.lastIndexOf("</body");
            if (bodyStart > 0 && bodyEnd >= bodyStart)
                return html.substring(0, bodyStart) + open + html.substring(bodyStart, bodyEnd) + close + html.substring(bodyEnd);
        }
        return open + html + close;
    }

    /**
     * The text without spaces and invisible characters.
     */
    public static String normalize(String text) {
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Example: "x = 1" followed by a newline gives "x=1". No-break spaces and invisible
            // format characters are dropped too.
            if (!isSpace(c) && !Character.isISOControl(c) && Character.getType(c) != Character.FORMAT)
                result.append(c);
        }
        return result.toString();
    }

    public static boolean isWordLike(String text) {
        // Empty text is not a word. Letters of any script count but digits do not: ab is true and
        // ab1 is false.
        if (text.length() == 0)
            return false;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isLetter(text.charAt(i)))
                return false;
        }
        return true;
    }

    public static boolean isNumberLike(String text) {
        if (text.length() == 0)
            return false;
        // Points and commas are allowed anywhere, but at least one digit is needed: 1,5 and 1.2.3
        // are true, while a lone point, a sign or empty text is false.
        boolean digit = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c))
                digit = true;
            else if (c != '.' && c != ',')
                return false;
        }
        return digit;
    }

    /**
     * True when the text has Latin letters and no letters of other scripts.
     */
    public static boolean isLatinText(String text) {
        // Only letters decide. x2 is true, 2 alone is false for lack of a letter, and any letter
        // outside Basic Latin makes the result false.
        boolean latin = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetter(c)) {
                if (Character.UnicodeBlock.of(c) != Character.UnicodeBlock.BASIC_LATIN)
                    return false;
                latin = true;
            }
        }
        return latin;
    }

    /**
     * Characters beyond ASCII, which the TeX text carries as symbol codes. TeX's reserved ASCII
     * characters are not among them: TexText.escapeTex escapes them, and LatexSerializer asks this
     * of text that is already escaped (so its escaping backslashes must stay as they are).
     */
    public static boolean isSpecialSymbol(int codePoint) {
        return codePoint > 127;
    }

    public static boolean isSpace(char c) {
        // isWhitespace covers tabs and newlines but not no-break spaces, and isSpaceChar covers
        // those, so both kinds count.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Letters set in italic in formulas: Latin letters and small Greek letters.
     */
    public static boolean isItalicLetter(char c) {
        // Capital Greek letters stay upright. The small range includes the final sigma.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '\u03b1' && c <= '\u03c9');
    }
}
