/*
 * Restricts an analytic function to a given domain, giving pieces only where the function's
 * elements meet the domain's intervals. The constructor pairs the function's element iterator with
 * the domain's interval iterator, and checkDomain walks both until some element intersects some
 * interval, failing otherwise. checkDomain moves the stored iterators themselves, so later
 * getElements calls start from that first intersecting pair. IntersectionElements then steps along
 * the domain intervals, keeps a function iterator on an overlapping element, and hands out each
 * piece re-created on the domain interval.
 */
package functions;

import app.domain.Domain;
import app.domain.Interval;
import rus.sketchpad.helpers.expressions.analyze.util.ElementIterator;
import rus.sketchpad.helpers.expressions.analyze.util.EmptyProperties;
import rus.sketchpad.helpers.expressions.analyze.util.Properties;

public class DomainFunction implements AnalyticFunction {

    private final ElementIterator functionElements;
    private final ElementIterator domainElements;
    private final Domain          domain;

    private DomainFunction(ElementIterator elements, Domain domain) {
        this.functionElements = elements;
        this.domainElements = domain.intervals();
        this.domain = domain;
        checkDomain();
    }

    public static AnalyticFunction create(AnalyticFunction function, Domain domain) {
        return new DomainFunction(function.getElements(), domain);
    }

    private void checkDomain() {

        // Moves forward whichever iterator lies behind the other, the domain iterator or the
        // function iterator. Throws once either is used up without an intersection.
        ElementIterator functionIt = functionElements;
        ElementIterator domainIt = domainElements;

        // Example: function elements [0,2] and [3,5] with domain interval [4,4.5]. [0,2] misses it
        // and the interval is not before [0,2], so the function iterator moves on to [3,5], which
        // intersects, and the loop ends.
        while (!((ScalarFunction) functionIt.value()).getElement().intersects(
            (Interval) domainIt.value())) {

            // The side whose current item lies earlier is the one advanced, so neither iterator
            // steps past a possible overlap.
            if (((Interval) domainIt.value()).isBefore(((ScalarFunction) functionIt.value())
                .getElement())) {
                domainIt.next();
                if (domainIt.atEnd()) {
                    throw new IllegalArgumentException("Domain " + domain
                                                       + " is not contained in function's definition domain.");
                }
            } else {
                functionIt.next();
                if (functionIt.atEnd()) {
                    throw new IllegalArgumentException("Domain " + domain
                                                       + " is not contained in function's definition domain.");
                }
            }
        }
    }

    public ElementIterator getElements() {
        return new IntersectionElements(functionElements, domainElements);
    }

    public Domain getDomain() {
        return domain;
    }

    public Properties getProperties() {
        return EmptyProperties.INSTANCE;
    }

    private static final class IntersectionElements implements ElementIterator {

        private final ElementIterator functionIterator;
        private final ElementIterator domainIterator;

        /**
         * Both iterators are copied, so stepping this view leaves the DomainFunction's iterators,
         * and any other view, where they were.
         */
        IntersectionElements(ElementIterator functionElements, ElementIterator domainElements) {
            this.functionIterator = functionElements.copy();
            this.domainIterator = domainElements.copy();
        }

        /**
         * Position is governed by the domain iterator alone; the function iterator only follows
         * it.
         */
        public boolean atStart() {
            return domainIterator.atStart();
        }

        public boolean atEnd() {
            return domainIterator.atEnd();
        }

        public void next() {

            // After the domain moves, the function iterator is advanced until its element overlaps
            // the new interval, so value() can pair the two.
            domainIterator.next();
            if (!domainIterator.atEnd()) {

                while (!((ScalarFunction) functionIterator.value()).getElement().intersects(
                    (Interval) domainIterator.value())) {
                    functionIterator.next();
                }
            }
        }

        public void previous() {

            domainIterator.previous();
            if (!domainIterator.atStart()) {
                while (!((ScalarFunction) functionIterator.value()).getElement().intersects(
                    (Interval) domainIterator.value())) {
                    functionIterator.previous();
                }
            }
        }

        public ScalarFunction value() {
            // withElement goes through ScalarFunction.create, so the piece is checked again on the
            // domain interval and has the original piece's properties set on it.
            return ((ScalarFunction) functionIterator.value())
                .withElement((Interval) domainIterator.value());
        }

        public ElementIterator copy() {
            return new IntersectionElements(functionIterator, domainIterator);
        }
    }

}
