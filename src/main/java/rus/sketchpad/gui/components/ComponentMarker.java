package rus.sketchpad.gui.components;

/**
 * Marker interface.
 */
public interface ComponentMarker {
}
