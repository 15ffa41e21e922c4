/*
 * Controller for text input field pages. The static block loads the TextInputField layout and
 * registers this class for all objects under the "textInputFields" group with a localized title.
 * If that fails, class initialization fails. The constructor adds only the shared style tab setup
 * from ParameterViewController to the base component controller.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.PageGrouper;
import app.ObjectViewLoader;

import javax.swing.JComponent;

import org.jdom.Document;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.impl.decorative.components.TextInputField;

import filter.TrueFilter;

public class TextInputViewController extends BaseComponentViewController {
    public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;
    static {
        try {
            final Document document;
	        document = ObjectViewLoader.loadDocument(TextInputField.class);
            final PageGrouper pageGrouper = new PageGrouper();

            pageGrouper.register(TrueFilter.INSTANCE, TextInputViewController.class,
		            document, null, "textInputFields", ResourceHelper.getString("multiediting.text-input-fields")
            );

            CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(pageGrouper);
        } catch (Exception e) {
            throw new RuntimeException("There is no XUL descriptor for the TextInputField?!", e);
        }
    }

    public TextInputViewController(JComponent component) {
        super(component);
        ParameterViewController.setupStyleTab(engine, model);
    }
}
