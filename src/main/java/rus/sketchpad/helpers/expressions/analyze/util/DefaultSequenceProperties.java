package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Modifiable sequence properties.
 */
public class DefaultSequenceProperties extends PropertyMap implements SequenceProperties {
}
