/*
 * Resolves an object by reading a named property from whatever the parent resolver currently
 * yields, so resolvers can be chained to reach nested beans.
 */
package rus.sketchpad.helpers.binding;

import com.jgoodies.binding.beans.PropertyAccessException;

public final class NestedObjectResolver implements IObjectResolver {

  private final IObjectResolver resolver;
  private final String propertyName;

  public NestedObjectResolver(IObjectResolver resolver, String propertyName) {
    this.resolver = resolver;
    this.propertyName = propertyName;
  }

  public Object getValue() {
    try {
      // On failure, the parent resolver is queried again only to build the message.
      return BeanProperties.getProperty(resolver.getValue(), propertyName);
    } catch (Exception y) {
      throw new PropertyAccessException("Can't get property '" +
                    propertyName + "' of bean '" +
                    resolver.getValue() + "'",
                y);
    }
  }

  public String toString() {
    return "NestedResolver: ["+resolver+"]:[" + propertyName + "]";
  }

}
