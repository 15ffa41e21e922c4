/*
 * Picks the rich text a label shows for a model object, testing types in order so the first match
 * wins. A labelable object uses its label when that label is non-empty and falls back to its
 * canvas rendering otherwise. Text objects bound to an expression show the formula, the prefix, or
 * the text, according to the glue's flags. Other objects end with a plain-text rendering from
 * String.valueOf.
 */
package rus.sketchpad.helpers.expressions.editorkit;

import richtext.ObjectFormatter;
import richtext.RichText;
import app.colors.TexText;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.ParameterObject;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;

public class PlainLabelProvider implements ObjectFormatter {
    @Override
    public RichText format(Object object) {
        if (object instanceof ILabelable) {
            final RichText labelText = ((ILabelable) object).getLabel();
            if( null != labelText && !labelText.isEmpty())
                return labelText;
            else {
                // Assumes every ILabelable here is also an ICanvasObject; any other type throws
                // ClassCastException.
                final ICanvasObject iCanvasObject = (ICanvasObject) object;
                return iCanvasObject.toString(FormatType.RICH_TEXT);
            }
        }
        else if (object instanceof AbstractFunctionComponent)
            return ((AbstractFunctionComponent)object).getFunctionNameImpl();
        else if (object instanceof TextObject) {

            TextObject textObject = (TextObject) object;
            // A text object whose glue is not an ExpressionGlue, including a null glue, just shows
            // its text.
            if (!(textObject.getGlue() instanceof ExpressionGlue)) {
                return textObject.getText();
            }

            ExpressionGlue glue = (ExpressionGlue) textObject.getGlue();

            if (glue.isShowFormula()) {
                TexText formulaImpl = glue.getFormulaImpl();
                // Prefers the stored formula TexText; otherwise the formula string is parsed with
                // the text object's own resolver and formatter.
                if (formulaImpl != null) {
                    return formulaImpl;
                }
                return RichText.parseWithResolver(glue.getFormula(), textObject.getNamesResolver(), textObject.getObjectFormatter());
            } else {
                // A prefix is used only when it is enabled and non-empty; otherwise the text
                // object's text is shown.
                if (glue.isShowPrefix() && glue.getPrefix().length() > 0) {
                    return TexText.fromPlainText(glue.getPrefix());
                }
            }
            return textObject.getText();
        }
        else if (object instanceof ParameterObject) {
            final ParameterObject parameterObject = (ParameterObject)object;
            return parameterObject.getParameterName();
        }
        else if (object instanceof ILabelObject)
            return ((ILabelObject)object).getLabelText();
        else if (object instanceof ICanvasObject) {
            final ICanvasObject iCanvasObject = (ICanvasObject) object;
            return iCanvasObject.toString(FormatType.RICH_TEXT);
        }
        return TexText.fromPlainText(String.valueOf(object));
    }
}
