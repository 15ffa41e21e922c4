/*
 * Hands null-tolerant equality on to IoUtils, where two nulls count as equal.
 */
package rus.sketchpad.helpers;

/**
 * Object comparison helper.
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean nullSafeEquals(Object o1, Object o2) {
        return IoUtils.nullSafeEquals(o1, o2);
    }
}
