package rus.sketchpad.view;

/**
 * Listener of a space's geometry; the name the current classes use for {@link ISpaceListener}.
 */
public interface SpaceListener extends ISpaceListener {
}
