/*
 * Adds a text alignment value to the font settings of a format, stored under the single
 * ALIGNMENT_KEY parameter. A private default format is filled once, at class load, from the font
 * defaults and set to LEFT. createDefault5 gives each caller a new SimpleFormat filled from that
 * default, so the caller does not hold the shared object.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.FormatParameter;
import rus.sketchpad.gui.text.format.SimpleFormat;

public class AlignmentFormat extends FontFormat {

    public static final FormatParameter ALIGNMENT_KEY =
            new FormatParameter("alignment", Alignment.class);

    private static final Format2 defaultFormat
            = new SimpleFormat();

    static {
        defaultFormat.copyValuesFrom(FontFormat.defaultFormat);
        // The alignment is set through a wrapper around defaultFormat, which is the format every
        // later createDefault5 call copies from.
        final AlignmentFormat myDefault = wrap4(defaultFormat);
        myDefault.setAlignment(Alignment.LEFT);
    }

    public AlignmentFormat(final Format2 getAttributes) {
        super(getAttributes);
    }

    public static AlignmentFormat wrap4(final Format2 getAttributes) {
        // An object that is already an AlignmentFormat is returned as it is, so repeated wrapping
        // never stacks wrappers.
        if (getAttributes instanceof AlignmentFormat) {
            return (AlignmentFormat) getAttributes;
        } else {
            return new AlignmentFormat(getAttributes);
        }
    }

    public Alignment getAlignment() {
        return (Alignment) getValue(ALIGNMENT_KEY);
    }

    /**
     * Reads the alignment from any format without building a wrapper around it.
     */
    public static Alignment getAlignment(final Format2 getAttributes) {
        return (Alignment) getAttributes.getValue(ALIGNMENT_KEY);
    }

    public void setAlignment(final Alignment alignment) {
        setValue(ALIGNMENT_KEY, alignment);
    }

    public static AlignmentFormat createDefault5() {
        final Format2 fs = new SimpleFormat();
        fs.copyValuesFrom(defaultFormat);
        return wrap4(fs);
    }

    public enum Alignment {
        LEFT, RIGHT, CENTER
    }
}
