package rus.sketchpad.view;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.valtenix.command.CommandManager;
import org.valtenix.command.DefaultToolbarFactory;
import org.valtenix.command.GroupMemberFactory;
import org.valtenix.command.LoadException;
import org.valtenix.command.MenuFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.IResource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;

/**
 * Builds the command managers of the program and the XML they load: the command definitions
 * merged with a layout (menus, toolbars). Also renders a sheet to an image for export.
 */
public final class CommandManagerFactory {
    private static final Log log = LogFactory.getLog(CommandManagerFactory.class);

    private CommandManagerFactory() {
    }

    /**
     * The template manager: factories of toolbars, menus and group members, and the texts.
     *
     * @param useBundleLocale take the locale of the bundle as the manager's locale
     */
    public static CommandManager create(ResourceBundle bundle, boolean useBundleLocale,
                                        DefaultToolbarFactory toolbarFactory, MenuFactory menuFactory,
                                        GroupMemberFactory memberFactory) {
        CommandManager manager = new CommandManager();
        manager.setResourceBundle(bundle);
        // A null bundle leaves the manager's locale as it was. With useBundleLocale false the
        // bundle gives the texts but not the locale.
        if (useBundleLocale && bundle != null)
            manager.setLocale(bundle.getLocale());
        manager.setToolbarFactory(toolbarFactory);
        // One object serves as both toolbar and button factory.
        manager.setButtonFactory(toolbarFactory);
        manager.setMenuFactory(menuFactory);
        manager.setGroupMemberFactory(memberFactory);
        return manager;
    }

    /**
     * A manager like the template, loaded with the definitions and the layout merged.
     *
     * @param layout may be null: the definitions alone
     */
    public static CommandManager createCommandManager(Element definitions, Element layout, CommandManager template)
            throws LoadException {
        // Without a template a plain new manager is loaded, so nothing set by create is carried
        // over.
        CommandManager manager = template == null ? new CommandManager() : new CommandManager(template);
        // With no layout the definitions element is loaded as it is, not copied. With one, a
        // merged copy is loaded and neither input changes.
        Element root = layout == null ? definitions : buildDocument(definitions, layout).getRootElement();
        manager.load(root);
        return manager;
    }

    //
    // documents
    //

    public static Document loadDocument(IResource resource) throws IOException, JDOMException {
        InputStream in = resource.getInputStream();
        // A missing stream becomes an IOException naming the resource and is never passed to the
        // parser.
        if (in == null)
            throw new IOException("Can't read " + resource.getName());
        try {
            return new SAXBuilder().build(in);
        } finally {
            // The stream is closed whether parsing succeeds or throws.
            in.close();
        }
    }

    /**
     * The definitions with the elements of the layout merged in.
     */
    public static Document loadDocument(IResource definitions, IResource layout) throws IOException, JDOMException {
        return buildDocument(loadDocument(definitions).getRootElement(), loadDocument(layout).getRootElement());
    }

    /**
     * This method, createDocument and mergeConfigs with two resources all give the result of
     * loadDocument(IResource, IResource).
     */
    public static Document buildDocument(IResource definitions, IResource layout) throws IOException, JDOMException {
        return loadDocument(definitions, layout);
    }

    public static Document createDocument(IResource definitions, IResource layout) throws IOException, JDOMException {
        return loadDocument(definitions, layout);
    }

    public static Document mergeConfigs(IResource definitions, IResource layout) throws IOException, JDOMException {
        return loadDocument(definitions, layout);
    }

    public static Document createDocument(IResource definitions, Element layout) throws IOException, JDOMException {
        return buildDocument(loadDocument(definitions).getRootElement(), layout);
    }

    /**
     * A new document: a copy of the definitions root in which every child of the layout root
     * replaces the child of the same name and id, or is added when there is none. Attributes of
     * the layout root are copied too. Neither argument is changed.
     */
    public static Document buildDocument(Element definitions, Element layout) {
        Element merged = (Element) definitions.clone();
        // new Document below accepts only an element without a parent.
        if (merged.getParent() != null)
            merged.detach();
        for (Iterator it = layout.getAttributes().iterator(); it.hasNext(); ) {
            org.jdom.Attribute attribute = (org.jdom.Attribute) it.next();
            // A layout root attribute replaces the attribute of the same name and namespace. All
            // other attributes are kept.
            merged.setAttribute(attribute.getName(), attribute.getValue(), attribute.getNamespace());
        }
        for (Iterator it = layout.getChildren().iterator(); it.hasNext(); ) {
            Element child = (Element) it.next();
            Element copy = (Element) child.clone();
            // The search runs in the merged element, which already holds earlier layout copies. A
            // later layout child with the same name and id replaces an earlier one.
            Element existing = findSame(merged, child);
            if (existing != null) {
                // Replacing at the same content index keeps the element where the definitions had
                // it, so the order of children is kept.
                int index = merged.indexOf(existing);
                merged.removeContent(index);
                merged.addContent(index, copy);
            } else {
                // Children without an id, or without a match, go after all existing content.
                merged.addContent(copy);
            }
        }
        return new Document(merged);
    }

