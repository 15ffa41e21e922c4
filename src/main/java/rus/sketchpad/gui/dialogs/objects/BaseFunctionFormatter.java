/*
 * Formats a function component for the calculator as its uid applied to the variables the subclass
 * supplies. All other objects use the default formatting.
 */
package rus.sketchpad.gui.dialogs.objects;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.components.expression.CalculatorPanel;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;

public abstract class BaseFunctionFormatter extends CalculatorPanel.DefaultFormatter {
    private static final Log log = LogFactory.getLog(BaseFunctionFormatter.class);

    @Override
    public String format(ICanvasObject object) {
        if (object instanceof AbstractFunctionComponent) {
            AbstractFunctionComponent fnc = (AbstractFunctionComponent)object;
            List<String> variables = getVariables();
            int argsCount = fnc.getArgumentsCount();

            // Arguments come from the first one or two variables. Example: variables [x, y] with
            // two arguments gives "uid(x; y)". With variables [x], two arguments give "uid(x; x)".
            // Two variables with one argument use only x.
            if (variables.size() == 1 && argsCount == 1) {
                return object.getUid() + "(" + variables.get(0) + ")";
            }
            else if (variables.size() == 2 && argsCount == 1) {
                return object.getUid() + "(" + variables.get(0) + ")";
            }
            else if (variables.size() == 1 && argsCount == 2) {
                return object.getUid() + "(" + variables.get(0) + "; " + variables.get(0) + ")";
            }
            else if (variables.size() == 2 && argsCount == 2) {
                return object.getUid() + "(" + variables.get(0) + "; " + variables.get(1) + ")";
            }
            else {
                // Any other combination, such as no variables or more than two arguments, produces
                // the literal argument 1, as in "uid(1)".
                return object.getUid() + "(" + 1 + ")";
            }
        }
        else {
            return super.format(object);
        }
    }

    /**
     * Variable names used as call arguments; only the first two are ever read.
     */
    protected abstract List<String> getVariables();
}
