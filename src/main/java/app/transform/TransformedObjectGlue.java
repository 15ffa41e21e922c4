/*
 * Keeps its owner a transformed copy of a source object, with two parents: the source at index 0
 * and a TransformationComponent at index 1 that supplies the AffineTransform. The source's factory
 * provides the ObjectTransformer used by validate and analytics. attach and detach build and tear
 * down a dependency chain in the sheet's transform dictionary that joins owner, source and
 * transformation entries. setParent rebuilds that chain after a parent changes. Moves made on the
 * copy go back to the source through the inverse of the transform's linear part.
 */
package app.transform;

import java.awt.geom.AffineTransform;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.canvas.factory.MovableCanvasObject;
import app.canvas.factory.ParentMetadata;

import app.geometry.curve.FunctionCall;
import app.geometry.curve.TransformedShape;
import app.transform3.TransformationComponent;

import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.model.IGeomObjectFactory;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IParentMetadata;
import rus.sketchpad.model.IParentsMetadata;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.impl.equippedCanvasObjects.EquippedObject;
import rus.sketchpad.model.impl.equippedCanvasObjects.EquippedObjectIndex;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Glue to attach object to its transformed copy
 */
public class TransformedObjectGlue extends MovableCanvasObject implements IParentsMetadata {
  /**
   * Set once from the source's factory at construction.
   */
  protected final ObjectTransformer transformer;
  /**
   * Mirrors parent 0, as transformation mirrors parent 1; setParent re-reads both after any
   * replacement.
   */
  protected IGeomObject source;
  protected TransformationComponent transformation;

  /**
   * Parents are added source first, then transformation, matching the indices 0 and 1 used
   * throughout.
   */
  public TransformedObjectGlue(StorageReadNode reader) throws StorageException {
    super(reader, "transformed-object-glue");
    source = (IGeomObject)reader.getChild("source").getObject();
    transformation = (TransformationComponent)reader.getChild("transformation").getObject();
    addParent(source);
    addParent(transformation);
    IGeomObjectFactory factory = (IGeomObjectFactory)source.getFactory();
    transformer = factory.getObjectTransformer();
  }

  public TransformedObjectGlue(IGeomObject source, TransformationComponent transformation) {
    super("transformed-object-glue");
    this.source = source;
    this.transformation = transformation;
    IGeomObjectFactory factory = (IGeomObjectFactory)source.getFactory();
    transformer = factory.getObjectTransformer();
    addParent(source);
    addParent(transformation);
  }

  public void attach(IGeomObject owner) {
    super.attach(owner);
    // The chain is built from getOwner(), so it runs after super.attach has been given the owner.
    linkDependencies(transformation);
  }

  @Override
  public void detach() {
    // Unlinking reads getOwner(), so it runs before super.detach.
    unlinkDependencies(transformation);
    super.detach();
  }

  private void linkDependencies(TransformationComponent transformation) {
    // повесить трекеры в соответствии с зависимостями исходного контура
    IGeomObject owner = (IGeomObject)getOwner();
    // Dictionary entries are keyed by object, transformation and type: T0 and T2 for the owner, T1
    // for the source and for each object the source depends on.
    EquippedObjectIndex index = owner.getOwner().getSheet().getTransformDictionary();
    DependencyTracker t0 = index.obtain(owner, transformation, EquippedObject.Type.T0).
            getDependencyTracker();
    DependencyTracker ti = index.obtain(owner, transformation, EquippedObject.Type.T2).
            getDependencyTracker();
    Collection sourceDependsOn = source.getDependencyTracker().
            getDependencies(DependencyType.SMART);

    // T1 entries are obtained for every canvas object the source smart-depends on; the calls are
    // made for the entries themselves, and their return values are dropped.
    for(Iterator i = sourceDependsOn.iterator(); i.hasNext();) {
      DependencyTracker tracker = (DependencyTracker)i.next();
      // Trackers that stand for non-canvas objects are skipped.
      if(tracker.getImpersonatedObject() instanceof ICanvasObject) {
        ICanvasObject equippedObject = (ICanvasObject)tracker.
                getImpersonatedObject();

        index.obtain(equippedObject, transformation, EquippedObject.Type.T1);
      }
    }
    // The source's own T1 tracker is the middle link of the chain.
    DependencyTracker ti1 = index.obtain(source, transformation, EquippedObject.Type.T1).
            getDependencyTracker();

    // chain: owner T0 -> source T1 -> owner T2
    t0.addDependency(DependencyType.TSMART, ti1);
    ti1.addDependency(DependencyType.TSMART, ti);
  }

