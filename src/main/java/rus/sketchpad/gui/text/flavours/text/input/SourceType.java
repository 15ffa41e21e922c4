/*
 * Source syntaxes text can arrive in: TeX markup, expression script or HTML.
 */
package rus.sketchpad.gui.text.flavours.text.input;

public enum SourceType {
    TeX_MARKUP,
    EXPRESSION,
    HTML_MARKUP
}
