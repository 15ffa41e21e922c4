/*
 * Builds the view descriptor for vector objects. The static block loads the layout document for
 * VectorObject and registers this controller with a filter that accepts every object. It then
 * wraps the grouper in a simple descriptor.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.PageGrouper;
import app.ObjectViewLoader;

import filter.TrueFilter;

import geom.vector.VectorObject;

import javax.swing.JComponent;

import org.jdom.Document;

import rus.sketchpad.global.ResourceHelper;

public class VectorViewController extends BaseObjectViewController {
    public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;

    static {
        try {
            Document doc = ObjectViewLoader.loadDocument(VectorObject.class);
            PageGrouper grouper = new PageGrouper();
            grouper.register(
                    TrueFilter.INSTANCE, VectorViewController.class, doc, null,
                    "vectors", ResourceHelper.getString("multiediting.vectors")
                );

            CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(grouper);

        } catch (Exception e) {
            // Any loading failure is rethrown unchecked, which fails class initialization.
            throw new RuntimeException("There is no XUL descriptor for the VectorObject?!", e);
        }
    }

    public VectorViewController(JComponent viewRoot) {
        super(viewRoot);
    }
}
