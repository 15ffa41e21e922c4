/*
 * Serves parser messages from a bundle loaded once through LocaleManager. formatMessage looks up a
 * String.format pattern by key and fills it with the given arguments.
 */
package rus.sketchpad.gui.text.flavours.text.input;

import java.util.ResourceBundle;

import rus.sketchpad.gui.LocaleManager;

/**
 * Provides localized error messages for parser
 */
public class ParserMessages {
    private static final ResourceBundle bundle =
            LocaleManager.getBundle("rus/sketchpad/gui/text/flavours/text/input/ParserMessages");

    public static String getString(String key) {
        return bundle.getString(key);
    }

    public static String formatMessage(String pattern, Object... args) {
        return String.format(bundle.getString(pattern), args);
    }
}
