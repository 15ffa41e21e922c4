/*
 * Builds decorators from the decorated-views.xml file on the classpath. The static block indexes
 * each decoration element by its symbol attribute. A request for a symbol and a size picks the
 * first decorator-for-size entry whose range holds the size. The decorator element inside that
 * entry is then turned into an object by reflection: its class attribute names a class in this
 * package, its arg children become typed values, and the static create-plus-class-name method is
 * called with them. Results are cached per chosen element, so repeated requests share one
 * instance.
 */
package rus.sketchpad.gui.mathml.views.decorators;

import java.awt.Image;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.helpers.IResource;
import rus.sketchpad.helpers.io.ClassPathResource;

/**
 * Constructs demanded decorator objects out of the decorator configuration.
 * 
 */
public class DecoratorFactory {
  /**
   * Each decoration element, keyed by its symbol attribute; a later element with the same symbol
   * replaces an earlier one.
   */
  private static final Map configurations;

  /**
   * Built decorators keyed by the chosen decorator element, so every request that resolves to the
   * same element gets the same instance.
   */
  private static final Map decorators;

  static {
    // Any failure to read or parse the file is rethrown unchecked, so the class fails to
    // initialise and no factory method can be used.
    try {
      configurations = new HashMap();
      decorators = new HashMap();

      IResource resource = new ClassPathResource("/rus/sketchpad/gui/mathml/views/decorated-views.xml");
      SAXBuilder builder = new SAXBuilder();
      Document document = builder.build(resource.getReader());
      Element root = document.getRootElement();

      for (Iterator iter = root.getChildren("decoration").iterator(); iter.hasNext();) {
        Element element = (Element) iter.next();
        configurations.put(element.getAttributeValue("symbol"), element);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Element getDecoratorConfiguration(String symbol) {
    return (Element) configurations.get(symbol);
  }

  public static Element getDecoratorConfiguration(String symbol, float size) {
    Element configuration = (Element) configurations.get(symbol);

    Float theSize = new Float(size);

    // Ranges are checked in document order and both bounds are inclusive: with ranges 0–10 and
    // 10–20, size 10 picks the first. A size that no range covers reaches the exception below.
    for (Iterator iter = configuration.getChild("size-specific-decorators").getChildren("decorator-for-size")
        .iterator(); iter.hasNext();) {
      Element desc = (Element) iter.next();

      Float minSize = Float.valueOf(desc.getAttributeValue("minimum"));
      Float maxSize = Float.valueOf(desc.getAttributeValue("maximum"));

      if (theSize.compareTo(minSize) >= 0 && theSize.compareTo(maxSize) <= 0) return desc.getChild("decorator");
    }

    throw new UnsupportedOperationException("Symbol '" + symbol + "' is not available in size " + size + ".");
  }

  public static Decorator constructDecorator(String symbol, float size) {
    Element decoratorConfiguration = getDecoratorConfiguration(symbol, size);

    Decorator decorator;
    if (decorators.containsKey(decoratorConfiguration)) decorator = (Decorator) decorators.get(decoratorConfiguration);
    else {
      // Built only on a cache miss; building resolves the class by reflection and, for raster
      // decorators, waits in their constructor for the images to load.
      decorator = constructDecorator(decoratorConfiguration);
      decorators.put(decoratorConfiguration, decorator);
    }

    return decorator;
  }

  private static Decorator constructDecorator(Element decoratorConfiguration) {
    try {
      String decoratorClassName = decoratorConfiguration.getAttributeValue("class");

      // The class attribute is a simple name in this package. The creator must be public, static,
      // named create plus that name, and take exactly the types derived below; for example, class
      // IteratedRasterDecorator needs createIteratedRasterDecorator(int, float, Image, Image,
      // Image, int).
      String decoratorClassFullName = getPackageName() + "." + decoratorClassName;
      Class decoratorClass = Class.forName(decoratorClassFullName);

      Object[] decoratorArgs = getDecoratorArguments(decoratorConfiguration);
      Class[] decoratorArgTypes = getDecoratorArgumentTypes(decoratorArgs);

      Method creator = decoratorClass.getMethod("create" + decoratorClassName, decoratorArgTypes);
      return (Decorator) creator.invoke(null, decoratorArgs);

    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static Object[] getDecoratorArguments(Element decoratorConfiguration) {
    List argDescs = decoratorConfiguration.getChildren("arg");
    Object[] decoratorArgs = new Object[argDescs.size()];

    int i = 0;
    for (Iterator iter2 = argDescs.iterator(); iter2.hasNext();) {
      Element argDesc = (Element) iter2.next();
      String argType = argDesc.getAttributeValue("type");
      String argValue = argDesc.getAttributeValue("value");

      // The array follows the order of the arg elements, so the XML must list them in the
      // creator's parameter order. Integer.decode also reads hex, so 0x10 gives 16.
      if ("int".equals(argType)) decoratorArgs[i] = Integer.decode(argValue);
      else if ("float".equals(argType)) decoratorArgs[i] = Float.valueOf(argValue);
      else if ("image".equals(argType)) decoratorArgs[i] = SketchpadResources.getImage(argValue);
      else if ("enum".equals(argType)) decoratorArgs[i] = getEnumValue(argValue);
      else throw new IllegalArgumentException("Unsupported type of decorator argument: '" + argType + "'.");

      i++;
    }

    return decoratorArgs;
  }

  private static Object getEnumValue(String encodedValue) {
    try {
      // The value must have the form ClassName:FIELD. For example, Decorator:VERTICAL_DECORATION
      // resolves to this package's Decorator and reads its public static field, yielding Integer
      // 0.
      StringTokenizer tok = new StringTokenizer(encodedValue, ":");
      if (2 != tok.countTokens()) throw new IllegalArgumentException(encodedValue
          + ": invalid enum specification.");

      String className = tok.nextToken();
      String enumName = tok.nextToken();

      className = getPackageName() + "." + className;
      Class clazz = Class.forName(className);

      Field field = clazz.getField(enumName);

      // Read the static field without an instance object (pass in
      // 'null' as the object).
      return field.get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static String getPackageName() {
    return DecoratorFactory.class.getPackage().getName();
  }

  private static Class[] getDecoratorArgumentTypes(Object[] decoratorArgs) {
    Class[] decoratorArgTypes = new Class[decoratorArgs.length];

    for (int i = 0; i < decoratorArgs.length; i++) {
      Class argType = decoratorArgs[i].getClass();

      // Boxed numbers are mapped to primitive types so that getMethod matches creators declared
      // with int and float parameters. Any Image subclass is matched as Image, because getMethod
      // would not match a concrete subclass to a parameter declared as Image.
      if (Integer.class == argType) decoratorArgTypes[i] = Integer.TYPE;
      else if (Float.class == argType) decoratorArgTypes[i] = Float.TYPE;
      else if (Image.class.isAssignableFrom(argType)) decoratorArgTypes[i] = Image.class;
      else decoratorArgTypes[i] = argType;
    }

    return decoratorArgTypes;
  }
}
