// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Set of weakly held objects, compared by identity, iterated in insertion order; entries whose
 * object has been collected drop out.
 */
class WeakSet
{
  private final List refs;

  public WeakSet()
  {
    this(10);
  }

  public WeakSet(int initialCapacity)
  {
    refs = new ArrayList(initialCapacity);
  }

  private void purge()
  {
    for(Iterator i = refs.iterator(); i.hasNext();)
    {
      if(((WeakReference)i.next()).get() == null) i.remove();
    }
  }

  public boolean add(Object o)
  {
    if(contains(o)) return false;
    refs.add(new WeakReference(o));
    return true;
  }

  public boolean contains(Object o)
  {
    for(Iterator i = refs.iterator(); i.hasNext();)
    {
      if(((WeakReference)i.next()).get() == o) return true;
    }
    return false;
  }

  public boolean remove(Object o)
  {
    for(Iterator i = refs.iterator(); i.hasNext();)
    {
      if(((WeakReference)i.next()).get() == o)
      {
        i.remove();
        return true;
      }
    }
    return false;
  }

  public int size()
  {
    purge();
    return refs.size();
  }

  public void clear()
  {
    refs.clear();
  }

  /**
   * Iterates over a snapshot of the live entries, so the set may change while iterating.
   */
  public Iterator iterator()
  {
    purge();
    List live = new ArrayList(refs.size());
    for(Iterator i = refs.iterator(); i.hasNext();)
    {
      Object o = ((WeakReference)i.next()).get();
      if(o != null) live.add(o);
    }
    return live.iterator();
  }
}
