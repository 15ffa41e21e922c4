/*
 * Issues labels from a letter sequence and also builds the next label from an existing one. next
 * walks the alphabet letter by letter, adds a numeric index each time the alphabet wraps, and
 * formats the letter and index through the format string, where %1$s takes the letter and %2$s the
 * index. render instead parses an HTML or TeX label, takes its letters and number, and formats
 * them with the number raised by one. When parsing fails, render falls back to next, which
 * advances the same sequence.
 */
package app.uid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rus.sketchpad.view.TextMode;

import app.colors.HtmlText;

import richtext.RichText;

/**
 * Генерирует уникальные подписи объектов в виде форматированного текста (HTML или TeX):
 * буква из алфавита и числовой индекс.
 */
public class LabelUidGenerator implements UidGenerator {
    private final String alphabet;
    private final String format;
    private final TextMode mode;
    /**
     * -1 means no label has been issued yet; after that it is the alphabet offset of the current
     * letter.
     */
    private int position = -1;
    /**
     * Number of completed passes through the alphabet; 0 is rendered as no index.
     */
    private int index = 0;

    /**
     * The HTML patterns must match the whole string. The first allows letters with optional italic
     * and subscript tags. The second, applied after the tags are stripped, allows letters or a
     * numeric character reference of 3 or 4 digits, followed by digits. The TeX patterns are
     * searched for anywhere in the label.
     */
    private static final Pattern ITALIC_SUB_PATTERN = Pattern.compile("(?:<i>)?(\\p{L}+)(?:</i>)?(?:<sub>)?(\\d*)(?:</sub>)?");
    private static final Pattern ENTITY_PATTERN = Pattern.compile("((?:\\p{L}+)|(?:\\&\\#\\d{3,4}\\;))(\\d*)");
    private static final Pattern BRACED_PATTERN = Pattern.compile("\\{(\\p{L}+)}(?:_\\{(\\d*)})?", Pattern.CASE_INSENSITIVE);
    private static final Pattern SUBSCRIPT_PATTERN = Pattern.compile("(\\p{L}+)(?:_\\{(\\d*)})?", Pattern.CASE_INSENSITIVE);

    public LabelUidGenerator(final String alphabet, final String format, final TextMode mode) {
        this.alphabet = alphabet;
        this.format = format;
        this.mode = mode;
    }

    @Override
    public RichText next() {
        advance();
        return RichText.create(mode, currentLabel());
    }

    /**
     * Строит подпись с увеличенным индексом на основе существующей.
     * Для режимов, кроме HTML и TeX, возвращает null.
     */
    public RichText render(final RichText richText) {
        if (richText.getMode() == TextMode.HTML) {
            final String data = this.renderHtml(richText.getSource());
            // An unparsable label still gets a label, taken from the sequence, so this call
            // advances position.
            if (data == null) return this.next();
            return RichText.create(TextMode.HTML, data);
        } else if (richText.getMode() == TextMode.TEX) {
            final String data = this.renderTex(richText.getSource());
            if (data == null) return this.next();
            return RichText.create(TextMode.TEX, data);
        }
        return null;
    }

    private String renderHtml(final String label) {
        final String labelHtml = HtmlText.unwrapParagraph(HtmlText.extractBody(label));

        final Matcher subMatcher = ITALIC_SUB_PATTERN.matcher(labelHtml);
        if (subMatcher.matches()) {
            final String text = subMatcher.group(1);
            final String sub = subMatcher.group(2);
            // A missing number counts as 0, so the result gets 1. Example: <i>A</i><sub>3</sub>
            // formats A with 4. A digit run beyond int range makes parseInt throw
            // NumberFormatException.
            if (sub.length() == 0) {
                return String.format(this.format, text, "1");
            }
            final int subNum = Integer.parseInt(sub);
            return String.format(this.format, text, subNum + 1);
        } else {
            final String labelPlain = HtmlText.stripTags(labelHtml);
            final Matcher entityMatcher = ENTITY_PATTERN.matcher(labelPlain);
            if (entityMatcher.matches()) {
                final String text = entityMatcher.group(1);
                final String sub = entityMatcher.group(2);
                if (sub.length() == 0) {
                    return String.format(this.format, text, "1");
                }
                final int subNum = Integer.parseInt(sub);
                return String.format(this.format, text, subNum + 1);
            }
        }
        return null;
    }

    private String renderTex(final String label) {
        {
            final Matcher subMatcher = BRACED_PATTERN.matcher(label);
            // Uses find rather than matches, so the first {letters} group anywhere in the source
            // wins. Example: {A}_{2} formats A with 3. Group 2 is null when no _{...} follows.
            if (subMatcher.find()) {
                final String text = subMatcher.group(1);
                final String sub = subMatcher.group(2);
                if (sub == null || sub.length() == 0) {
                    return String.format(this.format, text, "1");
                }
                final int subNum = Integer.parseInt(sub);
                return String.format(this.format, text, subNum + 1);
            }
        }
        {
            // Fallback for unbraced letters: x_{5} gives x with 6.
            final Matcher subMatcher = SUBSCRIPT_PATTERN.matcher(label);
            if (subMatcher.find()) {
                final String text = subMatcher.group(1);
                final String sub = subMatcher.group(2);
                if (sub == null || sub.length() == 0) {
                    return String.format(this.format, text, "1");
                }
                final int subNum = Integer.parseInt(sub);
                return String.format(this.format, text, subNum + 1);
            }
        }
        return null;
    }

    private void advance() {
        // Example with alphabet ABC: successive calls yield A, B, C, then A with 1, B with 1, and
        // so on. With an empty alphabet, currentLabel throws StringIndexOutOfBoundsException.
        if (position >= 0) {
            position++;
            if (position >= alphabet.length()) {
                position = 0;
                index++;
            }
        } else {
            position = 0;
        }
    }

    private String currentLabel() {
        final String currentSymbol = alphabet.substring(position, position + 1);

        if (index == 0) {
            // The first pass passes an empty string, so no number shows. A format without %2$s
            // ignores this argument.
            return String.format(format, currentSymbol, "");
        } else {
            return String.format(format, currentSymbol, index);
        }
    }

    @Override
    public void reset() {
        // Restores the initial state, so the next call issues the first letter again.
        position = -1;
        index = 0;
    }

    @Override
    public Object apply(final Object o) {
        // A value that is not RichText throws ClassCastException.
        return this.render((RichText) o);
    }
}
