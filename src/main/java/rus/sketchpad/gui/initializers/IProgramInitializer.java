package rus.sketchpad.gui.initializers;

import java.util.Map;
import java.util.Properties;

/**
 * Builds the program's beans for one kind of start ("application" or "applet") and hands them out by id.
 */
public interface IProgramInitializer {

   /**
    * True when this initializer serves the given kind of start, e.g. "applet".
    */
   boolean isApplicationTypeSupported(String type);

   /**
    * @param props "beanId.property" values set on the beans as they are created
    * @param devParams beans given from outside, by id; they replace the ones the initializer would build
    */
   void initialize(Properties props, Map devParams) throws Exception;

   Object getBean(String id) throws Exception;

   /** Forgets every bean built so far. */
   void clear();
}
