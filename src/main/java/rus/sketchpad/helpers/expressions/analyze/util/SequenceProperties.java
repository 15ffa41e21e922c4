package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Properties of a sequence of samples (a plotted function).
 */
public interface SequenceProperties extends Properties {
}
