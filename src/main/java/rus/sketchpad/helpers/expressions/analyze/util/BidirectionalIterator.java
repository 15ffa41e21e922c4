package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Iterator that moves both ways over an ordered sequence.
 */
public interface BidirectionalIterator extends ElementIterator {
}
