/*
 * Keeps a slider's value equal to a single parameter object, which is its only parent. Validation
 * copies the parameter's value into the owning slider. Movement shifts the slider by the whole
 * delta without passing any of it to the parameter. The glue is its own movement metadata, with no
 * movement parents and free movement. It counts as dependent on the parameter and on everything
 * the parameter strictly depends on, and it saves the parameter under the child that the storage
 * constructor reads back.
 */
package rus.sketchpad.model.impl.decorative.components;

import java.util.Collections;
import java.util.List;

import app.canvas.factory.MovableCanvasObject;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Glue that sets the value of its slider from a parameter object.
 */
public class SliderParameterGlue extends MovableCanvasObject implements IMovableGlue {

  private ParameterObject parameter;

  public SliderParameterGlue(ParameterObject parameter) {
    super("slider-parameter-glue");
    addParent(parameter);
    this.parameter = parameter;
  }

  public SliderParameterGlue(StorageReadNode node) throws StorageException {
    super(node, "slider-parameter-glue");
    parameter = (ParameterObject) node.getChild("parameter").getObject();
    addParent(parameter);
  }

  public Class getParentType(int i) {
    // Only index 0 exists, matching the single parent added in both constructors.
    if (i != 0) {
      throw new IllegalArgumentException("index can be 0 only, but got " + i);
    }
    return ParameterObject.class;
  }

  /**
   * The owner must be a SliderObject; any other owner makes the cast fail.
   */
  public void validate(InvalidationFlags invalidationFlags) {
    ((SliderObject) getOwner()).setValue(parameter.getValue());
  }

  public Vector2D transferMovement(int i, Vector2D vector2D) {
    return Vector2D.ZERO;
  }

  public Vector2D move(Vector2D vector2D) {
    ((SliderObject) getOwner()).shiftLocation(vector2D);
    return vector2D;
  }

  @Override
  public boolean canMoveByOwn(ICanvasObject target, Vector2D delta) {
    return true;
  }

  @Override
  public List getMovementParents(ICanvasObject target) {
    return Collections.EMPTY_LIST;
  }

  @Override
  public Vector2D spread(ICanvasObject target, Vector2D delta, Vector2D[] offs) {
    return delta;
  }

  public boolean doesStrictlyDependsOn(ICanvasObject possibleParent) {
    // Transitive: true for the parameter itself or for any object the parameter strictly depends
    // on.
    return possibleParent == parameter || parameter.doesStrictlyDependOn(possibleParent);
  }

  public void visitParents(IHierarchyVisitor visitor) {
    visitor.visit(parameter);
  }

  public boolean isParentsValid() {
    return parameter.isValid();
  }

  @Override
  public void save(StorageWriteNode node) throws StorageException {
    super.save(node);
    node.createChild("parameter").put(parameter);
  }

  public ParameterObject getParameter() {
    return parameter;
  }
}
