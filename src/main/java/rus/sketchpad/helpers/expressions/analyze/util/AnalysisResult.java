package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Result of analysing a runtime function on an interval of its argument.
 */
public interface AnalysisResult extends Hints {
}
