package rus.sketchpad.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens a URL in an external browser by running an operating-system command; every path blocks
 * until the started command exits.
 */
public class WebBrowser {
    private final static Log log = LogFactory.getLog(WebBrowser.class);

    /*=============================================================================================*/
    /* Method :  launchBrowser (String url)                                                        */
    /*=============================================================================================*/

    public static boolean launchBrowser(String url) throws IOException, InterruptedException {

        // If the browser url is blank, return false
        // ----------------------------------------------------------------------------------------
        // No URL to attempt to launch
        if (url == null || url.length() <= 0) {
            // Null or empty URL is rejected before any process is started.
            return false;
        }

        // Determine operating system
        // ----------------------------------------------------------------------------------------
        String os = System.getProperty("os.name");
        // A missing os.name property makes both flags false, so the Unix path is taken.
        boolean windows = (os != null && os.startsWith("Windows"));
        boolean mac = (os != null && os.startsWith("Mac OS X"));

        if (windows) {
            return launchBrowserWindows(url);
        } else {
            if (mac) {
                return launchBrowserMac(url);
            } else {
                // Anything that is neither Windows nor Mac OS X is treated as Unix-like.
                return launchBrowserUnix(url);
            }
        }
    }

    /*=============================================================================================*/
    /* Method :  launchBrowserWindows (String urlString)                                           */
    /*=============================================================================================*/

    private static boolean launchBrowserWindows(String urlString)
            throws IOException, InterruptedException {

        // The URL is appended to the command string unquoted, and exec splits it on whitespace, so
        // a URL containing spaces becomes several arguments.
        Process process =
            Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + urlString);

        // Success means the helper process exited with code 0; waitFor blocks the calling thread
        // until it does.
        boolean success = (process.waitFor() == 0);

