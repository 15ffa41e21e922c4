package rus.sketchpad.helpers.binding;

import java.beans.IndexedPropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.beanutils.expression.Resolver;

/**
 * Reads, writes and types the property paths of the binding models ("style.font", "name[i]") as
 * commons-beanutils PropertyUtils does, and also reaches an indexed property "name[i]" through its
 * accessors getName(int) and setName(int, value) when the bean has a plain property of the same name
 * of another type (getVariableName() beside getVariableName(int)): the bean introspector then keeps
 * only the plain property, and PropertyUtils alone finds "name" not indexed.
 */
public final class BeanProperties {
    /**
     * One shared PropertyUtilsBean. Its indexed read, write and type lookups try the int-indexed
     * accessors first; everything else is plain commons-beanutils.
     */
    private static final PropertyUtilsBean UTILS = new PropertyUtilsBean() {
        @Override
        public Object getIndexedProperty(Object bean, String name, int index)
                throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
            // The accessor is null when the bean has no getName(int), or when "name" is already an
            // indexed property; beanutils then does the indexing.
            Method read = indexedAccessor(this, bean, name, "get", 1);
            return read == null ? super.getIndexedProperty(bean, name, index) : read.invoke(bean, Integer.valueOf(index));
        }

        @Override
        public void setIndexedProperty(Object bean, String name, int index, Object value)
                throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
            // Only the int first parameter is checked. If the value does not fit the second
            // parameter, invoke throws IllegalArgumentException.
            Method write = indexedAccessor(this, bean, name, "set", 2);
            if (write == null) {
                super.setIndexedProperty(bean, name, index, value);
            } else {
                write.invoke(bean, Integer.valueOf(index), value);
            }
        }

        @Override
        public Class<?> getPropertyType(Object bean, String name)
                throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
            // Walks the nested part of the path. For example, "style.font[2]" reads style and
            // leaves "font[2]" to be typed on it.
            Resolver resolver = getResolver();
            Object target = bean;
            String last = name;
            // If a step reads null, the walk stops and beanutils types the whole path.
            while (target != null && resolver.hasNested(last)) {
                target = getProperty(target, resolver.next(last));
                last = resolver.remove(last);
            }
            if (target != null && resolver.isIndexed(last)) {
                Method read = indexedAccessor(this, target, resolver.getProperty(last), "get", 1);
                // The accessor's return type wins: getVariableName(int) returning String gives
                // String, whatever type the plain property has.
                if (read != null) return read.getReturnType();
            }
            return super.getPropertyType(bean, name);
        }
    };

    private BeanProperties() {
    }

    public static Object getProperty(Object bean, String path)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return UTILS.getProperty(bean, path);
    }

    public static void setProperty(Object bean, String path, Object value)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        UTILS.setProperty(bean, path, value);
    }

    /** The type of the property at path, or null when the bean has no such property. */
    public static Class getPropertyType(Object bean, String path)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return UTILS.getPropertyType(bean, path);
    }

    /**
     * The public method prefix+Name taking an int index first (getName(int), setName(int, value)),
     * when the introspected property "name" is not an indexed one; else null and PropertyUtils does
     * its own indexing (indexed descriptors, arrays, lists).
     */
    private static Method indexedAccessor(PropertyUtilsBean utils, Object bean, String name, String prefix, int arity)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // A property that beanutils already sees as indexed is left to beanutils.
        if (bean == null || name == null || name.length() == 0
                || utils.getPropertyDescriptor(bean, name) instanceof IndexedPropertyDescriptor) {
            return null;
        }
        // Bean method naming: "variableName" with the prefix "get" gives getVariableName.
        String methodName = prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // getMethods lists only public methods, inherited ones included. The first method that
        // matches by name, arity and int first parameter wins, in whatever order the JVM returns
        // them.
        for (Method m : bean.getClass().getMethods()) {
            Class[] params = m.getParameterTypes();
            if (m.getName().equals(methodName) && params.length == arity && params[0] == Integer.TYPE) {
                return m;
            }
        }
        return null;
    }
}
