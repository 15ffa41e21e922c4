/*
 * Lets scripts convert a text object to a primitive. It uses only the first element of the
 * object's value array, except when a string conversion is asked of a formatted text, which
 * returns that text's getText result.
 */
package rus.sketchpad.model.impl.decorative.components;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

import rus.sketchpad.helpers.scripting.rhino.wrappers.EventTargetDelegateWrapper;

class TextObjectScriptableWrapper extends EventTargetDelegateWrapper {

    public TextObjectScriptableWrapper(Scriptable scope, TextObject obj) {
        super(scope, obj);
    }


    public Object getDefaultValue(Class typeHint) {
        TextObject text = (TextObject) javaObject;
        Object[] value = (Object[]) text.getValue();

        // With no hint or a number hint the result is value[0]; hints other than string and number
        // go to the superclass.
        if (typeHint != null && typeHint != ScriptRuntime.NumberClass) {
            if (typeHint == ScriptRuntime.StringClass) {
                if (text.isFormatted()) {
                    return text.getText();
                } else {
                    return value[0];
                }
            } else {
                return super.getDefaultValue(typeHint);
            }
        } else {
            return value[0];
        }
    }
}
