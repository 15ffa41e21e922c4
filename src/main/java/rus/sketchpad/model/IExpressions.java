/*
 * Holds a canvas object's property expressions by property name and can be attached to or detached
 * from an owning object. Its parent slots are set and typed by index, like glue parents;
 * ICanvasObject.getParents lists the glue parents before these.
 */
package rus.sketchpad.model;

import java.util.List;

import rus.sketchpad.helpers.scripting.ScriptSource;

/**
 * The property expressions of a canvas object.
 */
public interface IExpressions {

	public int size();

	public ICanvasObject getOwner();

	public void add(IPropertyExpression expression);

	public void remove(IPropertyExpression expression);

	public List getExpressions();

	public ScriptSource getExpression(String propertyName);

	public ScriptSource getExpression(String propertyName, boolean createNew);

	/** a null expression removes the property's expression */
	public void setExpression(String propertyName, ScriptSource expression);

	public void setExpression(String propertyName, String expression);

	public void clear(String propertyName);

	public void clear();

	public void attach(ICanvasObject owner);

	public void detach();

	public void setParent(int index, ICanvasObject newParent) throws SubstituteException;

	public Class getParentType(int index);
}
