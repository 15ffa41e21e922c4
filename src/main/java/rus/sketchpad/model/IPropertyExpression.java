/*
 * Declares a scripted expression bound to one named property of an owner canvas object, depending
 * on parent objects addressed by index.
 */
package rus.sketchpad.model;

import java.util.List;

import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.storage.Storable;

public interface IPropertyExpression extends IDependentObject, Storable {

    /**
     * Attaches the expression to its owner.
     *
     */
    public void attach(ICanvasObject owner);

    /**
     * Should return non-null value after attach() call.
     *
     */
    public ICanvasObject getOwner();

   public String getPropertyName();

   public List getParents();

    public Class getParentType(int parentIndex);

    public void validate();

    public void visitParents(IHierarchyVisitor visitor);

    public boolean isParentsValid();

    /**
     * The index uses the same positions as getParents and getParentType; a rejected substitution
     * is signalled by SubstituteException.
     */
    public void setParent(int parentIndex, ICanvasObject object) throws SubstituteException;

    public void detach();

    /**
     * @return expression source
     */
    public ScriptSource getExpression();

    public void setExpression(ScriptSource newExpression);

}
