package rus.sketchpad.helpers.macro;

import java.io.Serializable;
import java.util.List;

import javax.swing.event.ChangeListener;

import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.TypeSerializer;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.view.ISpace;

/**
 * Macro definition.
 */
public interface IMacro extends Serializable, MacroElement
{
	/**
	 * @return flag preserve styles or not
	 */
	public boolean isPreserveStyle();
	
	/**
	 * Set flag preserve styles or not
	 * @param preserveStyles new flag
	 */
	public void setPreserveStyle(boolean preserveStyles);
	
	/**
	 * @return flag preserve model restrictions or not
	 */
	public boolean isPreserveMR();
	
	/**
	 * Set flag preserve model restrictions or not.
	 * @param preserveMR new flag
	 */
	public void setPreserveMR(boolean preserveMR);
		
	/**
	 * Instantiate this macros on passed elements and return new elements as List.
	 * @param objects macro arguments
	 * @param ts type serializer
	 */
	public List expand(List objects, TypeSerializer ts, ConstructionDefaults defaults,ScriptingContext sc, ISpace space) throws StorageException;
	
	/**
	 * Get macros arguments.
	 * @return arguments
	 */
	public IMacroArgument[] getArguments();
	
	/**
	 * Add change listener to model element.
	 * @param cl change listener
	 */
	public void addChangeListener(ChangeListener cl);
	
	/**
	 * Remove change listener from model element.
	 * @param cl change listener
	 */
	public void removeChangeListener(ChangeListener cl);
}
