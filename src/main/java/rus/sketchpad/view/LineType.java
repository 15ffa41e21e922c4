package rus.sketchpad.view;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rus.sketchpad.global.ResourceHelper;

/**
 * Pen of a curve: width and dash pattern.
 */
public enum LineType {
    NORMAL, THICK, DOTTED, DASHED, DASHDOTTED, THICK_DOTTED;

    /**
     * Unmodifiable, so callers of getLineTypes cannot change the shared menu order.
     */
    private static final List LINE_TYPES = Collections.unmodifiableList(Arrays.asList(values()));

    /**
     * All pens in the order the pen style menu shows them.
     */
    public static List getLineTypes() {
        return LINE_TYPES;
    }

    /**
     * The constant's name, as stored in files.
     */
    public String getName() {
        // Renaming a constant changes the name that is written to files.
        return name();
    }

    /**
     * Position in the menu order, from 1; names the cursor of the type.
     */
    public int getNumber() {
        // NORMAL is 1 and THICK_DOTTED is 6. Reordering the constants changes the numbers and so
        // the cursors.
        return ordinal() + 1;
    }

    /**
     * The following type, after the last the first again.
     */
    public LineType next() {
        LineType[] all = values();
        // Wraps around: THICK_DOTTED is followed by NORMAL.
        return all[(ordinal() + 1) % all.length];
    }

    /**
     * Label from the message resources under the class name plus the constant name, else the
     * constant name.
     */
    public String toString() {
        String key = LineType.class.getName() + "." + name();
        try {
            String label = ResourceHelper.getString(key);
            if (label != null && !label.equals(key))
                return label;
        } catch (IllegalStateException e) {
            // resources not loaded yet
        }
        return name();
    }
}
