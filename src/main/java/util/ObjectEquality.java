/*
 * Null-aware equality: two nulls are equal, and one null never equals a non-null object.
 */
package util;

public final class ObjectEquality
{
	private ObjectEquality()
	{
	}

	public static boolean equals(final Object object1, final Object object2)
	{
	    return (object1 != null && object2 != null && object1.equals(object2)) ||
				(object1 == null && object2 == null);
	}
}
