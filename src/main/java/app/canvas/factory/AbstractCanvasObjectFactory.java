/*
 * Base factory for canvas objects that hands out prefix-based unique ids, returns one shared
 * renderer for every object, and acts as its own object metadata. Ids come from a generator built
 * once in the constructor and are retried against a caller-supplied checker. Parent metadata is
 * looked up first in the object's glue, then by the parents counted by getParents(true), and
 * finally as a fixed entry for any remaining parent index.
 */
package app.canvas.factory;

import java.util.Set;

import org.mozilla.javascript.Scriptable;

import app.uid.PrefixUidGenerator;
import app.uid.UidGenerator;
import rus.sketchpad.global.IUIDChecker;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.IObjectMetadata;
import rus.sketchpad.model.IObjectMovementMetadata;
import rus.sketchpad.model.IParentMetadata;
import rus.sketchpad.model.IParentsMetadata;
import rus.sketchpad.storage.impl.AbstractObjectFactory;
import rus.sketchpad.view.ObjectRenderer;

/**
 * Simple abstract factory for canvas objects.
 */
public abstract class AbstractCanvasObjectFactory extends AbstractObjectFactory
  implements ICanvasObjectFactory, IObjectMetadata
{
  protected final String name;
  protected final String factoryId;
  protected final UidGenerator uidGenerator;

  protected final ObjectRenderer renderer;

  protected AbstractCanvasObjectFactory(Set parentTypes, String prefix,
    String factoryId, ObjectRenderer renderer)
  {
    super(parentTypes);
    this.name = prefix;
    this.factoryId = factoryId;
    // The same prefix becomes both the name and, lower-cased by default, the id prefix.
    this.uidGenerator = createUidGenerator(prefix);

    this.renderer = renderer;
  }

  /**
   * Each id the checker reports as occupied is dropped and the next one drawn, so the generator's
   * sequence moves past ids already in use.
   */
  public String createNextObjectUid(IUIDChecker checker)
  {
    String next;
    do
    {
      next = (String) uidGenerator.next();
    } while (checker.isUidOccuped(next));
    return next;
  }

  public String getFactoryID()
  {
    return factoryId;
  }

  protected UidGenerator createUidGenerator(String prefix)
  {
    return new PrefixUidGenerator(prefix.toLowerCase());
  }

  public ObjectRenderer getRenderer(ICanvasObject object)
  {
    return renderer;
  }

  public boolean isCustomizeScriptableWrapper(ICanvasObject object)
  {
    return false;
  }

  /**
   * Because isCustomizeScriptableWrapper reports false for every object, any call that reaches
   * here throws.
   */
  public Scriptable createScriptableWrapper(ICanvasObject object, Scriptable proto)
  {
    throw new IllegalArgumentException("Customized wrappers not supported for " + object);
  }

  public IObjectMetadata getMetadata()
  {
    return this;
  }

  public ICanvasObjectFactory factory()
  {
    return this;
  }

  /**
   * Example: with 2 parents and getParents(true) of size 1, glue without IParentsMetadata, index 0
   * uses createParentMetadata, index 1 gets ParentMetadata(type, false, true), and index 2 throws
   * "Only 2 parents exists, but queried #2".
   */
  public IParentMetadata getParentMetadata(ICanvasObject object, int parentIndex)
  {
    assert (object.getFactory() == this);

    IGlue glue = object.getGlue();
    if (glue instanceof IParentsMetadata && parentIndex < glue.getParents().size())
    {
      return ((IParentsMetadata) glue).getParentMetadata(object, parentIndex);
    }

    if (parentIndex < object.getParents(true).size())
    {
      return createParentMetadata(object, parentIndex);
    }

    int totalParents = object.getParents().size();
    if (parentIndex >= totalParents)
    {
      throw new IndexOutOfBoundsException("Only " + totalParents
        + " parents exists, but queried #" + parentIndex);
    }

    return new ParentMetadata(object.getParentType(parentIndex), false, true);
  }

  protected IParentMetadata createParentMetadata(ICanvasObject object, int parentIndex)
  {
    return new ParentMetadata(object.getParentType(parentIndex), true, false);
  }

  public IObjectMovementMetadata getMovementMetadata(ICanvasObject object)
  {
    // The object itself takes precedence over its glue when both carry movement metadata.
    if (object instanceof IObjectMovementMetadata)
    {
      return (IObjectMovementMetadata) object;
    }
    if (object.getGlue() instanceof IObjectMovementMetadata)
    {
      return (IObjectMovementMetadata) object.getGlue();
    }

    throw new IllegalStateException("Object " + object + " does not define movement metadata");
  }

  public Object castAs(ICanvasObject object, Class targetType)
  {
    // Returns null rather than throwing when the object is not of the target type.
    return targetType.isInstance(object) ? object : null;
  }
}
