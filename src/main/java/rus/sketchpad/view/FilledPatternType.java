package rus.sketchpad.view;

import rus.sketchpad.global.ResourceHelper;

/**
 * Fill of an area: solid color or a grid of lines.
 */
public enum FilledPatternType {
    SOLID, PLAIN_GRID;

    /**
     * Label from the message resources under the class name plus the constant name, else the
     * constant name.
     */
    public String toString() {
        // Example key: rus.sketchpad.view.FilledPatternType.SOLID.
        String key = FilledPatternType.class.getName() + "." + name();
        try {
            String label = ResourceHelper.getString(key);
            // A label equal to the key counts as missing. Only IllegalStateException is caught.
            if (label != null && !label.equals(key))
                return label;
        } catch (IllegalStateException e) {
            // resources not loaded yet
        }
        return name();
    }
}