  private void unlinkDependencies(TransformationComponent transformationToBeDetached) {
    EquippedObjectIndex index = ((IGeomObject)getOwner()).getOwner().getSheet().getTransformDictionary();
    // Fetches the same three entries that linkDependencies joined; the links are removed before
    // the entries are released.
    EquippedObject obj = index.obtain(getOwner(), transformationToBeDetached, EquippedObject.Type.T0);
    DependencyTracker t0 = obj.getDependencyTracker();
    EquippedObject targetObj = index.obtain(getOwner(), transformationToBeDetached, EquippedObject.Type.T2);
    DependencyTracker ti = targetObj.getDependencyTracker();
    EquippedObject sourceObj = index.obtain(source, transformationToBeDetached, EquippedObject.Type.T1);
    DependencyTracker ti1 = sourceObj.getDependencyTracker();

    t0.removeDependency(DependencyType.TSMART, ti1);
    ti1.removeDependency(DependencyType.TSMART, ti);

    index.release(obj);
    index.release(sourceObj);
    index.release(targetObj);
  }


  public boolean doesStrictlyDependsOn(ICanvasObject object) {
    // True if the object is either parent or anything either parent strictly depends on.
    return object == source || transformation == object || source.doesStrictlyDependOn(object) ||
            transformation.doesStrictlyDependOn(object);
  }

  public void visitParents(IHierarchyVisitor visitor) {
    visitor.visit(source);
    visitor.visit(transformation);
  }

  public boolean isParentsValid() {
    return source.isValid() && transformation.isValid();
  }

  public void validate(InvalidationFlags flags) {
    transformer.apply(source, transformation.getTransform(), (IGeomObject)getOwner());
  }

  public IAnalytics analytics() {
    // Argument 0 is a previous value of the source and argument 1 a TransformedShape whose
    // transform overrides the component's; each one falls back on its own when unset.
    return new FunctionCall(2) {
      public Object compute() {
        AffineTransform transform;
        if (isArgumentSet(1)) {
          transform = ((TransformedShape)get(1)).getTransform();
        } else {
          transform = transformation.getTransform();
        }

        if (isArgumentSet(0)) {
          return transformer.compute(source, get(0), transform, (IGeomObject)TransformedObjectGlue.this.getOwner());
        } else {
          return transformer.compute(source, null, transform, (IGeomObject)TransformedObjectGlue.this.getOwner());
        }
      }
    };
  }

  public Vector2D transferMovement(int parentIndex, Vector2D displacement) {
    // Only the source receives movement; the transformation parent gets zero.
    if (parentIndex != 0) return Vector2D.ZERO;
    double [] coor = new double[2];
    coor[0] = displacement.x;
    coor[1] = displacement.y;
    try {
      // deltaTransform applies only the linear part, so the drag is undone without translation;
      // e.g. under a scale of 2 a drag of (4,0) on the copy moves the source by (2,0). A transform
      // with no inverse throws and gives zero movement.
      transformation.getTransform().createInverse().deltaTransform(coor, 0, coor, 0, 1);
    }catch (Exception e) {
      return Vector2D.ZERO;
    }
    return new Vector2D(coor[0], coor[1]);
  }

  public Class getParentType(int i) {
    switch (i) {
      case 0:
        // The source slot accepts whatever type the transformer handles.
        return transformer.getOperableType();
      case 1:
        return TransformationComponent.class;
      default:
        throw new IllegalArgumentException("Only indices 0,1 are valid, but got " + i);
    }
  }
 

  public void setParent(int parentIndex, ICanvasObject object) throws SubstituteException {
    ICanvasObject oldSource = getParents().get(parentIndex);
    // The old transformation is kept so its chain can be unlinked even when index 1 is the one
    // replaced.
    TransformationComponent oldTransformationObj = transformation;
    super.replaceParent(parentIndex, object);
    // Unlinks while source still holds the old source, whose T1 entry was linked.
    unlinkDependencies(oldTransformationObj);
    source = (IGeomObject)getParents().get(0);
    transformation = (TransformationComponent)getParents().get(1);

    // The new chain uses the fields just re-read from the parents.
    linkDependencies(transformation);

    ((IGeomObject)getOwner()).parentReplaced(oldSource, object);

  }


  public TransformationComponent getTransformation() {
    return transformation;
  }

  public void save(StorageWriteNode writer) throws StorageException {
    super.save(writer);
    writer.createChild("source").put(source);
    writer.createChild("transformation").put(transformation);
  }


  public List getMovementParents(ICanvasObject object) {
    return Collections.singletonList((ICanvasObject)source);
  }

  /**
   * Puts the inverse-mapped displacement into parentDisplacements[0] the same way transferMovement
   * does, with zero when the transform has no inverse, and returns ZERO.
   */
  public Vector2D spread(ICanvasObject object, Vector2D displacement, Vector2D [] parentDisplacements) {
    try {
      double [] coor = new double[2];
      coor[0] = displacement.x;
      coor[1] = displacement.y;
      transformation.getTransform().createInverse().deltaTransform(coor, 0, coor, 0, 1);
      parentDisplacements[0] = new Vector2D(coor[0], coor[1]);
    }catch (Exception e) {
      parentDisplacements[0] = Vector2D.ZERO;
    }
    return Vector2D.ZERO;
  }

  public IParentMetadata getParentMetadata(ICanvasObject object, int parentIndex) {
    return new ParentMetadata(getParentType(parentIndex), false, true);
  }
}
