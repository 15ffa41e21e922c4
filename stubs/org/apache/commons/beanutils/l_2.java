// Stands in for the short-named commons-beanutils call that lists a bean's readable properties
// (name -> value); handed on to the served PropertyUtils.describe.
package org.apache.commons.beanutils;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class l_2 {
    private l_2() {
    }

    public static Map<String, Object> ar(Object bean)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return PropertyUtils.describe(bean);
    }
}
