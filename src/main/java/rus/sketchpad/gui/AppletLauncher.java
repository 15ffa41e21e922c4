/*
 * Runs the applet outside a browser. main builds this stub from the command line and sets it on
 * the applet before init and start, so every getParameter, document base and code base request the
 * applet makes is answered here.
 */
package rus.sketchpad.gui;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Does a browser's part for SketchpadApplet: a frame, an AppletStub with the parameters given as
 * name=value arguments (e.g. construction=demo.gsp), then init and start.
 */
public class AppletLauncher implements AppletStub {

   private final Map<String, String> parameters = new HashMap<String, String>();

   private final URL documentBase;

   public AppletLauncher(String[] args) throws Exception {
      for (String arg : args) {
         // Only arguments with a name before the first '=' count: "=x" and "flag" are skipped, and
         // "a=b=c" gives a the value "b=c"; a repeated name keeps its last value.
         int eq = arg.indexOf('=');
         if (eq > 0)
            parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
      }
      // Both the document base and the code base are the working directory as a file URL, so
      // relative resources resolve against the directory the launcher runs in.
      documentBase = new File(".").getAbsoluteFile().toURI().toURL();
   }

   public static void main(String[] args) throws Exception {
      AppletLauncher stub = new AppletLauncher(args);
      SketchpadApplet applet = new SketchpadApplet();
      // The stub must be set before init, because the applet's parameter lookups go through it.
      applet.setStub(stub);
      JFrame frame = new JFrame("Sketchpad applet");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.getContentPane().add(applet);
      frame.setSize(800, 600);
      frame.setVisible(true);
      applet.init();
      applet.start();
   }

   public boolean isActive() {
      return true;
   }

   public URL getDocumentBase() {
      return documentBase;
   }

   public URL getCodeBase() {
      return documentBase;
   }

   public String getParameter(String name) {
      return parameters.get(name);
   }

   public AppletContext getAppletContext() {
      return null;
   }

   public void appletResize(int width, int height) {
   }
}
