/*
 * Exposes EmptyProperties.INSTANCE under the SequenceProperties type as one shared EMPTY value.
 */
package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Shared sequence properties.
 */
public final class SequencePropertiesConstants {

    public static final SequenceProperties EMPTY = EmptyProperties.INSTANCE;

    private SequencePropertiesConstants() {
    }
}
