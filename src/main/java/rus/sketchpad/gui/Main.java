/*
 * Starts the desktop program. main parses the command line, sets up look and feel and macOS
 * properties, then runs the "application" initializer on the launching thread. finishStartup then
 * runs on the Swing event thread: it takes the frame, application, workbook and serializer beans,
 * loads the file given as the first argument or clears the workbook, and shows the maximized
 * frame. Two seconds later a Swing timer loads editor classes and helpers ahead of use. On macOS
 * the About, Quit and Preferences menu items are wired by reflection, through a dynamic proxy, to
 * named commands. All state is static and set once during startup.
 */
package rus.sketchpad.gui;

import app.UiUtils;
import app.resource.ResourceFactory;

import lookandfeel.LookAndFeelSetup;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.editors.RawTextPaneAdapter;
import rus.sketchpad.gui.components.editors.htmleditor.HtmlEditorHelper;
import rus.sketchpad.gui.components.editors.richeditor.RichTextEditorHelper;
import rus.sketchpad.gui.components.editors.richeditor.RichTextPane;
import rus.sketchpad.gui.components.editors.tex.TeXEditorHelper;
import rus.sketchpad.gui.components.expression.CalculatorPanel;
import rus.sketchpad.gui.components.expression.JSEditorPanel;
import rus.sketchpad.gui.initializers.IProgramInitializer;
import rus.sketchpad.gui.initializers.InitializerFactory;
import rus.sketchpad.gui.text.ui.RawTextPane;
import rus.sketchpad.gui.text.ui.TeXTextEditor;
import rus.sketchpad.helpers.AutoResizeTask;
import rus.sketchpad.helpers.CommandLineArgs;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.storage.TypeSerializer;
import rus.sketchpad.view.ErrorReporter;

/**
 * Класс запуска программы.
 *
 */
public class Main {

   private static final Log log = LogFactory.getLog(Main.class);

   /**
    * Время запуска программы. Используется для вычисления времени старта.
    */
   private static long startedAt;

   /**
    * Parameter 0, when present, is the path of the file opened at startup.
    */
   private static CommandLineArgs launchArgs;

   /**
    * Needed only until finishStartup has taken its beans; it is then set to null.
    */
   private static IProgramInitializer initializer;

   private static JFrame mainFrame;

   /**
    * Null until finishStartup runs; a macOS menu event before then ends in the handler's catch and
    * is only logged.
    */
   private static IApplicationGlobal appGlobal;

   private static IWorkbook workbook;

   /**
    * Handed to the workbook when the startup file is loaded.
    */
   private static TypeSerializer globalFactory;

