/*
 * Base for the bean models here: it keeps the BeanTarget that yields the bean, or a list of beans
 * when the target is a BeanResolver, and answers property-type queries against it. Both type paths
 * log any exception and return null, which Formatters.bindComponent reads as "do not bind".
 * Subclasses add getValueModel and getNestedModel.
 */
package rus.sketchpad.helpers.binding;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractBeanModel implements BeanModel {
    private static final Log log = LogFactory.getLog(AbstractBeanModel.class);
    protected final BeanTarget objectResolver;

    protected AbstractBeanModel(BeanTarget objectResolver) {
        this.objectResolver = objectResolver;
    }

    public Class getPropertyType(String propertyName) {
        try {
            return (objectResolver instanceof BeanResolver) ? getPropertyTypeM(propertyName) : getPropertyTypeS(propertyName);
        } catch (Exception e) {
            log.error("Error in getPropertyType:" + e.getMessage());
            return null;
        }

    }

    /**
     * Prefers the runtime class of the current value, so a property declared Number holding a
     * Double reports Double; a null value or a failed read falls back to the declared type.
     */
    private Class getPropertyTypeS(String propertyName) throws Exception {
        Object object = objectResolver.getObject();
        Class clazz = BeanProperties.getPropertyType(object, propertyName);
        if (null == clazz) return null;
        try {
            Object value = BeanProperties.getProperty(object, propertyName);
            return (null == value) ? clazz : value.getClass();
        } catch (Throwable t) {
            log.warn("Cant get property:" + propertyName, t);
            return clazz;
        }
    }

    /**
     * All beans must declare the same type, else null. The runtime class wins only if every value
     * shares it: declared Number with values Integer and Double gives Number, Integer and Integer
     * gives Integer, and a null value counts as the declared type. An empty list throws at
     * classes[0], which the caller turns into null.
     */
    private Class getPropertyTypeM(String propertyName) throws Exception {
        List objects = ((BeanResolver)objectResolver).getObjects() ;
        Class[] classes = new Class[objects.size()];
        int count = 0;

        for (Object object : objects) {
            Class clazz = BeanProperties.getPropertyType(object, propertyName);
            if (null == clazz) return null;
            classes[count++] = clazz;
        }
        // check, if all class types are same, else return null
        for (Class type : classes) if (type != classes[0]) {
            log.error("Objects passed to IBeanModel have different types of " + propertyName);
            return null;
        }
        // get type of object. if some object is null, return base object
        Class rval = classes[0];
        count = 0;
        for (Object object : objects) {
            try {
                Object value = BeanProperties.getProperty(object, propertyName);
                classes[count++] = (null != value) ? value.getClass() : rval;
            } catch (Throwable t) {
                log.warn("can't get property:" + propertyName);
                classes[count++] = rval;
            }
        }
        for (Class type : classes) if (type != classes[0]) return rval;

        return classes[0];
    }

    /**
     * With a BeanResolver target the bean is the object list, so this returns the list's class.
     */
    public Class getBeanType() {
        return getBean().getClass();
    }

    public Object getBean() {
        return objectResolver.getObject();
    }

}
