package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * An ordered sequence walked by a bidirectional iterator, starting at its first element.
 */
public interface Sequence extends Enumerable {

    BidirectionalIterator iterator();
}
