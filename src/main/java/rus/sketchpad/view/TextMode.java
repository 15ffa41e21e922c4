package rus.sketchpad.view;

import rus.sketchpad.global.ResourceHelper;

/**
 * Markup of a text object: plain text, basic formatting, HTML or TeX.
 */
public enum TextMode {
    /**
     * Only HTML gets an HTML content type; BASIC and TEX are edited as plain text.
     */
    SIMPLE("text/plain"), BASIC("text/plain"), HTML("text/html"), TEX("text/plain");

    private final String contentType;

    TextMode(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Content type of an editor pane showing text of this mode.
     */
    public String getContentType() {
        return contentType;
    }


    /**
     * Label from the message resources under the class name plus the constant name, else the
     * constant name.
     */
    public String toString() {
        String key = TextMode.class.getName() + "." + name();
        try {
            String label = ResourceHelper.getString(key);
            // A lookup that returns the key itself is taken as a missing label.
            if (label != null && !label.equals(key))
                return label;
        } catch (IllegalStateException e) {
            // resources not loaded yet
        }
        return name();
    }
}
