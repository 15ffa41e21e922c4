/*
 * Any exception thrown while installing the look and feel is caught and logged with its cause, so
 * creating the object does not fail because of it.
 */
package lookandfeel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.UiUtils;

/**
 * Installs the program's look and feel when created.
 */
public class LookAndFeelSetup {
   private static final Log log = LogFactory.getLog(LookAndFeelSetup.class);

   public LookAndFeelSetup() {
      try {
         UiUtils.installLookAndFeel();
      } catch (Exception e) {
         log.error("look and feel not installed", e);
      }
   }
}
