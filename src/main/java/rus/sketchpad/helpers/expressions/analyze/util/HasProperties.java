package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Something that carries {@link Properties}.
 */
public interface HasProperties {

    /**
     * PropertiesOwner narrows this to SequenceProperties.
     */
    Properties getProperties();
}
