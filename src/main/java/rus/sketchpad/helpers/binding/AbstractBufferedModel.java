/*
 * Base for bean models that fetch their bean again from the object resolver on every call, and
 * keeps the commit trigger for subclasses.
 */
package rus.sketchpad.helpers.binding;

import com.jgoodies.binding.beans.PropertyAccessException;
import com.jgoodies.binding.value.ValueModel;

import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractBufferedModel implements IBeanModel {

  private final static Log log = LogFactory.getLog(AbstractBufferedModel.class);
  protected final ValueModel commitTrigger;
  protected final IObjectResolver objectResolver;

  protected AbstractBufferedModel(
      ValueModel commitTrigger,
      IObjectResolver objectResolver) {
    this.commitTrigger = commitTrigger;
    this.objectResolver = objectResolver;

  }

  /**
   * Returns the runtime class of the property's current value when that value is non-null,
   * otherwise the declared type, and returns null on any failure. For example, a property declared
   * as Object that holds a String reports String.
   */
  public Class getPropertyType(String propertyName) {
    try {
      final Object bean = objectResolver.getValue();
      final Class propertyType = BeanProperties.getPropertyType(bean, propertyName);


      if (propertyType == null) {
        return null;
      }

      Object o = BeanProperties.getProperty(bean, propertyName);
      if (o == null) {
        return propertyType;
      }
      return o.getClass();
    } catch (Exception y) {
      log.error("Error in getPropertyType:"+y.getMessage());
      return null;
    }

  }

  public Set describeSimpleProperties() {
    try {
      // BeanUtils.describe maps each readable property name to a string value, and only the names
      // are kept.
      return BeanUtils.describe(getBean()).keySet();
    } catch (Exception y) {
      throw new PropertyAccessException(
          "Can't describe bean '" + getBean() + "'", y);
    }
  }

  public Class getBeanType() {
    return getBean().getClass();
  }

  public Object getBean() {
    return objectResolver.getValue();
  }


}
