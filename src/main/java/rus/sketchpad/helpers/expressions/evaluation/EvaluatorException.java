/*
 * Evaluation error whose message comes from the localized errors bundle and is formatted with the
 * offending name.
 */
package rus.sketchpad.helpers.expressions.evaluation;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import rus.sketchpad.gui.LocaleManager;
import rus.sketchpad.helpers.scripting.ScriptException;

public class EvaluatorException extends ScriptException {

    public static final ResourceBundle BUNDLE = LocaleManager.getBundle("rus/sketchpad/helpers/expressions/evaluation/errors");

    public EvaluatorException(String message) {
        super(message);
    }

    /**
     * Never returns: it throws the exception it builds. The EvaluatorException return type still
     * lets a call be written as throw throwUndefinedFunction(name).
     */
    public static EvaluatorException throwUndefinedFunction(String name) {
        throw new EvaluatorException(MessageFormat.format(BUNDLE.getString("undefined-function"), name));
    }

    public static EvaluatorException throwUndefinedVariable(String name) {
        throw new EvaluatorException(MessageFormat.format(BUNDLE.getString("undefined-variable"), name));
    }

    /**
     * Aliases for the throwing factories, so these also throw instead of returning.
     */
    public static EvaluatorException unknownFunction(String name) {
        return throwUndefinedFunction(name);
    }

    public static EvaluatorException unknownVariable(String name) {
        return throwUndefinedVariable(name);
    }

}
