package rus.sketchpad.gui.components.editors;

/**
 * Implemented by commands whose enabled state follows the editor.
 */
public interface IUpdatable
{
	/**
	 * Updates UI of this object.
	 */
	public void updateUI();

}
