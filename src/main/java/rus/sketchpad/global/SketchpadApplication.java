/*
 * Holds the application-wide services handed to the constructor, exposes them through getters and
 * adds helpers for running script in a hosting web page, opening URLs, sending mail and showing
 * help. The constructor wires these services together. It makes this object the scope of the
 * script context under the name "application", gives the workbook and the action dispatcher a
 * reference back to it, marks the workbook as unmodified and creates the help broker. Only after
 * that does it publish itself as the static instance. The embedded flag chooses whether URLs open
 * through the hosting applet or through BrowserLauncher.
 */
package rus.sketchpad.global;

import java.applet.Applet;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.help.HelpBroker;
import app.help.HelpFileBroker;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.helpers.BrowserLauncher;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.storage.ApplicationSettings;
import rus.sketchpad.storage.StorageSession;
import rus.sketchpad.view.ErrorReporter;

/**
 * Это единственный объект, хранящий в себе все глобальное состояние приложения: рабочий стол,
 * связи, настройки, инструмент. Это и есть наше "приложение". Класс содержит в себе только
 * вспомогательные методы, все состояние лежит в хранилищах: {@link Workbook}, {@link rus.sketchpad.storage.ConstructionDefaults},
 * {@link rus.sketchpad.storage.StorageSession} и т.п.
 */
public final class SketchpadApplication implements IApplicationGlobal {
    private static final Log log = LogFactory.getLog(SketchpadApplication.class);

    private final HelpBroker helpBroker;

    private final IWorkbook workbook; //рабочий стол

    private final IViewManager viewManager; //отображающий объект
    private final IActionDispatcher actionDispatcher; //диспетчер, позволяет производить операции над доской

    private final StorageSession globalSettings; //настройки

    private final ApplicationSettings applicationSettings;
    private final rus.sketchpad.storage.ConstructionDefaults constructionDefaults;
    private final UserRestrictions modeSettings;

    private final IGlobalFactory globalFactory; //фабрика
    private final ScriptingContext globalContext;//глобальный контекст скриптов

    /**
     * True means URLs and mail links are opened through the context of the applet that contains
     * the view canvas.
     */
    private final boolean embedded;

    /**
     * Set to the most recently constructed application. A later constructor replaces it with a
     * warning, and resetApplication clears it.
     */
    private static SketchpadApplication instance = null;

    public SketchpadApplication(IGlobalFactory globalFactory, IViewManager viewManager, IWorkbook workbook,
                                IActionDispatcher actionDispatcher, StorageSession globalSettings,
                                rus.sketchpad.storage.ConstructionDefaults constructionDefaults, ApplicationSettings applicationSettings,
                                UserRestrictions modeSettings, ScriptingContext context, boolean embedded) throws Exception
    {
        this.embedded = embedded;
        this.globalFactory = globalFactory;
        this.globalSettings = globalSettings;
        this.applicationSettings = applicationSettings;
        this.constructionDefaults = constructionDefaults;

        this.viewManager = viewManager;

        globalContext = context;
        // Scripts run in the global context see this object's public methods as its scope.
        globalContext.setScopeObject(this);
        globalContext.setName("application");
        this.workbook = workbook;
        this.workbook.setApplication(this);
        this.modeSettings = modeSettings;
        this.actionDispatcher = actionDispatcher;
        // The workbook and dispatcher are attached before the static instance is set, so
        // getApplication called from inside these calls returns the previous instance or null.
        this.actionDispatcher.attach(this);
        ((Workbook)this.workbook).setModified(false);

        // Created after all fields are assigned, because the broker receives this object.
        helpBroker = HelpFileBroker.create(this);

        if (instance != null)
        {
            log.warn("previous instance overwritten:" + instance);
        }
        instance = this;
    }

    public ScriptingContext getGlobalContext() {
        return globalContext;
    }

    public ApplicationSettings getApplicationSettings() {
        return applicationSettings;
    }

    public rus.sketchpad.storage.ConstructionDefaults getConstructionDefaults() {
        return constructionDefaults;
    }

    public StorageSession getGlobalSettings() {
        return globalSettings;
    }

    public IActionDispatcher getActionDispatcher() {
        return actionDispatcher;
    }

    public IViewManager getViewManager() {
        return viewManager;
    }

    public IWorkbook getWorkbook() {
        return workbook;
    }

    public UserRestrictions getModeSettings() {
        return modeSettings;
    }

    public IGlobalFactory getGlobalFactory() {
        return globalFactory;
    }