        if (success == false) {
            // The error stream is read only after the process has exited, so this holds whatever
            // the handler wrote before ending.
            log.error("Can't open help '" + urlString + "': \n"
                + Commons.readStreamFully(process.getErrorStream()));
        }
        return success;
    }

    /*=============================================================================================*/
    /* Method :  launchBrowserUnix (String urlString)                                              */
    /*=============================================================================================*/

    private static boolean launchBrowserUnix(String urlString)
            throws IOException, InterruptedException {
        // Order of attempts: KDE default browser, then netscape, then mozilla.
        if (tryKDEDefaultBrowser(urlString)) {
            return true;
        } else {
            // Mozilla is tried only when the netscape attempt throws, for example because the
            // executable is not found; a netscape that runs and returns a nonzero exit code yields
            // false without trying mozilla.
            try {
                // Netscape
                return launchNetscapeBrowserUnix(urlString);
            } catch (Exception e) {
                // Mozilla
                return launchMozillaBrowserUnix(urlString);
            }
        }
    }

    /*=============================================================================================*/
    /* Method :  launchBrowserMac (String urlString)                                               */
    /*=============================================================================================*/

    private static boolean launchBrowserMac(String urlString)
            throws IOException, InterruptedException {
        // Delegates to the macOS "open" command; the result is true only for exit code 0.
        return (Runtime.getRuntime().exec("open " + urlString)).waitFor() == 0;
    }

    /*=============================================================================================*/
    /* Method :  getFileNameFromDesktopLink (String browser, String KDEDIR)                        */
    /*=============================================================================================*/

    // Desktop links are not resolved.
    private static String getFileNameFromDesktopLink(String browser, final String KDEDIR) {
        // Always returns null, so a "kde-" browser entry falls through to the konqueror default
        // below.
        return null;
    }

    /*=============================================================================================*/
    /* Method :  tryKDEDefaultBrowser (String urlString)                                           */
    /*=============================================================================================*/

    // Try to retrieve KDE default browser with help of the KDE configuration file kdeglobals.
    private static boolean tryKDEDefaultBrowser(String urlString) {
        // the current user's profile-directory
        String HOME = System.getProperty("user.home");
        // the KDE directory
        String KDEDIR = System.getenv("KDEDIR");
        // if HOME or KDEDIR wasn't found we know KDE is definitely not running
        if (null != HOME && null != KDEDIR) {
            // Any failure in here, such as a missing kdeglobals file or a browser that cannot be
            // started, is reported as false so the caller moves on to the next browser.
            try {
                // kdeConfigFile
                String kdeConfigFile =
                    HOME + (HOME.endsWith("/") ? "" : "/") + ".kde/share/config/kdeglobals";
                // kdeConfigFile
                File f = new File(kdeConfigFile);
                // BrowserApplication
                String application = null;
                // The reader is closed only on normal completion; an exception while reading
                // leaves it open.
                FileReader fr = new FileReader(f);
                BufferedReader br = new BufferedReader(fr);
                String line;
                // look through kdeConfigFile for "BrowserApplication="
                while (null != (line = br.readLine())) {
                    // Every matching line overwrites the previous one, so the last
                    // BrowserApplication entry in the file wins.
                    if (line.startsWith("BrowserApplication")) {
                        // If a line has no "=", indexOf returns -1 and the whole line is kept.
                        application = line.substring(1 + line.indexOf("="));
                    }
                }
                br.close();
                if (null != application) {
                    // the KDE browser is directly given
                    if (null != application && application.startsWith("!")) {
                        // without the lead "!"
                        application = application.substring(1);
                    }
                    // the KDE browser is given as a desktop link
                    else if (application.startsWith("kde-")) {
                        // The result is null here, which selects the konqueror fallback.
                        application = getFileNameFromDesktopLink(application, KDEDIR);
                    }
                }
                // if we still got nothing ...
                if (null == application || 0 == application.trim().length()) {
                    // then let's assume konqueror is the default KDE browser
                    application = "konqueror";
                }
                // Exit code 0 of the chosen browser command counts as success.
                return 0 == Runtime.getRuntime().exec(application + " " + urlString).waitFor();
            } catch (Exception e) {
                // no valid KDE user config
                return false;
            }
        }
        // we know for sure KDE can't be running
        else {
            return false;
        }
    }

    /*=============================================================================================*/
    /* Method :  launchMozillaBrowserUnix (String urlString)                                       */
    /*=============================================================================================*/

    private static boolean launchMozillaBrowserUnix(String urlString)
            throws IOException, InterruptedException {

        // Same remote-then-new-instance sequence as for netscape, using the mozilla executable.
        return launchGeckoBrowserUnix("mozilla", urlString);
    }

    /*=============================================================================================*/
    /* Method :  launchNetscapeBrowserUnix (String urlString)                                      */
    /*=============================================================================================*/

    private static boolean launchNetscapeBrowserUnix(String urlString)
            throws IOException, InterruptedException {

        // Throws IOException when no netscape executable can be started; launchBrowserUnix relies
        // on that to fall back to mozilla.
        return launchGeckoBrowserUnix("netscape", urlString);

    }

    /*=============================================================================================*/
    /* Method :  launchGeckoBrowserUnix (String browser, String url)                               */
    /*=============================================================================================*/

    private static boolean launchGeckoBrowserUnix(String browser, String url)
            throws IOException, InterruptedException {

        // First, we attempt to send a remote command to a running instance via the -remote option.

        String netscapeCommand = browser + " " + "-remote openURL" + "(" + url + ")";
        Process startupProcess = Runtime.getRuntime().exec(netscapeCommand);

        // If the remote command failed, we start a new browser instance.

        if (startupProcess.waitFor() != 0) {
            // Runs only when the remote command exits nonzero, meaning no running instance
            // accepted the URL.
            String executeNetscape = browser + " " + url;
            Process netscapeProcess = Runtime.getRuntime().exec(executeNetscape);

            // The method waits for the new browser process to exit, so it can block for as long as
            // that browser runs.
            return netscapeProcess.waitFor() == 0;
        } else {
            return true;
        }
    }
}
