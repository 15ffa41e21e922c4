/*
 * Singleton analytic function with no elements, no domain intervals and no properties, returned by
 * the other functions' create methods when their input holds nothing.
 */
package functions;

import app.domain.Domain;
import app.domain.EmptyDomain;
import rus.sketchpad.helpers.expressions.analyze.util.ElementIterator;
import rus.sketchpad.helpers.expressions.analyze.util.EmptyIterator;
import rus.sketchpad.helpers.expressions.analyze.util.EmptyProperties;
import rus.sketchpad.helpers.expressions.analyze.util.Properties;

public class EmptyFunction implements AnalyticFunction {

    public static final AnalyticFunction empty = new EmptyFunction();

    /**
     * Private so that empty stays the only instance.
     */
    private EmptyFunction() {}

    public ElementIterator getElements() {
        return EmptyIterator.INSTANCE;
    }

    public Domain getDomain() {
        return EmptyDomain.INSTANCE;
    }

    public Properties getProperties() {
        return EmptyProperties.INSTANCE;
    }
}
