package rus.sketchpad.helpers.macro;

/**
 * An element of a macro library tree (a macro or a group), in the older library interfaces.
 */
public interface IMacroItem extends MacroElement {

	/**
	 * Returns a new item, not the same instance.
	 */
	IMacroItem copy();
}
