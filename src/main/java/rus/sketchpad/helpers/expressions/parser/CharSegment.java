/*
 * Exposes a Swing text Segment as a CharSequence so regular-expression matchers can scan a window
 * of a char array. charAt and subSequence add offset to each index, and subSequence shares the
 * same array.
 */
package rus.sketchpad.helpers.expressions.parser;

import javax.swing.text.Segment;

/**
 * Последовательность символов, которая позволяет оценить регулярные выражения
 *
 */
public final class CharSegment extends Segment implements CharSequence {

    public CharSegment() {
        super();
    }

    public CharSegment(char[] array, int offs, int count) {
        super(array, offs, count);
    }

    public int length() {
        return this.count;
    }

    public char charAt(int index) {
        return this.array[offset + index];
    }

    public CharSequence subSequence(int start, int end) {
        return new CharSegment(array, offset + start, end - start);
    }

}
