/*
 * Maps help ids to help page URLs and opens them through the application. The static factories
 * read localized folder and URL settings from the "help" settings node and pick entries for a
 * locale. They turn those entries into a primary base URL and an optional fallback base. The
 * constructors then resolve every "map" element of the classpath help-content.xml against both
 * bases. getUrl serves lookups and swaps in the fallback when a local file is missing, and
 * openHelp passes that URL to the application.
 */
package app.help;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.gui.LocaleManager;
import rus.sketchpad.storage.StorageReadNode;

public class HelpFileBroker implements HelpBroker {
    private final static Log log = LogFactory.getLog(HelpFileBroker.class);
    /**
     * Locale that create uses when set; it is shared by every broker, and null means
     * LocaleManager's default is used.
     */
    private static Locale defaultLocale = null;

    /**
     * Maps each help id to its page URL resolved against baseURL; loadMappings fills it once
     * during construction.
     */
    private final Map urlsById = new HashMap(50);
    /**
     * Holds the same ids resolved against fallbackBaseURL; it stays empty when there is no
     * fallback base.
     */
    private final Map fallbackUrlsById = new HashMap(50);
    private final IApplicationGlobal globalApp;
    private final URL baseURL;
    private final URL fallbackBaseURL;

    public HelpFileBroker(URL baseURL, IApplicationGlobal globalApp,
                          URL mappingsURL) throws Exception {
        // Parses the mappings XML at mappingsURL and builds a broker that has no fallback base.
        this(baseURL, null, globalApp, new SAXBuilder().build(mappingsURL));
    }

    public HelpFileBroker(URL baseURL, URL fallbackBaseURL,
                          IApplicationGlobal globalApp,
                          URL mappingsURL) throws Exception {
        this(baseURL, fallbackBaseURL, globalApp,
                new SAXBuilder().build(mappingsURL));
    }

    public HelpFileBroker(URL baseURL, URL fallbackBaseURL,
                          IApplicationGlobal globalApp,
                          Document mappingsDoc) throws Exception {
        this(baseURL, fallbackBaseURL, globalApp, mappingsDoc.getRootElement());
    }

    public HelpFileBroker(URL baseURL, URL fallbackBaseURL,
                          IApplicationGlobal globalApp,
                          Element mappingsRoot) throws Exception {
        // The base is required because getUrl returns it for a null id and loadMappings resolves
        // every location against it.
        if (baseURL == null)
            throw new IllegalArgumentException("baseURL can't be null");

        this.baseURL = baseURL;
        this.fallbackBaseURL = fallbackBaseURL;
        this.globalApp = globalApp;


        loadMappings(mappingsRoot);
        // Whichever constructor path was taken, the last broker constructed replaces the previous
        // default instance.
        defaultInstance = this;
    }

    /**
     * Reads each "map" child's "help-id" and "location" attributes and resolves the location
     * relative to each base. For example, location "draw.html" on base file:/app/help/. gives
     * file:/app/help/draw.html.
     */
    private void loadMappings(Element mappingsRoot) throws MalformedURLException {
        List children = mappingsRoot.getChildren("map");
        for (Iterator i = children.iterator(); i.hasNext();) {
            Element map = (Element)i.next();
            String helpId = map.getAttributeValue("help-id");
            String location = map.getAttributeValue("location");

            // Ids must be unique; a repeated id throws IllegalArgumentException, so construction
            // fails.
            if (urlsById.containsKey(helpId))
                throw new IllegalArgumentException("Can't parse help file content, duplicate id: '"+helpId+"'");

            URL url = new URL(baseURL, location);
            urlsById.put(helpId, url);

            if (fallbackBaseURL != null) {
                URL fallbackUrl = new URL(fallbackBaseURL, location);
                fallbackUrlsById.put(helpId, fallbackUrl);
            }

            log.debug("mapped '"+helpId+"' -> '"+url+"'");
        }
    }

    /**
     * Resolves the id through getUrl, which throws for an unknown id, and returns the
     * application's answer on whether the URL was opened.
     */
    public boolean openHelp(String helpId)  {
        URL url = getUrl(helpId);
        return globalApp.openURL(url);
    }

    public URL getUrl(String helpId) {
        // A null id yields the root of the help base rather than a page.
        if (helpId == null) 
            return baseURL;

        URL ret = (URL)urlsById.get(helpId);
        // An unknown id is an error; it does not fall back to the base.
        if (ret == null)
            throw new IllegalArgumentException("Can't map help-id:'"+helpId+"'");


        // for local files check that the file exists
        if ("file".equals(ret.getProtocol()))
            if (!new File(ret.getPath()).exists()) {
                // if file not exists, trying replace to default one
                URL fallback = (URL)fallbackUrlsById.get(helpId);

                // With no fallback mapping, the missing local URL is still returned; URLs that are
                // not file URLs are not checked at all.
                if (fallback != null)
                    return fallback;
            }

        return ret;
    }


