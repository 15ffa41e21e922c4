/*
 * Builds the property page for area objects, splitting a selection into two page groups that share
 * one layout document. Objects whose glue is a filled-locus glue go to
 * FilledLocusAreaViewController; all others come here. The constructor strips the filled-area
 * section for plain areas only.
 */
package rus.sketchpad.gui.dialogs.objects;

import locus.FilledLocusAreaGlue;

import app.ObjectViewLoader;
import app.PageGrouper;

import objects.AreaObject;

import java.awt.Component;

import javax.swing.JComponent;

import org.jdom.Document;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.impl.geom.cag.FilledLocusGlue;

import filter.Filter;
import filter.NotFilter;

public class AreaViewController extends BaseObjectViewController {
    public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;

    static {
        try {
            final Document document = ObjectViewLoader.loadDocument(AreaObject.class);
            PageGrouper grouper = new PageGrouper();

            // Matches objects whose glue is either kind of filled-locus glue. The same filter is
            // negated for the plain group, so every object falls into exactly one group.
            final Filter filledLociFilter = new Filter() {
                public boolean evaluate(ICanvasObject object) {
                    IGlue g = object.getGlue();
                    return (g instanceof FilledLocusGlue || g instanceof FilledLocusAreaGlue);
                }
            };

            grouper.register(new NotFilter(filledLociFilter), AreaViewController.class, document, null, "areas", ResourceHelper.getString("multiediting.areas"));
            grouper.register(filledLociFilter, FilledLocusAreaViewController.class, document, null, "filledLoci", ResourceHelper.getString("multiediting.filledLoci"));
            CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(grouper);
        }
        catch (Exception e) {
            throw new RuntimeException("There is no XUL descriptor for the AreaObject?!", e);
        }
    }

    public AreaViewController(JComponent page) {
        super(page);

        // The exact class check lets a subclass keep the filled-area section while plain areas
        // have it removed from its parent.
        if (getClass() == AreaViewController.class) {
            Component filledArea = engine.find("$filledArea");
            filledArea.getParent().remove(filledArea);
        }
    }
}
