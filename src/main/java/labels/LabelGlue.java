package labels;

import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.IMovableGlue;

/**
 * Interface of label's glue should extend 
 * <code>IMovableGlue</code> and provide access 
 * to the parent object {@link rus.sketchpad.model.ILabelable <code>ILabelable</code>}
 * and {@link #getDistance()}
 */
public interface LabelGlue extends IMovableGlue {
	ILabelable getParent();
	/**
	 * Offset of the label from its parent.
	 */
	double getDistance();
	void setDistance(double distance);	
}
