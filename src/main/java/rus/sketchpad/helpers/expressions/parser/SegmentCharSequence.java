/*
 * Lets a Swing text Segment be used wherever a CharSequence is expected, reading only its array
 * window.
 */
package rus.sketchpad.helpers.expressions.parser;

import javax.swing.text.Segment;

public class SegmentCharSequence extends Segment implements CharSequence {

    public SegmentCharSequence() {
        super();
    }

    public SegmentCharSequence(char[] array, int offset, int count) {
        super(array, offset, count);
    }

    public int length() {
        return super.count;
    }

    public char charAt(int n) {
        return super.array[super.offset + n];
    }

    /**
     * The new window shares the same backing array, shifted by start, so no characters are copied.
     */
    public CharSequence subSequence(int start, int end) {
        return new SegmentCharSequence(super.array, super.offset + start, end - start);
    }
}