    private static Element findSame(Element parent, Element child) {
        String id = child.getAttributeValue("id");
        // Without an id nothing counts as the same, so such a child is always added.
        if (id == null)
            return null;
        List children = parent.getChildren(child.getName(), child.getNamespace());
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            Element candidate = (Element) it.next();
            if (id.equals(candidate.getAttributeValue("id")))
                return candidate;
        }
        return null;
    }

    //
    // images
    //

    /**
     * Paints the sheet into an image that holds all its visible objects with the margin around
     * them (the whole sheet when it has none), as the view shows them.
     */
    public static BufferedImage renderImage(IViewCanvas view, ISheet sheet, int margin) {
        ISpace space = view.getSpace();
        Rectangle2D screen = space.toScreen(space.getFrame());
        Rectangle2D content = null;
        // Object bounds need a BoundsContext. A view that is not one is exported as its whole
        // visible frame.
        BoundsContext boundsContext = view instanceof BoundsContext ? (BoundsContext) view : null;
        if (boundsContext != null)
            content = contentBounds(sheet.getRootFrame(), sheet, boundsContext, sheet.getSettings().isShowHidden());
        Rectangle2D area;
        if (content == null || content.isEmpty()) {
            area = screen;
        } else {
            // Example: content at 10,20 sized 100 by 50 with margin 5 gives 5,15 sized 110 by 60.
            area = new Rectangle2D.Double(content.getX() - margin, content.getY() - margin,
                    content.getWidth() + 2 * margin, content.getHeight() + 2 * margin);
            // When the content and the screen frame do not overlap, the result has no area and the
            // size below falls to 1 pixel.
            Rectangle2D.intersect(area, screen, area);
        }
        // Rounds up so a fractional edge is kept: 110.2 gives 111. The minimum is 1, because a
        // BufferedImage cannot be 0 wide.
        int width = Math.max(1, (int) Math.ceil(area.getWidth()));
        int height = Math.max(1, (int) Math.ceil(area.getHeight()));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            // TYPE_INT_RGB has no alpha and starts black, so the background is filled before
            // painting. White is used when the sheet has no color.
            g.setColor(sheet.getSettings().getBackgroundColor() != null
                    ? sheet.getSettings().getBackgroundColor() : java.awt.Color.WHITE);
            g.fillRect(0, 0, width, height);
            // Flooring the origin puts pixel 0 at or before the area's left and top edges.
            g.translate(-Math.floor(area.getX()), -Math.floor(area.getY()));
            g.setClip(area.getBounds());
            view.paint(g);
        } finally {
            g.dispose();
        }
        return image;
    }

    private static Rectangle2D contentBounds(IFrame frame, ISheet sheet, BoundsContext context, boolean showHidden) {
        Rectangle2D result = null;
        for (Iterator it = frame.getObjects().iterator(); it.hasNext(); ) {
            ICanvasObject object = (ICanvasObject) it.next();
            // Invalid objects never widen the area. Hidden objects widen it only when the sheet
            // shows hidden objects.
            if (!object.isValid() || !object.getVisibility().isActuallyVisible(showHidden))
                continue;
            Rectangle2D bounds;
            try {
                bounds = object.getFactory().getRenderer(object).getBounds(object, sheet, context);
            } catch (RuntimeException e) {
                log.warn("No bounds of " + object, e);
                continue;
            }
            // An infinite extent would make the union cover everything, so such bounds are skipped
            // along with empty ones.
            if (bounds == null || bounds.isEmpty() || Double.isInfinite(bounds.getWidth()) || Double.isInfinite(bounds.getHeight()))
                continue;
            if (result == null)
                result = (Rectangle2D) bounds.clone();
            else
                Rectangle2D.union(result, bounds, result);
        }
        return result;
    }
}
