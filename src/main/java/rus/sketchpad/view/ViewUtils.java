package rus.sketchpad.view;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ResourceBundle;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.valtenix.command.CommandManager;
import org.valtenix.command.DefaultToolbarFactory;
import org.valtenix.command.GroupMemberFactory;
import org.valtenix.command.LoadException;
import org.valtenix.command.MenuFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.IResource;

/**
 * Small services of the view for the controllers: command configurations, screenshots,
 * highlighting.
 */
public final class ViewUtils {
    /**
     * No instances; static helpers only.
     */
    private ViewUtils() {
    }

    /**
     * The command definitions with the given layout merged in.
     */
    public static Document generateCommandManagerConfig(IResource definitions, IResource layout)
            throws IOException, JDOMException {
        // Both overloads hand the work to CommandManagerFactory; this one reads the layout from a
        // resource.
        return CommandManagerFactory.createDocument(definitions, layout);
    }

    public static Document generateCommandManagerConfig(IResource definitions, Element layout)
            throws IOException, JDOMException {
        // Element form: the layout is used as given, without reading a resource.
        return CommandManagerFactory.createDocument(definitions, layout);
    }

    /**
     * See {@link CommandManagerFactory#create}.
     */
    public static CommandManager createCommandManager(ResourceBundle bundle, boolean useBundleLocale,
                                                      DefaultToolbarFactory toolbarFactory, MenuFactory menuFactory,
                                                      GroupMemberFactory memberFactory) {
        // The arguments pass through unchanged.
        return CommandManagerFactory.create(bundle, useBundleLocale, toolbarFactory, menuFactory, memberFactory);
    }

    /**
     * See {@link CommandManagerFactory#createCommandManager}.
     */
    public static CommandManager createCommandManager(Element definitions, Element layout, CommandManager template)
            throws LoadException {
        return CommandManagerFactory.createCommandManager(definitions, layout, template);
    }

    /**
     * Picture of the sheet's objects with the margin around them.
     */
    public static BufferedImage captureScreen(IViewCanvas view, ISheet sheet, int margin) {
        return CommandManagerFactory.renderImage(view, sheet, margin);
    }

    /**
     * Shows the objects just added to the highlighted ones.
     */
    public static void flushHightlight(IViewCanvas canvas) {
        // Only turns the showing on; which objects are highlighted is left as it is.
        canvas.showHighlighted(true);
    }
}
