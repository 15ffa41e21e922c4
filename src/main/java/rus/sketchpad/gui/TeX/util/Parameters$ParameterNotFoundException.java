package rus.sketchpad.gui.TeX.util;

/**
 * Records which key, size and font failed; "?" and -1 mark unknown font and size.
 */
class Parameters$ParameterNotFoundException extends Exception {
    private final String key;
    private final long size;
    private final String fontName;

    Parameters$ParameterNotFoundException(String key) {
        this(key, -1, "?");
    }

    Parameters$ParameterNotFoundException(String key, long size) {
        this(key, size, "?");
    }

    Parameters$ParameterNotFoundException(String key, long size, String fontName) {
        this.key = key;
        this.size = size;
        this.fontName = fontName;
    }

    @Override
    public String toString() {
        // Gives the key, size and font name, separated by slashes.
        return "Parameter not found: " + key + "/" + size + "/" + fontName;
    }
}
