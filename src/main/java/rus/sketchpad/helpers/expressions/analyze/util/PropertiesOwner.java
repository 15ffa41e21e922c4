package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * A sequence that carries {@link SequenceProperties}.
 */
public interface PropertiesOwner extends HasProperties {

    /**
     * This narrows HasProperties.getProperties to SequenceProperties.
     */
    SequenceProperties getProperties();
}