    /**
     * Evaluates a script in the page hosting the applet via netscape.javascript.JSObject.
     *
     * @param source script source
     *
     * @return script execution result
     */
    public Object executeHostCommand(String source) throws Exception {
        // Finds the applet by walking up the Swing parents of the view canvas component; the
        // result is null when the view is not inside an applet.
        Applet applet = (Applet) SwingUtilities.getAncestorOfClass(Applet.class, viewManager.getViewCanvas().getComponent());

        if (applet != null)
        {
            // JSObject is looked up by name at run time; if the class is missing, Class.forName
            // throws ClassNotFoundException to the caller.
            Class mJSObject = Class.forName("netscape.javascript.JSObject");
            Method mGetWindow = mJSObject.getMethod("getWindow", new Class[]{Applet.class});
            mJSObject.getMethod("call", new Class[]{String.class, Object[].class});
            Method mEvaluate = mJSObject.getMethod("eval", new Class[]{String.class});

            // getWindow is static, so it is invoked with a null target.
            Object window = mGetWindow.invoke(null, new Object[]{applet});

            log.info(source);
            // The result of eval is returned unchanged and may be null.
            Object result = mEvaluate.invoke(window, new Object[]{source});
            log.info(" -> '" + result + "'");

            return result;
        } else
        {
            throw new Exception("Can't find Applet ancestor");
        }
    }

    /**
     * Открывает заданный URL.
     */
    public boolean openURL(URL url) {
        if (embedded)
        {
            try {
                Applet applet = (Applet) SwingUtilities.getAncestorOfClass(Applet.class, viewManager.getViewCanvas().getComponent());
                // showDocument reports no outcome, so true is returned whenever no exception
                // occurs. A missing applet gives a null here, which the catch below reports as an
                // error.
                applet.getAppletContext().showDocument(url, "_blank");
                return true;
            } catch (Throwable t) {
                // The root cause is passed as the second message argument, so the message can show
                // what actually failed.
                ErrorReporter.showError(ResourceHelper.formatMessage("error.opening-url", url, StackTraces.getRootCause(t)));
                return false;
            }
        } else
        {
            try {
                // The result comes from BrowserLauncher, and any exception it throws is shown to
                // the user and turned into false.
                return BrowserLauncher.openUrl(url.toExternalForm());
            } catch (Throwable t) {
                ErrorReporter.showError(ResourceHelper.formatMessage("error.opening-url", url, StackTraces.getRootCause(t)));
                return false;
            }
        }
    }

    /**
     * Посылает почту
     * @param to кому
     * @param from отправитель
     * @param subject тема
     * @param message сообщение
     */
    public boolean sendMail(String to, String from, String subject, String message) throws Exception {
        // URLEncoder encodes a space as '+', which mail clients would show literally, so each '+'
        // is turned into %20. For example, "a b" becomes "a+b" and then "a%20b". Non-ASCII text
        // becomes percent-escaped Windows-1251 bytes, while to and from are inserted without
        // encoding.
        String encodedMesage = URLEncoder.encode(message, "Cp1251").replaceAll("\\+", "%20");
        String encodedSubject = URLEncoder.encode(subject, "Cp1251").replaceAll("\\+", "%20");
        // The embedded path goes through openURL, which reports errors itself and returns false;
        // the other path lets exceptions from BrowserLauncher reach the caller.
        if (embedded)
        {
            return openURL(new URL(String.format("mailto:%1$s?from=%2$s&subject=%3$s&body=%4$s", to, from, encodedSubject, encodedMesage)));
        } else
        {
            return BrowserLauncher.openUrl(
                    new URL(String.format("mailto:%1$s?from=%2$s&subject=%3$s&body=%4$s", to, from, encodedSubject, encodedMesage)).toExternalForm());
        }
    }

    /**
     * Пытается показать заданный раздел справки. При ошибке выводит сообщение
     *
     * @param param название раздела
     */
    public void showHelp(String param) {
        try {
            // A false result from showTopic means the topic could not be shown and leads to a
            // localized error; an exception shows its message and is logged.
            if (!helpBroker.showTopic(param))
            {
                ErrorReporter.showError(ResourceHelper.formatMessage("error.help.cant-open", param));
            }
        } catch (Exception e) {
            ErrorReporter.showError(e.getMessage());
            log.error("Error opening help '" + param + "'", e);
        }
    }

    public HelpBroker getHelpBroker() {
        return helpBroker;
    }

    public void refresh() {
        globalContext.refresh();
    }

    public void destroy() {
        // Only detaches the script context; the static instance stays set until resetApplication
        // is called.
        globalContext.detach();;
    }

    public static SketchpadApplication getApplication() {
        return instance;
    }

    /**
     * After this call getApplication returns null until another application is constructed.
     */
    public static void resetApplication() {
        instance = null;
    }
}
