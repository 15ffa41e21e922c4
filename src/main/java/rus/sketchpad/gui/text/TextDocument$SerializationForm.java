package rus.sketchpad.gui.text;

/**
 * Chooses whether a text document is saved as an expression or as TeX markup.
 */
public enum TextDocument$SerializationForm {
    EXPRESSION,
    TeX_MARKUP
}
