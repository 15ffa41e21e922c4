/*
 * Reads a bundled XML resource once, when the class is loaded, and turns it into a table of
 * default decorator parameters. Each for-decorator element becomes a map from parameter name to a
 * value parsed by its type attribute, stored as a Float, Long or String. getFloat and getString
 * first confirm through checkParameter that the decorator and the parameter exist, then cast the
 * stored value. Any failure while loading or parsing makes the class unusable, because the static
 * initializer rethrows it.
 */
package rus.sketchpad.gui.text.flavours.text.structure.decorators;

import java.awt.Font;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import rus.sketchpad.gui.text.format.FormatParameter;

public class DecoratorDefaults {

  private static final Log log = LogFactory.getLog(DecoratorDefaults.class);

  /**
   * Maps decorator name to its own parameter map. It is filled only by the static initializer
   * below and never changed afterwards.
   */
  private static Map parameters = new HashMap();
  
  // Loads the default parameters of each decorator from defaults.xml, keyed by decorator name.
  static {
    try {
      InputStream istr = DecoratorDefaults.class.getResourceAsStream("/rus/sketchpad/gui/text/flavours/text/structure/decorators/defaults.xml");
      Document document = new SAXBuilder().build(istr);
      Element rootElement = document.getRootElement();
      List elements = rootElement.getChildren("for-decorator");
      for (Iterator iter = elements.iterator(); iter.hasNext(); ) {
        Element element = (Element)iter.next();
        String decoratorName = element.getAttributeValue("name");
        Map params = new HashMap();
        
        for (Iterator iter2 = element.getChildren("parameter").iterator(); 
                iter2.hasNext(); ) {

          Element element2 = (Element)iter2.next();
          String name = element2.getAttributeValue("name");
          String type = element2.getAttributeValue("type");
          String value = element2.getAttributeValue("value");
          if ("float".equals(type)) {
            // "float" and "size" are both parsed to Float, so getFloat serves either type.
            params.put(name, Float.parseFloat(value));
          }
          else if ("size".equals(type)) {
            params.put(name, Float.parseFloat(value));
          }
          else if ("int".equals(type)) {
            // "int" values go through Long.decode, which also accepts hex such as "0x10". They are
            // stored as Long, so reading one through getFloat would fail its Float cast.
            params.put(name, Long.decode(value));
          }
          else if ("string".equals(type)) {
            params.put(name, value);
          }
          else {
            // One unknown type aborts the whole load, not just that parameter.
            throw new RuntimeException("Unknown parameter type: " + type);
          }
        }
        
        // If two for-decorator elements share a name, the later one replaces the earlier one's map
        // entirely.
        parameters.put(decoratorName, params);
      }
    } catch (Exception ex) {
      // Inside a static initializer this surfaces as ExceptionInInitializerError, and later uses
      // of the class fail.
      throw new RuntimeException(ex);
    }
  }
  
  public static float getFloat(String decoratorName, FormatParameter parameter) {
    checkParameter(decoratorName, parameter);
    Map decorator = (Map)parameters.get(decoratorName);
    // The lookup key is the parameter's name(), which must match the XML name attribute. A
    // parameter stored as Long or String causes a ClassCastException here.
    return ((Float)decorator.get(parameter.name())).floatValue();
  }
  
  public static String getString(String decoratorName, FormatParameter parameter) {
    checkParameter(decoratorName, parameter);
    Map decorator = (Map)parameters.get(decoratorName);
    return (String)decorator.get(parameter.name());
  }
  
  /**
   * A missing decorator and a missing parameter raise the same IllegalArgumentException, whose
   * message has the form "decorator -> parameter".
   */
  private static void checkParameter(
          String decoratorName, FormatParameter parameter) {
    Map decorator = (Map)parameters.get(decoratorName);
    if (null == decorator) {
      throw new IllegalArgumentException("" + decoratorName + " -> " + parameter);
    }
    if (!decorator.containsKey(parameter.name())) {
      throw new IllegalArgumentException("" + decoratorName + " -> " + parameter);
    }
  }
  
  public static float scaleFontSize(Font baseFont, double scale) {
    // The result is not rounded; for example, a 12-point font at scale 0.7 gives 8.4.
    return (float)(scale * baseFont.getSize());
  }

}
