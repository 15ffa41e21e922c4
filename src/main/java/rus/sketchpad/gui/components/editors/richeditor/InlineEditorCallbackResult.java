package rus.sketchpad.gui.components.editors.richeditor;

/**
 * The three answers a key dispatch can give: submit, reset, or ignore.
 */
public enum InlineEditorCallbackResult {
    SUBMIT,
    RESET,
    IGNORE
}
