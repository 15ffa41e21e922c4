/*
 * Property page for check box components. It is registered under the "checkboxes" key from the
 * check box's XUL page description, using a filter that accepts every object. If loading fails,
 * the class fails to initialise. It opens on the second tab unless a tab is remembered for the
 * bean, and it sends rich-text font and colour to the action name fields.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.PageGrouper;
import app.ObjectViewLoader;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;

import org.jdom.Document;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.impl.decorative.components.CheckboxObject;

import filter.TrueFilter;

public class CheckBoxViewController extends BaseComponentViewController {
    public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;

    static {
        try {
            final Document doc = ObjectViewLoader.loadDocument(CheckboxObject.class);
            final PageGrouper pageGrouper = new PageGrouper();
            pageGrouper.register(TrueFilter.INSTANCE, CheckBoxViewController.class, doc, null, "checkboxes",
                    ResourceHelper.getString("multiediting.checkboxes"));
            CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(pageGrouper);
        } catch (Exception e) {
            throw new RuntimeException("There is no XUL descriptor for the CheckBoxObject?!", e);
        }
    }

    public CheckBoxViewController(final JComponent panel) {
        super(panel);
    }

    @Override
    public int getDefaultTabIndex() {
        return 1;
    }

    @Override
    protected void setFontAndColorInRichText(final Font font, final Color color) {
        setFontAndColorInRichText("actionName", font, color);
        setFontAndColorInRichText("richActionName", font, color);
    }
}
