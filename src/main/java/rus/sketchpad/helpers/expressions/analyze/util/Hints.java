package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * What a function or operator tells about itself on an interval of application (see
 * FunctionMetadata.analyze).
 */
public interface Hints {
}
