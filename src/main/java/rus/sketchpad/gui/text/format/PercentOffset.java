/*
 * Holds an offset either as a fixed amount or as a percentage of a font's size. parse accepts only
 * the percentage form, such as "30%", which sets fixedOffset to -1 so that resolve computes size
 * times percent over 100; for example, 30% of a 40 point font gives 12.
 */
package rus.sketchpad.gui.text.format;

import java.awt.Font;

/** PercentOffset represents either positioning offset for given Font and size,
 * or a measure of spacing for given Font and size.
 */
public class PercentOffset {
    private float fixedOffset;
    private int percent;

    private PercentOffset() { }

    public float resolve(Font iFont) {
        if (null == iFont && fixedOffset < 0) throw new IllegalArgumentException("Fixed offset required");
        return (fixedOffset > 0)
               ? fixedOffset
               : (iFont.getSize() * percent / 100f);
    }
    public boolean isTrivial() { return 0 == percent; }

    public String toDisplayString() {
        return percent+"%";
    }

    /**
     * Both fields are zero, so with a font it resolves to 0 and isTrivial returns true.
     */
    public static final PercentOffset ZERO = new PercentOffset();

    public static PercentOffset parse(String text) {
        text = text.trim();
        PercentOffset po = new PercentOffset();
        if (text.endsWith("%")) {
            text = text.substring(0, text.length()-1);
            po.fixedOffset = -1;
            po.percent = Integer.parseInt(text);
        }
        else {
            throw new UnsupportedOperationException("Fixed offset values not implemented yet!");
        }
        return po;
    }
}
