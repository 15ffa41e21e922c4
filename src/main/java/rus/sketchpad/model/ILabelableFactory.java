package rus.sketchpad.model;

import app.uid.UidGenerator;

/**
 * Factory of objects that take labels; it generates their label names.
 */
public interface ILabelableFactory extends ICanvasObjectFactory {
	/**
	 * Generator of label names for the objects this factory makes.
	 */
	public UidGenerator getLabelGenerator();
}
