package rus.sketchpad.gui.text.serialization;

/**
 * Exception thrown on serialization errrors
 */
public class SerializationException extends Exception {
}
