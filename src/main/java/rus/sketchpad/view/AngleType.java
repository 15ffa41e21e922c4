package rus.sketchpad.view;

import rus.sketchpad.global.ResourceHelper;

/**
 * How an angle mark is drawn.
 */
public enum AngleType {
    ARC, RIGHT, FILLED;

    /**
     * Label from the message resources under the class name plus the constant name, else the
     * constant name.
     */
    public String toString() {
        // Key example: rus.sketchpad.view.AngleType.RIGHT.
        String key = AngleType.class.getName() + "." + name();
        try {
            String label = ResourceHelper.getString(key);
            // A null label, or one equal to the key, counts as missing and falls back to name().
            if (label != null && !label.equals(key))
                return label;
        } catch (IllegalStateException e) {
            // resources not loaded yet
        }
        return name();
    }
}
