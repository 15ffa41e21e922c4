/*
 * Declares the application-wide access point that hands out storage settings, construction
 * defaults, the workbook, action dispatcher, view manager, factory and global scripting context,
 * and offers host services for opening URLs, running host commands, sending mail and showing help.
 */
package rus.sketchpad.global;

import java.net.URL;

import app.help.HelpBroker;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.storage.ApplicationSettings;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageSession;

public interface IApplicationGlobal {

    StorageSession getGlobalSettings();

    ApplicationSettings getApplicationSettings();

    ConstructionDefaults getConstructionDefaults();

    IWorkbook getWorkbook();

    IActionDispatcher getActionDispatcher();

    /**
     * Returns UserRestrictions; callers get the mode settings in that type.
     */
    UserRestrictions getModeSettings();

    IViewManager getViewManager();

    IGlobalFactory getGlobalFactory();

    ScriptingContext getGlobalContext();

    boolean openURL(URL url);

    /**
     * Both this and sendMail declare a plain Exception, so callers must handle any checked
     * failure.
     */
    Object executeHostCommand(String command) throws Exception;

    boolean sendMail(String subject, String to, String cc, String content)
        throws Exception;

    void showHelp(String topic);

    HelpBroker getHelpBroker();

    void refresh();

    void destroy();

}
