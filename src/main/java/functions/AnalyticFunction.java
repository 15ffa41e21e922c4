package functions;

import app.domain.Domain;
import rus.sketchpad.helpers.expressions.analyze.util.ElementIterator;
import rus.sketchpad.helpers.expressions.analyze.util.HasProperties;
import rus.sketchpad.helpers.expressions.analyze.util.Properties;

/**
 * Compound analytical function. This function is able to achieve its value by
 * delegating the call to some scalar (elementary) analytical function.
 */
public interface AnalyticFunction extends HasProperties {

    Properties.Standard defaultProperties = new Properties.Standard();
    
    /**
     * Scalar pieces in domain order, presumably.
     */
    ElementIterator getElements();

    Domain getDomain();

}
