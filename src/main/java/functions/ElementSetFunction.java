/*
 * Wraps a non-empty iterator of scalar pieces as an analytic function whose domain is the sequence
 * of the pieces' intervals. An empty iterator yields the shared empty function instead.
 */
package functions;

import app.domain.Domain;
import app.domain.Interval;
import rus.sketchpad.helpers.expressions.analyze.util.ElementIterator;
import rus.sketchpad.helpers.expressions.analyze.util.IteratorMapper;
import rus.sketchpad.helpers.expressions.analyze.util.Properties;
import rus.sketchpad.helpers.expressions.analyze.util.PropertyMap;

public class ElementSetFunction implements AnalyticFunction {

    private final ElementIterator   elements;

    private final Properties properties;

    private ElementSetFunction(ElementIterator elements,
                               Properties properties) {
        // Repeats the emptiness test from create as a constructor precondition.
        if (elements.atStart() && elements.atEnd()) {
            throw new IllegalArgumentException("Set of analytical elements can not be empty.");
        }
        this.elements = elements;
        this.properties = properties;
    }

    public static AnalyticFunction create(ElementIterator elements) {

        if (elements.atStart() && elements.atEnd()) {
            return EmptyFunction.empty;
        } else {
            return new ElementSetFunction(elements, new PropertyMap());
        }
    }

    public ElementIterator getElements() {
        // A copy is returned, so callers stepping through it never move the stored iterator.
        return elements.copy();
    }

    public Domain getDomain() {
        return new Domain() {
            // Each call maps a fresh copy of the elements to their intervals, so the domain lists
            // the pieces' intervals in the pieces' order.
            public ElementIterator intervals() {
                return IteratorMapper.map(getElements(), new IteratorMapper.Transform() {
                    public Interval toDomain(ScalarFunction f) {
                        return f.getElement();
                    }

                    public Object transform(Object o) {
                        return toDomain((ScalarFunction) o);
                    }
                });
            }
        };
    }

    public Properties getProperties() {
        return properties;
    }

}
