package rus.sketchpad.helpers.help;

import java.net.URL;

/**
 * The older help broker interface; it is also an {@link app.help.HelpBroker}.
 */
public interface IHelpBroker extends app.help.HelpBroker {

    boolean showHelp(String helpId);

    URL getHelpURL(String helpId);

    /**
     * Older name of showHelp; it only forwards, so implementers need only provide showHelp.
     */
    default boolean openHelp(String helpId) {
        return showHelp(helpId);
    }

    default URL getUrl(String helpId) {
        return getHelpURL(helpId);
    }
}
