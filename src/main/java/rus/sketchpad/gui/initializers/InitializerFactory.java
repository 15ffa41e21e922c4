/*
 * Picks the initializer for a start type by asking fresh candidates in turn; the first one whose
 * isApplicationTypeSupported accepts the type is returned.
 */
package rus.sketchpad.gui.initializers;

import rus.sketchpad.gui.initializers.impl.FastAppletInitializer;

/**
 * Gives the initializer that supports a kind of start.
 */
public class InitializerFactory {

   public static IProgramInitializer getProgramInitializer(String type) {
      IProgramInitializer[] candidates = { new FastAppletInitializer(), new FastAppletInitializer("application") };
      for (IProgramInitializer candidate : candidates)
         if (candidate.isApplicationTypeSupported(type))
            return candidate;
      // An unknown type fails here rather than returning null.
      throw new IllegalArgumentException("no initializer for " + type);
   }
}
