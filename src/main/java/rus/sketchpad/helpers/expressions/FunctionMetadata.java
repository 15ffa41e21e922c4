package rus.sketchpad.helpers.expressions;

import app.domain.Domain;
import app.domain.Interval;
import expressions.Transform;
import rus.sketchpad.helpers.expressions.analyze.util.Hints;
import rus.sketchpad.helpers.expressions.analyze.util.Restriction;

/**
 * This interface contains methods which describe a function: applied arguments count, types of arguments,
 * definitional domain support etc.
 */
public interface FunctionMetadata {

    /**
     * @return arity of this function
     */
    int getArity();

    /**
     * @return argument data type by index
     */
    Class getArgumentType(int index);

    /**
     * @return is it possible to use this function as definitional domain of function.
     */
    boolean isDefinitionalDomainSupported();

    /**
     * Operator, which has no definitional domain support, returns null here.
     */
    Transform getDefinition();

    /**
     * Operator throws here. It is only meaningful when isDefinitionalDomainSupported is true.
     */
    Domain getTranslation();

    /**
     * Extracts hints from the interval of application of this function/operator.
     *
     * @param interval of function/operator application
     * @return hints.
     */
    Hints analyze(Interval interval);

    /**
     * @return the domain of values of the function (another name of getTranslation)
     */
    default Domain getDomain() {
        return getTranslation();
    }

    /**
     * @return what analyze tells of the function on the interval, as a restriction (constant or
     * not)
     */
    default Restriction getRestriction(Interval interval) {
        final Hints hints = analyze(interval);
        return hints instanceof Restriction ? (Restriction) hints : Restriction.NONE;
    }

}
