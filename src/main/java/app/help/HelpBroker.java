package app.help;

import java.net.URL;

/**
 * Maps help ids to help pages and opens them.
 */
public interface HelpBroker {

    /**
     * Opens the page of the help id (null: the help start page).
     *
     * @return whether the page could be opened
     */
    boolean openHelp(String helpId);

    /**
     * The page of the help id (null: the help start page); an unknown id throws
     * IllegalArgumentException.
     */
    URL getUrl(String helpId);

    /**
     * Both defaults are other names for openHelp, so implementations supply only openHelp and
     * getUrl.
     */
    default boolean showTopic(String helpId) {
        return openHelp(helpId);
    }

    default boolean showHelp(String helpId) {
        return openHelp(helpId);
    }
}