   /**
    * Запускается из командной строки с параметрами командной строки.
    *
    * @param args параметры командной строки
    * @throws Exception при ошибке запуска
    */
   public static void main(String[] args) throws Exception {
      // Taken first so the logged startup time covers everything up to the point where
      // finishStartup logs it.
      startedAt = System.currentTimeMillis();
      launchArgs = new CommandLineArgs(args);

      IoUtils.printEnvironment();

      initLookAndFeel();

      // Runs before the initializer builds any frame.
      configureMacOS();
      initCoreServices();

      initializer = InitializerFactory.getProgramInitializer("application");

      try {
         // The properties come from the command line and the second map is empty; any failure
         // exits with status 1 before the event thread is given work.
         initializer.initialize(launchArgs.toProperties(), Collections.EMPTY_MAP);
      } catch (Exception e) {
         log.error("Error occured during startup: ", e);
         System.exit(1);
      }
      // The rest of startup builds and shows Swing components, so it is queued onto the event
      // dispatch thread.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            finishStartup();
         }
      });
   }

   private static void finishStartup() {
      try {
         // A bean of another type fails the cast, and the catch below turns that into exit status
         // 1.
         mainFrame = (JFrame) initializer.getBean("main-frame");
         appGlobal = (IApplicationGlobal) initializer.getBean("application");
         workbook = (IWorkbook) initializer.getBean("workbook");
         globalFactory = (TypeSerializer) initializer.getBean("global-factory");
         // Dropped once the beans are taken, so finishStartup can run only once.
         initializer = null;

         // A failed file load is reported in a dialog inside loadConstructionFile, and startup
         // still goes on.
         if (launchArgs.hasParams()) {
            loadConstructionFile();
         } else
            workbook.clear();

         AutoResizeTask.install(appGlobal);

         // Elapsed milliseconds since main began; for example, a start at 1000 and this line at
         // 3500 logs startup time:2500.
         log.warn("startup time:" + (System.currentTimeMillis() - startedAt));

         // Queued behind the current event, so the frame below is shown first; the warmup timer
         // then waits another two seconds.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               startEditorWarmup();
            }
         });

         // The 800 by 600 size is set before maximizing and is the size the frame has when it is
         // restored from the maximized state.
         mainFrame.setSize(new Dimension(800, 600));
         mainFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
         mainFrame.setVisible(true);
      } catch (Exception e) {
         log.error("Error occured during startup: ", e);
         System.exit(1);
      }
   }

   private static void loadConstructionFile() {
      // Only the first argument is used.
      String path = launchArgs.getParam(0);
      try {
         ResourceStore store = ResourceFactory.filePackage(new File(path));
         workbook.load(store, globalFactory);
      } catch (Exception e) {
         // The error is logged and shown with its root cause, but it is not rethrown, so startup
         // continues.
         log.error("Error in loading file " + path, e);
         ErrorReporter.showError(ResourceHelper.formatMessage("error.loading-construction", path, StackTraces
               .getRootCause(e)));
      }
   }

   private static void startEditorWarmup() {
      // The timer repeats by default, so its listener stops it after the first firing; preloading
      // therefore runs once, 2000 ms after start, on the event thread.
      final Timer startupTimer = new Timer(2000, null);
      startupTimer.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            preloadEditors();
            startupTimer.stop();
         }
      });
      startupTimer.start();
   }

   /**
    * pre-load editor classes and helpers
    */
   private static void preloadEditors() {
      // Naming each class literal makes the JVM load these classes now rather than on first use.
      CalculatorPanel.class.getName();
      JSEditorPanel.class.getName();
      RawTextPane.class.getName();
      TeXTextEditor.class.getName();

      // Each helper is made on a throwaway editor and asked for its toolbar and popup, so that
      // setup runs now instead of when a real editor first opens.
      RichTextEditorHelper helper = RichTextEditorHelper.getHelper(new RichTextPane());
      helper.getSharedToolBar();
      helper.attachPopup();

      HtmlEditorHelper helper2 = HtmlEditorHelper.getHelper(new JTextField());
      helper2.getSharedToolBar();
      helper2.attachPopup();

      TeXEditorHelper texEditorHelper = new TeXEditorHelper();
      texEditorHelper.attach(new RawTextPaneAdapter(new RawTextPane()));
      texEditorHelper.getSharedToolBar();
      texEditorHelper.attachPopup();

      new TeXTextEditor();
   }

   private static void initLookAndFeel() {
      // The constructor does the work; the instance is not kept.
      new LookAndFeelSetup();
   }

   /**
    * При запуске на MacOS установка некоторых параметров LookAndFeel
    */
   private static void configureMacOS() {
      // Each property is set only when it is not already given, so values passed on the command
      // line take precedence.
      if (IoUtils.isMacOSX()) {

         if (System.getProperty("apple.laf.useScreenMenuBar") == null) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
         }

         if (System.getProperty("com.apple.mrj.application.apple.menu.about.name") == null) {
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Figure Studio");
         }

         if (System.getProperty("apple.awt.brushMetalRounded") == null) {
            System.setProperty("apple.awt.brushMetalRounded", "true");
         }

         try {
            // The Apple classes are reached by reflection, so nothing here needs them at compile
            // time; if they are absent, ClassNotFoundException falls into the catch below.
            Class appClass = Class.forName("com.apple.eawt.Application");
            Class listClass = Class.forName("com.apple.eawt.ApplicationListener");

            Method addListener = appClass.getMethod("addApplicationListener", new Class[] { listClass });
            Method getApplication = appClass.getMethod("getApplication");
            Method addPrefMenuItem = appClass.getMethod("addPreferencesMenuItem");
            Method addAboutMenuItem = appClass.getMethod("addAboutMenuItem");
            Method enablePrefMenu = appClass.getMethod("setEnabledPreferencesMenu", new Class[] { Boolean.TYPE });

            // Receives every ApplicationListener call with the event in args[0]. About and
            // Preferences mark the event handled; Quit leaves it unhandled, so quitting is left to
            // the exit command. Other listener methods do nothing.
            InvocationHandler handler = new InvocationHandler() {
               public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                  String methodName = method.getName();
                  Object eventObj = args[0];
                  if ("handleAbout".equals(methodName)) {
                     handleAbout();
                     PropertyUtils.setProperty(eventObj, "handled", Boolean.valueOf(true));
                  } else if ("handleQuit".equals(methodName)) {
                     handleQuit();
                     PropertyUtils.setProperty(eventObj, "handled", Boolean.valueOf(false));
                  } else if ("handlePreferences".equals(methodName)) {
                     handlePreferences();
                     PropertyUtils.setProperty(eventObj, "handled", Boolean.valueOf(true));
                  }
                  return null;
               }
            };

            // The proxy implements ApplicationListener with this class's loader and forwards every
            // call to the handler above.
            Object proxy = Proxy.newProxyInstance(Main.class.getClassLoader(), new Class[] { listClass }, handler);

            // getApplication is static, hence the null target; the menu items are added and
            // Preferences enabled before the listener is registered.
            Object application = getApplication.invoke(null);
            addPrefMenuItem.invoke(application);
            addAboutMenuItem.invoke(application);
            enablePrefMenu.invoke(application, Boolean.TRUE);
            addListener.invoke(application, proxy);
         } catch (Throwable e) {
            // Catching Throwable also covers linkage errors and reflective exceptions; the program
            // then starts without the macOS menu hooks.
            log.error(e);
         }
      }
   }

   /**
    * Обработка собтыия "показать окно с информацией о программе" через MacOS
    * ScreenMenu
    */
   public static void handleAbout() {
      try {
         // The command is looked up by name on each event; any exception on the way is logged and
         // not passed back to the menu.
         appGlobal.getViewManager().getCommandManager().getCommand("about").execute();
      } catch (Exception e) {
         log.error("Error in handleAbout", e);
      }
   }

   /**
    * Обработка собтыия "закрыть программу" через MacOS ScreenMenu
    */
   public static void handleQuit() {
      try {
         // Same pattern as handleAbout, using the "exit" command.
         appGlobal.getViewManager().getCommandManager().getCommand("exit").execute();
      } catch (Exception e) {
         log.error("Error in handleQuit", e);
      }
   }

   /**
    * Обработка собтыия "Настройка параметров программы" через MacOS ScreenMenu
    */
   public static void handlePreferences() {
      try {
         // The "construction-defaults" command serves as the Preferences action.
         appGlobal.getViewManager().getCommandManager().getCommand("construction-defaults").execute();
      } catch (Exception e) {
         log.error("Error in handlePreferences", e);
      }
   }

   private static void initCoreServices() {
      try {
         // Unlike the initializer step, a failure here is only logged, and startup continues with
         // the current look and feel.
         UiUtils.installLookAndFeel();
      } catch (Exception e) {
         log.error("Error occured during startup: ", e);
      }
   }
}
