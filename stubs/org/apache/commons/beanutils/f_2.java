// Stands in for the short-named static bean-property facade of commons-beanutils (read, write and
// describe one property); each call is handed on to the served PropertyUtils.
package org.apache.commons.beanutils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

public class f_2 {
    private f_2() {
    }

    /** Reads a (possibly nested) property. */
    public static Object a(Object bean, String name)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return PropertyUtils.getProperty(bean, name);
    }

    /** Writes a (possibly nested) property. */
    public static void a(Object bean, String name, Object value)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        PropertyUtils.setProperty(bean, name, value);
    }

    /** Writes a simple (not nested, not indexed) property. */
    public static void b(Object bean, String name, Object value)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        PropertyUtils.setSimpleProperty(bean, name, value);
    }

    /** The descriptor of a property, or null when the bean has no such property. */
    public static PropertyDescriptor b(Object bean, String name)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return PropertyUtils.getPropertyDescriptor(bean, name);
    }
}
