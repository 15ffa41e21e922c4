/*
 * Runs the program as a browser applet. The constructor picks the "applet" initializer. init reads
 * the dotted applet parameters, applies user.language and passes on an optional settings URL, runs
 * the initializer, then on the event thread installs the "main-panel" bean as content pane and
 * keeps the "application" bean. start loads the construction named by the "construction" parameter
 * and afterwards notifies the host page. stop pauses the timer and clears the workbook. destroy
 * tears these down and resets the shared application. appGlobal and mainPanel are shared between
 * the browser's lifecycle calls and the event thread.
 */
package rus.sketchpad.gui;

import app.ObjectViewLoader;
import app.UiUtils;
import app.resource.ResourceFactory;
import app.resource.UrlResource;

import gnu.trove.THashMap;

import java.awt.Frame;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.swixml.SwingEngine;

import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.gui.initializers.IProgramInitializer;
import rus.sketchpad.gui.initializers.InitializerFactory;
import rus.sketchpad.helpers.AutoResizeTask;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.view.ErrorReporter;

public class SketchpadApplet extends JApplet {

   private static final Log log = LogFactory.getLog(SketchpadApplet.class);

   /**
    * Command sent to the host page through executeHostCommand after a construction load, whether
    * or not the load succeeded.
    */
   public static final String APPLET_WAS_STARTED = "appletWasStarted()";

   private transient IApplicationGlobal appGlobal;

   private transient SketchpadMainPanel mainPanel;

   /**
    * Created once per applet instance; destroy clears it, and initApplet runs initialize only
    * while appGlobal is null.
    */
   private final IProgramInitializer initializer;

   public SketchpadApplet() throws Exception {
      this.initializer = InitializerFactory.getProgramInitializer("applet");

      ObjectViewLoader.registerComponents();
   }

   public void init() {
      IoUtils.printEnvironment();

      // Gives the root frame the browser frame around the applet, or null when the applet has no
      // Frame ancestor.
      UiUtils.setRootFrame((Frame) SwingUtilities.getAncestorOfClass(Frame.class, this));

      initApplet();
   }

   private Properties readParameters() {
      // Only names listed in getParameterInfo that contain a dot after the first character are
      // copied. Of the four, "construction" is skipped, and the other three are copied when the
      // page supplies them.
      final String[][] infos = this.getParameterInfo();
      Properties params = new Properties();
      for (String[] info : infos) {
         String name = info[0];
         if (name.indexOf('.') > 0) {
            String val = this.getParameter(name);
            if (val != null)
               params.setProperty(name, val);
         }
      }
      return params;
   }

   public void start() {
      // Loading runs on every start, and stop clears the workbook, so a restarted applet loads its
      // construction again.
      loadConstruction();
      log.warn("applet started");
   }

   public void stop() {
      try {
         // These steps touch Swing state, so they run on the event thread; invokeAndWait keeps
         // stop from returning before they finish.
         final Runnable r = new Runnable() {
            public void run() {
               IActionDispatcher dispatcher = appGlobal.getActionDispatcher();
               dispatcher.getTimer().pause();
               appGlobal.getWorkbook().clear();
               // Pops a user action listener only when peek shows one is present.
               if (dispatcher.peekUserActionListener() != null)
                  dispatcher.popUserActionListener();
               log.info("workbook cleared");
            }
         };

         // invokeAndWait may not be called from the event thread itself, so in that case the task
         // runs directly.
         if (SwingUtilities.isEventDispatchThread())
            r.run();
         else
            SwingUtilities.invokeAndWait(r);
      } catch (Throwable e) {
         log.error("Error in stopping applet", e);
      }

      log.warn("applet stopped");
   }

   public void destroy() {
      AutoResizeTask.stop();
      // appGlobal is null when init failed before the bean was fetched, and teardown of it is then
      // skipped.
      if (appGlobal != null) {
         appGlobal.destroy();
         appGlobal.getActionDispatcher().getTimer().stop();
      }
      appGlobal = null;
      mainPanel = null;

      // After this and resetApplication, appGlobal and mainPanel are null, so a later initApplet
      // runs the whole initialization again.
      initializer.clear();

      SketchpadApplication.resetApplication();

      log.warn("applet destroyed");
   }

