/*
 * Turns a canvas object into rich text by testing its type in a fixed order: text objects, labels,
 * function components, and then any canvas object, so the first match wins. Anything else becomes
 * plain text from String.valueOf, which gives "null" for a null object.
 */
package rus.sketchpad.helpers.expressions.editorkit;

import richtext.ObjectFormatter;
import richtext.RichText;
import labels.Label;
import app.colors.TexText;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;

public class ObjectLabelTextProvider implements ObjectFormatter {

    @Override
    public RichText format(Object object) {
        if (object instanceof TextObject)
            return ((TextObject)object).getText();
        if (object instanceof Label)
            return ((Label)object).getLabelText();
        if (object instanceof AbstractFunctionComponent)
            return ((AbstractFunctionComponent)object).getText();
        if (object instanceof ICanvasObject)
            return ((ICanvasObject)object).toString(FormatType.RICH_TEXT);
        return TexText.fromPlainText(String.valueOf(object));
    }
}
