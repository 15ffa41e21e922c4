package rus.sketchpad.gui;

/**
 * Может принимать значение параметра по его имени.
 *
 */
public interface ParameterTarget {

   /**
    * Returns whether the parameter was accepted.
    */
   public boolean setParameter(String name, Object val);
}
