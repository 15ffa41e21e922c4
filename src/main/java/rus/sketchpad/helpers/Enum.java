package rus.sketchpad.helpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Type-safe enumeration base of the pre-Java 5 kind: each subclass declares its constants as
 * static final instances, which register themselves by name, in declaration order, under their
 * enum class.
 */
public abstract class Enum implements Comparable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * enum class -> (name -> constant), in declaration order.
     */
    private static final Map registry = new HashMap();

    private final String name;

    /**
     * Constants are built during the subclass's static initialization. An empty or repeated name
     * throws, which makes that class fail to initialize.
     */
    protected Enum(String name) {
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("The Enum name must not be empty");
        this.name = name;
        final Class enumClass = getEnumClass();
        // Different enum classes may initialize on different threads, so every access to the
        // registry locks it.
        synchronized (registry) {
            Map constants = (Map) registry.get(enumClass);
            if (constants == null) {
                constants = new LinkedHashMap();
                registry.put(enumClass, constants);
            }
            if (constants.containsKey(name))
                throw new IllegalArgumentException("The Enum name must be unique, '" + name + "' has already been added");
            constants.put(name, this);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * The declared enum class; a constant with its own body is an anonymous subclass of it.
     */
    public Class getEnumClass() {
        Class c = getClass();
        // A constant declared with its own body, such as class Color$1, climbs to Color. The loop
        // stops at the first class that is not anonymous.
        while (c.isAnonymousClass() && c.getSuperclass() != null)
            c = c.getSuperclass();
        return c;
    }

    private static Map constantsOf(Class enumClass) {
        if (enumClass == null)
            throw new IllegalArgumentException("The Enum class must not be null");
        if (!Enum.class.isAssignableFrom(enumClass))
            throw new IllegalArgumentException("The Class must be a subclass of Enum: " + enumClass);
        try {
            // The constants register when the class initializes.
            Class.forName(enumClass.getName(), true, enumClass.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Can't initialize " + enumClass.getName());
        }
        synchronized (registry) {
            final Map constants = (Map) registry.get(enumClass);
            // A copy is returned, so callers never change the registry or see later registrations
            // through it.
            return constants == null ? Collections.EMPTY_MAP : new LinkedHashMap(constants);
        }
    }

    public static List getEnumList(Class enumClass) {
        return Collections.unmodifiableList(new ArrayList(constantsOf(enumClass).values()));
    }

    public static Map getEnumMap(Class enumClass) {
        return Collections.unmodifiableMap(constantsOf(enumClass));
    }

    /**
     * The constant of that name, or null.
     */
    public static Enum getEnum(Class enumClass, String name) {
        return (Enum) constantsOf(enumClass).get(name);
    }

    /**
     * A deserialized copy is replaced by the registered constant of the same name.
     */
    protected Object readResolve() {
        // Resolving to the registered constant keeps == comparisons valid after deserialization.
        // If no constant has that name, the copy itself is kept.
        final Enum registered = getEnum(getEnumClass(), name);
        return registered != null ? registered : this;
    }

    public int compareTo(Object other) {
        if (other == this)
            return 0;
        // This orders by name, not by declaration order. An argument that is not an Enum throws
        // ClassCastException.
        return name.compareTo(((Enum) other).name);
    }

    public String toString() {
        return getEnumClass().getName() + "[" + name + "]";
    }
}
