/*
 * Joins several analytic functions into one defined on the union of their domains. create drops
 * functions with an empty-looking domain, returns early when zero or one remain, and otherwise
 * stores the survivors with the domain merged by IntervalUnion. UnionElements walks the merged
 * intervals. For each interval it moves every function's element iterator toward it and takes the
 * piece whose element equals the interval. Each iterator stays where the last search left it, so
 * consecutive steps move it only a short way.
 */
package functions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.domain.Domain;
import app.domain.Interval;
import rus.sketchpad.helpers.expressions.analyze.algorithms.IntervalUnion;
import rus.sketchpad.helpers.expressions.analyze.util.ElementIterator;
import rus.sketchpad.helpers.expressions.analyze.util.EmptyProperties;
import rus.sketchpad.helpers.expressions.analyze.util.IteratorOutOfRangeException;
import rus.sketchpad.helpers.expressions.analyze.util.Properties;

public class UnionFunction implements AnalyticFunction {

    private final Collection functions;
    private final Domain     domain;

    private UnionFunction(Collection functions, Domain domain) {
        this.functions = functions;
        this.domain = domain;
    }

    public static AnalyticFunction create(Collection functions) {

        // A single function is returned as it is, without going through the emptiness filter
        // below.
        if (1 == functions.size()) {
            return (AnalyticFunction) functions.iterator().next();
        }

        List functionList = new ArrayList(functions.size());
        List domainList = new ArrayList(functions.size());
        for (Iterator iterator = functions.iterator(); iterator.hasNext();) {
            AnalyticFunction function = (AnalyticFunction) iterator.next();
            ElementIterator elements = function.getDomain().intervals();
            // Only functions whose fresh domain iterator is neither at start nor at end are kept.
            // functionList and domainList stay index-aligned.
            if (!elements.atStart() && !elements.atEnd()) {
                functionList.add(function);
                domainList.add(function.getDomain());
            }
        }

        if (0 == domainList.size()) {
            return EmptyFunction.empty;
        }

        if (1 == domainList.size()) {
            return (AnalyticFunction) functionList.get(0);
        }

        return new UnionFunction(functionList, IntervalUnion.union(domainList));
    }

    public ElementIterator getElements() {
        return new UnionElements(functions, domain.intervals());
    }

    public Domain getDomain() {
        return domain;
    }

    public Properties getProperties() {
        return EmptyProperties.INSTANCE;
    }

    private static final class UnionElements implements ElementIterator {

        /**
         * One element iterator per function, in the order of the collection given to the
         * constructor.
         */
        private final Collection       iterators;
        private final ElementIterator  domainIterator;

        /**
         * The function iterator whose current piece has exactly the current domain interval. It is
         * null when no piece matches or the domain iterator is at start or end.
         */
        private transient ElementIterator current;

        UnionElements(Collection functions, ElementIterator domainIterator) {

            this.iterators = new ArrayList(functions.size());
            for (Iterator iterator = functions.iterator(); iterator.hasNext();) {
                AnalyticFunction function = (AnalyticFunction) iterator.next();
                // A function with no elements is rejected with a RuntimeException.
                if (function.getElements().atEnd() && function.getElements().atStart()) {
                    throw new RuntimeException("oops");
                }
                this.iterators.add(function.getElements());
            }

            this.domainIterator = domainIterator;
            updateValue();
        }

        private UnionElements(Collection iterators,
                              ElementIterator domainIterator,
                              ElementIterator current) {
            this.iterators = new ArrayList(iterators.size());
            for (Iterator iterator = iterators.iterator(); iterator.hasNext();) {
                ElementIterator it = (ElementIterator) iterator.next();
                ElementIterator itCopy = it.copy();
                // Identity, not equality, ties current to the copy of the iterator it pointed at,
                // so the copy starts on the same piece.
                if (it == current) {
                    this.current = itCopy;
                }
                this.iterators.add(itCopy);
            }

            this.domainIterator = domainIterator.copy();
            // current refers to the copy of the original iterator it pointed to, or is null.
        }

        public boolean atStart() {
            return domainIterator.atStart();
        }

        public boolean atEnd() {
            return domainIterator.atEnd();
        }

        public void next() {
            domainIterator.next();
            updateValue();
        }

        public void previous() {
            domainIterator.previous();
            updateValue();
        }

        public ScalarFunction value() {
            if (null == current) {
                throw new IteratorOutOfRangeException();
            }
            return (ScalarFunction) current.value();
        }

        public ElementIterator copy() {
            return new UnionElements(iterators, domainIterator, current);
        }

        private void updateValue() {

            // At start or at end the domain iterator has no current interval, so there is no piece
            // to pick.
            if (domainIterator.atStart() || domainIterator.atEnd()) {
                current = null;
            } else {

                Interval interval = (Interval) domainIterator.value();
                for (Iterator iterator = iterators.iterator(); iterator.hasNext();) {

                    ElementIterator it = (ElementIterator) iterator.next();

                    // Example: the current interval is [2,3] and an iterator sits on [5,6]. The
                    // interval is before it, so the iterator steps back until it sits on [2,3] or
                    // earlier, or reaches start, where one next returns it to an element.
                    if (interval.isBefore(((ScalarFunction) it.value()).getElement())) {
                        do {
                            it.previous();
                        } while (!it.atStart()
                                 && interval.isBefore(((ScalarFunction) it.value()).getElement()));

                        // Reaching the start position is undone by one next, so the iterator sits
                        // on an element again for later value() calls.
                        if (it.atStart()) {
                            it.next();
                        }
                    } else if (interval.isAfter(((ScalarFunction) it.value()).getElement())) {
                        do {
                            it.next();
                        } while (!it.atEnd()
                                 && interval.isAfter(((ScalarFunction) it.value()).getElement()));

                        // Likewise, reaching the end position is undone by one previous.
                        if (it.atEnd()) {
                            it.previous();
                        }
                    }

                    // Only an element equal to the interval counts. The first iterator in
                    // collection order with such an element wins, and the search stops there.
                    if (interval.equals(((ScalarFunction) it.value()).getElement())) {
                        current = it;
                        return;
                    }
                }
                // No function has a piece with exactly this interval, so value() throws
                // IteratorOutOfRangeException until a later step finds one.
                current = null;
            }
        }
    }

}
