package rus.sketchpad.view;

import javax.swing.JComponent;

import richtext.NamesResolver;
import richtext.ObjectFormatter;

/**
 * Formatting of objects shown in lists and choosers; see {@link ObjectFormatters}.
 */
public final class ComponentFormatter {
    /**
     * Objects in lists are shown as plain text.
     */
    public static final ObjectFormatter LISTS_FORMATTER = ObjectFormatters.TEXT_FORMATTER;

    private ComponentFormatter() {
    }

    /**
     * Sets the formatter as the component's client property and also on the document of a text
     * component.
     */
    public static void install(JComponent component, ObjectFormatter formatter) {
        ObjectFormatters.setObjectFormatter(component, formatter);
    }

    /**
     * Does the same for the names resolver.
     */
    public static void install(JComponent component, NamesResolver resolver) {
        ObjectFormatters.setNamesResolver(component, resolver);
    }
}