    /**
     * Uses the locale set through setDefaultLocale, or LocaleManager's default when none was set.
     */
    public static HelpBroker create(IApplicationGlobal globalApp) throws Exception {
        if (defaultLocale == null)
            return createForLocale(globalApp, LocaleManager.getDefault());
        else
            return createForLocale(globalApp, defaultLocale);
    }

    /**
     * Chooses the folder from the localized map, else from the "help-folder" setting, which
     * defaults to ./help/. It chooses the URL from the localized map, else from the optional
     * "help-url" setting. A local folder that converts becomes the primary base and the URL
     * becomes its fallback; with no folder base, the URL becomes primary.
     */
    public static HelpBroker createForLocale(IApplicationGlobal globalApp, Locale locale) throws Exception {
        StorageReadNode helpNode = globalApp.getGlobalSettings().getLoadNode().getChild("help");

        URL baseURL = null;
        URL fallbackBaseURL = null;

        // Both settings hold Locale-keyed maps of strings. A missing setting becomes an empty map,
        // so selectForLocale falls through to its null-key lookup.
        Map localizedFolders = (Map)helpNode.getChild("folders").getObjectOrDefault(new HashMap());
        Map localizedURLs = (Map)helpNode.getChild("urls").getObjectOrDefault(new HashMap());

        String helpFolder = selectForLocale(localizedFolders, locale);
        if (helpFolder == null)
            helpFolder = helpNode.getChild("help-folder").getString("./help/.");

        String helpURL = selectForLocale(localizedURLs, locale);
        if (helpURL == null)
            helpURL = helpNode.getChild("help-url").getString(null);

        log.info("helpURL: "+helpURL);

        if (helpFolder != null) {
            // Ending the path with "/." makes "." the last URL segment, so relative locations
            // resolve inside the folder. For example, "docs/." with "index.html" gives
            // ".../docs/index.html", whereas "docs" would give ".../index.html".
            if (!helpFolder.endsWith("/.")) helpFolder += "/.";
            try {
                // A failed conversion is only logged; baseURL stays null, so a configured help URL
                // can take its place.
                baseURL = new File(helpFolder).getAbsoluteFile().toURL();
            } catch (Throwable e) {
                log.warn(e);
            }
        }

        if (helpURL != null) {
            if (!helpURL.endsWith("/."))
                helpURL += "/.";
            // Unlike the folder, a malformed help URL is not caught and propagates to the caller.
            URL url = new URL(helpURL);
            if (baseURL == null)
                baseURL = url;
            else
                fallbackBaseURL = url;
        }

        // If neither source produced a base, baseURL is still null here and the constructor throws
        // IllegalArgumentException.
        if (fallbackBaseURL == null)
            return new HelpFileBroker(baseURL, globalApp,
                    HelpFileBroker.class.getResource("/resources/help-content.xml"));
        else
            return new HelpFileBroker(baseURL, fallbackBaseURL, globalApp,
                    HelpFileBroker.class.getResource("/resources/help-content.xml"));
    }

    /**
     * Tries the exact locale, then language plus country without the variant, then language alone,
     * then any entry with the same language, then the null-key entry. For ru_RU_X it tries
     * ru_RU_X, ru_RU and ru, then an entry such as ru_UA, then null, and it returns null if
     * nothing matches.
     */
    private static String selectForLocale(Map localizedItems, Locale locale) {
        if (localizedItems.containsKey(locale))
            return (String)localizedItems.get(locale);

        locale = new Locale(locale.getLanguage(), locale.getCountry());
        if (localizedItems.containsKey(locale))
            return (String)localizedItems.get(locale);

        locale = new Locale(locale.getLanguage());
        if (localizedItems.containsKey(locale))
            return (String)localizedItems.get(locale);

        for (Iterator iterator = localizedItems.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();

            Locale entryLocale = (Locale)entry.getKey();
            // Null keys are skipped here because the null-key entry is the final default.
            if (entryLocale != null && entryLocale.getLanguage().equals(locale.getLanguage()))
                return (String)entry.getValue();
        }

        return (String)localizedItems.get(null);
    }

    /**
     * Set by every constructor, so getDefaultInstance throws until at least one broker exists.
     */
    private static HelpFileBroker defaultInstance = null;
    public static HelpFileBroker getDefaultInstance() {
        if (defaultInstance == null)
            throw new IllegalStateException("No one HelpBroker instance was created yet!");
        else
            return defaultInstance;
    }

    public static Locale getDefaultLocale() {
        return defaultLocale;
    }

    public static void setDefaultLocale(Locale defaultLocale) {
        HelpFileBroker.defaultLocale = defaultLocale;
    }
}
