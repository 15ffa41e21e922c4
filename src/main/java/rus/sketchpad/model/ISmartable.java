/*
 * Declares a smart on/off flag and a numeric smart extent, plus a range computed for a given
 * sheet.
 */
package rus.sketchpad.model;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.Range;

public interface ISmartable {

	public boolean isSmart();

	public void setSmart(boolean smart);


	public double getSmartExtent();

	public void setSmartExtent(double extent);

	public Range getSmartRange(ISheet sheet);

}
