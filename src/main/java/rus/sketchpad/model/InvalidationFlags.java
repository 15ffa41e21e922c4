/*
 * Mutable bit set of InvalidateableParts, one int bit per constant ordinal, so the part with
 * ordinal N is stored as 1 << N. The static constants and of() build sets through the private
 * constructor, which adds each part in turn. contains, intersects and containsAll are bitwise
 * tests, while addPart and addAll report whether any bit was newly set.
 */
package rus.sketchpad.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;

public final class InvalidationFlags {
	/**
	 *   Значение флага
	 */
	private int flags = 0;

	public static final InvalidationFlags ALL = new InvalidationFlags(
		EnumSet.allOf(InvalidateableParts.class));
	public static final InvalidationFlags MATH = new InvalidationFlags(
		EnumSet.of(InvalidateableParts.MATH_PROPS));
	public static final InvalidationFlags CONTENT = new InvalidationFlags(
		EnumSet.of(InvalidateableParts.CONTENT));
	public static final InvalidationFlags PRESENTATION = new InvalidationFlags(
		EnumSet.of(InvalidateableParts.PRESENTATION));

	private InvalidationFlags(Collection list) {
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			InvalidateableParts part = (InvalidateableParts) iter.next();
			addPart(part);
		}
	}

	public static InvalidationFlags of(InvalidateableParts ... parts) {
		return new InvalidationFlags(Arrays.asList(parts));
	}
	
	public boolean contains(InvalidateableParts part) {
		return (flags & (1 << part.ordinal())) != 0;
	}

	public boolean intersects(InvalidationFlags parts) {
		return (flags & parts.flags) != 0;
	}

	public boolean containsAll(InvalidationFlags parts) {
		// True when parts has no bit outside this set, e.g. flags 011 contain 001 but not 100.
		return (parts.flags & ~flags) == 0;
	}

	public boolean addPart(InvalidateableParts part) {
		return addPartBit(part);
	}

	public boolean addAll(InvalidationFlags parts) {
		return mergeFlags(parts);
	}

	private boolean addPartBit(InvalidateableParts part) {
		int oldFlags = flags;
		flags |= (1 << part.ordinal());
		// Comparing with the old value makes adding a part already present return false.
		return flags != oldFlags;
	}

	private boolean mergeFlags(InvalidationFlags parts) {
		int oldFlags = flags;
		flags |= parts.flags;
		return flags != oldFlags;
	}

	public void clear() {
		flags = 0;
	}

	public boolean isEmpty() {
		return flags == 0;
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{ ");
		for (InvalidateableParts part:InvalidateableParts.values()) {
			if (contains(part))
				builder.append(part.name()).append(", ");
		}
		// Drops the trailing comma and space when at least one part was written, giving e.g. "{
		// CONTENT}", while an empty set prints "{ }".
		if (builder.length() > "{ ".length())
			builder.setLength(builder.length() - ", ".length());
		builder.append("}");
		return builder.toString();
	}
}
