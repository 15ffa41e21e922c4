/*
 * Ties a named property of a target object to a script source kept in that target's expression
 * list, and moves its owner component directly. The glue holds only the target and the property
 * name; the expression entry is looked up by name on every access and created when missing. Both
 * constructors therefore create the entry through setScriptletSource. It has no parents and never
 * passes movement on. save writes the target, the property name and the script source under the
 * same child names that the storage constructor reads back.
 */
package rus.sketchpad.model.impl.decorative.components;

import java.util.Iterator;

import app.canvas.factory.AbstractGlue2;

import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.SourceType;
import rus.sketchpad.model.ExpressionProperty;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IComponentObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.IPropertyExpression;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Glue that binds a property of a target object to a script expression and moves
 * its owner component as a whole.
 */
public class ExpressionDelegateGlue extends AbstractGlue2 implements IMovableGlue {
  private String propertyName;
  private ICanvasObject targetObject;

  private final ScriptingContext scriptingContext;

  public ExpressionDelegateGlue(ScriptingContext scriptingContext, ICanvasObject target, String property,
                                ScriptSource source) {
    super("expression-delegate-glue");
    this.propertyName = property;
    this.targetObject = target;
    this.scriptingContext = scriptingContext;
    // Must come after targetObject and propertyName are assigned, because findOrCreateExpression
    // reads both.
    setScriptletSource(source);
  }

  public ExpressionDelegateGlue(StorageReadNode reader) throws StorageException {
    super(reader, "expression-delegate-glue");
    // Reads the same children that save writes, including the script's source type; a plain
    // string, as older files hold, is still read as JS.
    targetObject = (ICanvasObject) reader.getChild("target").getObject();
    propertyName = reader.getChild("property-name").getString();
    scriptingContext = (ScriptingContext) reader.getObjectAttribute("scripting-context" );
    setScriptletSource(ScriptSource.load(reader.getChild("expression")));
  }

  public ICanvasObject getTargetObject() {
    return targetObject;
  }

  /**
   * Returns the name of property which is controlled by this expression.
   */
  public String getPropertyName() {
    return propertyName;
  }

  /**
   * @param name new name of the controlled property
   */
  public void setPropertyName(String name) {
    // The existing expression entry keeps its old name; later lookups search for the new name and
    // add a fresh entry when none matches.
    propertyName = name;
  }

  public ScriptSource getScriptletSource() {
    // Even a read adds a new ExpressionProperty to the target when no entry has this property
    // name.
    return findOrCreateExpression().getExpression();
  }

  public void setScriptletSource(ScriptSource source) {
    // Checked only when assertions are enabled; otherwise a null source is passed on to the
    // expression entry.
    assert source != null : "source can't be null!";
    findOrCreateExpression().setExpression(source);
  }

  private IPropertyExpression findOrCreateExpression() {
    // Linear scan by name: the first matching entry is used, so later duplicates are ignored. A
    // null propertyName throws NullPointerException at the equals call.
    for (Iterator it = targetObject.getExpressions().getExpressions().iterator(); it.hasNext();) {
      IPropertyExpression prop = (IPropertyExpression) it.next();
      if (propertyName.equals(prop.getPropertyName())) {
        return prop;
      }
    }
    // Found nothing -> create new
    ExpressionProperty prop = new ExpressionProperty(propertyName);
    targetObject.getExpressions().add(prop);
    return prop;
  }

  /**
   * @throws IllegalArgumentException always, since the object has no parents
   */
  public Class getParentType(int i) {
    throw new IllegalArgumentException("There is no parents");
  }

  public void validate(InvalidationFlags invalidationFlags) {

  }

  public void visitParents(IHierarchyVisitor iCanvasObjectVisitor) {

  }

  /**
   * @return false.
   */
  public boolean doesStrictlyDependsOn(ICanvasObject iCanvasObject) {
    return false;
  }

  /**
   * @return true always
   */
  public boolean isParentsValid() {
    return true;
  }

  public Vector2D transferMovement(int i, Vector2D vector2D) {
    return Vector2D.ZERO;
  }

  /**
   * Shifts the owner by the full delta and reports the full delta as applied; the owner must be an
   * IComponentObject or the cast fails.
   */
  public Vector2D move(Vector2D vector2D) {
    ((IComponentObject) getOwner()).shiftLocation(vector2D);
    return vector2D;
  }

  public boolean substitute(ICanvasObject iCanvasObject, ICanvasObject iCanvasObject1) throws SubstituteException {
    return false;
  }

  @Override
  public void attach(ICanvasObject target) {
    super.attach(target);
    // Makes sure the target holds an entry for the property as soon as the glue is attached.
    findOrCreateExpression();
  }

  @Override
  public void detach() {
    super.detach();
    // Removes the matching entry; if it is already gone, findOrCreateExpression first adds a new
    // one, which is then removed straight away.
    targetObject.getExpressions().remove(findOrCreateExpression());
  }



  @Override
  public void save(final StorageWriteNode node) throws StorageException {
    super.save(node);
    node.createChild("target").put(targetObject);
    node.createChild("property-name").setString(propertyName);
    // The source is fetched through the target's expression list, so saving also creates the entry
    // if it is absent.
    node.createChild("expression").put(getScriptletSource());
  }
}
