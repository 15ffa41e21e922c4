/*
 * Property page for button components. A static block loads the button's XUL page description and
 * registers it under the "buttons" key with a filter that accepts every object. Multi-object
 * editing hides the per-button action name and script widgets. The second tab opens by default,
 * and rich-text font and colour go to the action name fields.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.PageGrouper;
import app.ObjectViewLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.jdom.Document;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.impl.decorative.components.SimpleButton;

import filter.TrueFilter;

public class ButtonViewController extends BaseComponentViewController {
    public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;

    static {
        try {
            final Document doc = ObjectViewLoader.loadDocument(SimpleButton.class);
            final PageGrouper pageGrouper = new PageGrouper();
            // Registration failure becomes a RuntimeException thrown from the static block, so the
            // class fails to initialise.
            pageGrouper.register(TrueFilter.INSTANCE, ButtonViewController.class, doc, null, "buttons",
                    ResourceHelper.getString("multiediting.buttons"));
            CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(pageGrouper);
        } catch (Exception e) {
            throw new RuntimeException("There is no XUL descriptor for the SimpleButtonObject?!", e);
        }
    }

    public ButtonViewController(final JComponent panel) {
        super(panel);
        // When several buttons are edited at once, each widget found is removed from the tab pane
        // and hidden; ids that are absent are skipped.
        if ( !isSingleObjectBeingEdited() ) {
            final JTabbedPane tabbedPane = (JTabbedPane) engine.find("$tabbedPane");
            final Component[] components = new Component[]{
                    engine.find("actionName"),
                    engine.find("$actionNameLabel"),
                    engine.find("$script")
            };
            for ( int i = 0, n = components.length ; i < n; i++ ) {
                final Component component = components[i];
                if ( component == null ) continue;
                tabbedPane.remove(component);
                component.setVisible(false);
            }
        }
    }


    @Override
    public int getDefaultTabIndex() {
        // Applies only when the edited bean has no remembered tab.
        return 1;
    }

    @Override
    protected void setFontAndColorInRichText(final Font font, final Color color) {
        // Applies the font and colour to both the plain and rich action name fields by their ids.
        setFontAndColorInRichText("actionName", font, color);
        setFontAndColorInRichText("richActionName", font, color);
    }
}