   private void initApplet() {
      try {
         // On a repeated init with appGlobal already set, initialize is skipped and only the panel
         // and application beans are fetched again.
         if (appGlobal == null) {
            Properties props = readParameters();
            // The language is applied before the look and feel and the initializer, so everything
            // built during startup sees the new default locale.
            applyUserLanguage(props);

            UiUtils.installLookAndFeel();

            Map devParams = new THashMap();
            // The settings value is resolved against the document base and passed on as
            // "settings-resource". It is removed from the properties so the initializer gets it
            // only in that form.
            if (props.containsKey("applet.settings")) {
               devParams.put("settings-resource", new UrlResource(this.getDocumentBase(), props
                     .getProperty("applet.settings")));
               props.remove("applet.settings");
            }

            initializer.initialize(props, devParams);
         }
         SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
               try {
                  // The panel is detached from any earlier parent, for example one left by a
                  // previous init, before it becomes the content pane.
                  mainPanel = (SketchpadMainPanel) initializer.getBean("main-panel");
                  if (mainPanel.getParent() != null)
                     mainPanel.getParent().remove(mainPanel);
                  setContentPane(mainPanel);

                  appGlobal = (IApplicationGlobal) initializer.getBean("application");

                  AutoResizeTask.install(appGlobal);
               } catch (Throwable th) {
                  log.error("Error in initialize", th);
                  ErrorReporter.showError(ResourceHelper.formatMessage("error.applet-startup", StackTraces
                        .getRootCause(th)));
               }
            }
         });
      } catch (Throwable th) {
         log.error("Error in initialize", th);
         ErrorReporter.showError(ResourceHelper.formatMessage("error.applet-startup", StackTraces.getRootCause(th)));
      }
   }

   private void applyUserLanguage(Properties props) {
      // Only a language is taken; for example, "ru" gives a locale with no country.
      String user_language = props.getProperty("user.language", null);
      if (user_language != null) {
         Locale locale = new Locale(user_language);
         log.info("setup locale:" + locale);
         LocaleManager.setDefault(locale);

         // SwixML gets the same locale as LocaleManager.
         SwingEngine.setDefaultLocale(locale);

         // Removed so the initializer does not receive it as an ordinary property.
         props.remove("user.language");
      }
   }

   private void loadConstruction() {
      // Read directly, because readParameters skips names without a dot.
      final String constructionUrl = this.getParameter("construction");
      if (constructionUrl != null) {
         try {
            URL documentBase = this.getDocumentBase();
            // A relative value is resolved against the page; for example, "c/a.zip" on a page at
            // .../p/index.html becomes .../p/c/a.zip.
            final ResourceStore store = ResourceFactory.urlPackage(new URL(documentBase, constructionUrl));

            // start waits for the load on the event thread. The host page is notified in a later,
            // separate event, even after a failed load.
            SwingUtilities.invokeAndWait(new Runnable() {
               public void run() {
                  try {
                     appGlobal.getWorkbook().load(store, appGlobal.getGlobalFactory());
                  } catch (Exception e) {
                     log.error("Error loading construction from '" + constructionUrl + "'", e);
                     ErrorReporter.showError(ResourceHelper.formatMessage("error.loading-construction", constructionUrl,
                           StackTraces.getRootCause(e)));
                  }

                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        try {
                           appGlobal.executeHostCommand(APPLET_WAS_STARTED);
                        } catch (Throwable th) {
                           log.warn("Tried to inform host page -- failed:" + th.getMessage(), th);
                        }
                     }
                  });
               }
            });

            // Queued after the load, so the panel is laid out and repainted with the new content.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  mainPanel.invalidate();
                  mainPanel.repaint();
               }
            });

         } catch (Throwable th) {
            log.error("Error loading construction from '" + constructionUrl + "'", th);
            ErrorReporter.showError(ResourceHelper.formatMessage("error.loading-construction", constructionUrl,
                  StackTraces.getRootCause(th)));
         }
      }
   }

   public String[][] getParameterInfo() {
      return new String[][] {
            { "construction", "url", "url of construction to show" },

            { "main-panel.showStatus", "boolean", "show status panel" },

            { "user.language", "string", "which locale to prefer" },

            { "applet.settings", "string", "location of applet settings" } };
   }
}
