package rus.sketchpad.helpers.macro;

import java.io.Serializable;

import javax.swing.event.ChangeListener;

import filter.Filter;
import rus.sketchpad.storage.Storable;

/**
 * Macros argument.
 */
public interface IMacroArgument extends Serializable, Storable, Filter
{
	
	/**
	 * @return <code>true</code> if this argument should be coerced to smart point that is shown in palette instead of
	 * condition object, <code>false</code> otherwise.
	 */
	public boolean isSmartPoint();
	
	/**
	 * @return name of parameter
	 */
	public String getName();
	
	/**
	 * Set name of this argument.
	 * @param name new name
	 */
	public void setName(String name);
	
	
	/**
	 * @return comment
	 */
	public String getComment();
	
	/**
	 * Set comment of this argument.
	 * @param comment new comment
	 */
	public void setComment(String comment);
	
	/**
	 * Add change listener to model element.
	 * @param cl change listener
	 */
	public void addChangeListener(ChangeListener cl);
}
