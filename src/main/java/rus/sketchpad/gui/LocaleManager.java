/*
 * Keeps a program-wide locale override that falls back to the JVM default, and loads resource
 * bundles for whichever locale is in effect.
 */
package rus.sketchpad.gui;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocaleManager {

   private static final Log log = LogFactory.getLog(LocaleManager.class);

   private static Locale defaultLocale;

   public static Locale getDefault() {
      return (defaultLocale == null) ? Locale.getDefault() : defaultLocale;
   }

   public static void setDefault(Locale l) {
      // The override is stored before the JVM default is changed, so getDefault and getBundle use
      // it even when the security manager refuses Locale.setDefault.
      defaultLocale = l;
      try {
         Locale.setDefault(l);
      } catch (SecurityException e) {
         log.error("Set default locale is not allowed:" + e.getMessage());
      }
   }

   public static ResourceBundle getBundle(String baseName) {
      return ResourceBundle.getBundle(baseName, getDefault());
   }
}
