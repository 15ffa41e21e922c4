/*
 * Makes an owner object copy a single source object's geometry by running the source's own
 * ObjectTransformer with the identity transform. Both the constructor for new objects and the one
 * that loads from storage look the transformer up from the source's factory. save writes the
 * source under the "source" key that the loading constructor reads. validate copies into the
 * owner, analytics offers the same result as a computed value, and the substitution methods keep
 * the source field in step with parent 0.
 */
package app.transform;

import java.awt.geom.AffineTransform;

import app.canvas.factory.AbstractGlue2;
import app.types.AbstractObjectType;
import app.geometry.curve.FunctionCall;

import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Класс используемый для того, чтобы линковать экстерн контур, находящийся за пределами
 * фрэйма с объектом, которые используется при валидации геометрии транслированного контура
 */
public class CrossFrameGlue extends AbstractGlue2 {
  /**
   * Only read here, so one shared instance serves every glue.
   */
  private final static AffineTransform IDENTITY = new AffineTransform();

  private IGeomObject source;
  /**
   * Not written by save; both constructors rebuild it from the source's factory.
   */
  private transient ObjectTransformer transformer;

  public CrossFrameGlue(IGeomObject source) {
    super("cross-frame-glue");
    this.source = source;
    // The source becomes parent 0, which getParentType, substitute and setParent rely on.
    addParent(source);
    AbstractObjectType factory = (AbstractObjectType)source.getFactory();
    transformer = factory.getObjectTransformer();
  }

  public CrossFrameGlue(StorageReadNode reader) throws StorageException {
    super(reader, "cross-frame-glue");
    source = (IGeomObject)reader.getChild("source").getObject();
    addParent(source);
    AbstractObjectType factory = (AbstractObjectType)source.getFactory();
    transformer = factory.getObjectTransformer();
  }

  public Class getParentType(int index) {
    if (index == 0) {
      return IGeomObject.class ;
    } else throw new IllegalArgumentException("index can be 0 only, but got " + index);
  }

  public void validate(InvalidationFlags flags) {
    transformer.apply(source, IDENTITY, (IGeomObject)getOwner());
  }

  public IAnalytics analytics() {
    // The single argument, when set, is an earlier computed value for the source and becomes the
    // transformer's starting point; otherwise the transformer starts from the source itself.
    return new FunctionCall(1) {
      public Object compute() {
        if (isArgumentSet(0)) {
          return transformer.compute(source, get(0), IDENTITY, (IGeomObject)CrossFrameGlue.this.getOwner());
        } else {
          return transformer.compute(source, null, IDENTITY, (IGeomObject) CrossFrameGlue.this.getOwner());
        }
      }
    } ;
  }


  public boolean doesStrictlyDependsOn(ICanvasObject object) {
    return source == object || source.doesStrictlyDependOn(object);
  }

  public void visitParents(IHierarchyVisitor visitor) {
    visitor.visit(source);
  }

  public boolean isParentsValid() {
    return source.isValid();
  }

  /**
   * The copy matches the source exactly, so a displacement passes to the parent unchanged.
   */
  public Vector2D transferMovement(int parentIndex, Vector2D displacement) {
    return displacement;
  }

  public boolean substitute(ICanvasObject objectToSubstitute, ICanvasObject replacement) throws SubstituteException {
    // After a successful swap the source field is re-read from parent 0 so it no longer points at
    // the replaced object, and the owner is told of the replacement.
    if (substituteParent(objectToSubstitute, replacement)) {
      source = (IGeomObject)getParents().get(0);
      ((IGeomObject)getOwner()).parentReplaced(objectToSubstitute, replacement);
      return true;
    } else {
      return false;
    }
  }

  public void setParent(int index, ICanvasObject parent) throws SubstituteException {
    // The old parent is fetched before replacing so the owner can be told which object went away.
    ICanvasObject oldObject = getParents().get(index);
    super.replaceParent(index, parent);
    source = (IGeomObject)getParents().get(0);
    ((IGeomObject)getOwner()).parentReplaced(oldObject, parent);
  }

  public void save(StorageWriteNode writer) throws StorageException {
    super.save(writer);
    writer.createChild("source").put(source);
  }
}
