/*
 * A Collection that forwards every operation to the wrapped collection, so subclasses can override
 * only the methods they need.
 */
package util.wrap;

import java.util.Collection;
import java.util.Iterator;

public abstract class DelegatingCollection
	implements Collection
{
	protected Collection wrapped;

	/**
	 * Leaves wrapped null. A subclass using this constructor must assign wrapped before any
	 * forwarding call, or that call throws NullPointerException.
	 */
	protected DelegatingCollection() {
	}

	protected DelegatingCollection(Collection wrapped) {
		if (null == wrapped)
			throw new IllegalArgumentException("Collection must not be null");
		this.wrapped = wrapped;
	}

	protected Collection getCollection() {
		return wrapped;
	}

	public boolean add(Object o) {
		return wrapped.add(o);
	}

	public boolean addAll(Collection arg0) {
		return wrapped.addAll(arg0);
	}

	public void clear() {
		wrapped.clear();
	}

	public boolean contains(Object o) {
		return wrapped.contains(o);
	}

	public boolean isEmpty() {
		return wrapped.isEmpty();
	}

	public Iterator iterator() {
		return wrapped.iterator();
	}

	public boolean remove(Object o) {
		return wrapped.remove(o);
	}

	public int size() {
		return wrapped.size();
	}

	public Object[] toArray() {
		return wrapped.toArray();
	}

	public Object[] toArray(Object[] arg0) {
		return wrapped.toArray(arg0);
	}

	public boolean containsAll(Collection arg0) {
		return wrapped.containsAll(arg0);
	}

	public boolean removeAll(Collection arg0) {
		return wrapped.removeAll(arg0);
	}

	public boolean retainAll(Collection arg0) {
		return wrapped.retainAll(arg0);
	}

	public boolean equals(Object obj) {
		// Identity is answered without consulting wrapped. Any other object is compared by the
		// wrapped collection, so the result follows its equals contract, matching hashCode below.
		if (obj == this)
			return true;
		return wrapped.equals(obj);
	}

	public int hashCode() {
		return wrapped.hashCode();
	}

	public String toString() {
		return wrapped.toString();
	}
}
