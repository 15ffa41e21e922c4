/*
 * Builds, in a static initializer, a PageGrouper with one group per LineVariant (segments, rays,
 * lines), all backed by the same view document loaded for LineObject, and exposes it as
 * CONTROLLER_DESCRIPTOR. An instance hides the behaviour panel when the edited line is a segment.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.ObjectViewLoader;
import app.PageGrouper;

import javax.swing.JComponent;

import org.jdom.Document;

import filter.Filter;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.impl.geom.lines.LineObject;
import rus.sketchpad.model.impl.geom.lines.LineVariant;

public class LineViewController extends BaseObjectViewController {

    public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;

    static {
        // Any failure while loading or registering is rethrown as a RuntimeException, so
        // initialization of this class fails and the class cannot be used.
        try {
            final Document document = ObjectViewLoader.loadDocument(LineObject.class);
            final PageGrouper grouper = new PageGrouper();
            // The three registrations differ only in the variant given to the filter and in the
            // two strings that follow it.
            grouper.register(
                    new LineVariantFilter(LineVariant.SEGMENT),
                    LineViewController.class,
                    document,
                    null,
                    "segments",
                    ResourceHelper.getString("multiediting.segments"));

            grouper.register(
                    new LineVariantFilter(LineVariant.RAY),
                    LineViewController.class,
                    document,
                    null,
                    "rays",
                    ResourceHelper.getString("multiediting.rays"));

            grouper.register(
                    new LineVariantFilter(LineVariant.LINE),
                    LineViewController.class,
                    document,
                    null,
                    "lines",
                    ResourceHelper.getString("multiediting.lines"));

            CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(grouper);
        } catch (final Exception ex) {
            throw new RuntimeException("There is no XUL descriptor for the LineObject?!", ex);
        }
    }

    public LineViewController(final JComponent view) {
        super(view);
        final LineVariant lineVariant =
                (LineVariant) model.getValueModel("lineVariant").getValue();
        // Calling equals on the constant keeps a null lineVariant from failing; it simply leaves
        // the panel visible.
        if (LineVariant.SEGMENT.equals(lineVariant)) {
            setVisible("$panelBehavior", false);
        }
    }

    private static final class LineVariantFilter implements Filter {

        private final LineVariant variant;

        LineVariantFilter(final LineVariant variant) {
            this.variant = variant;
        }

        /**
         * Casts every object to ILineObject, so it may only be given line objects, and compares
         * the variant by identity with the one passed in.
         */
        public boolean evaluate(final ICanvasObject object) {
            return variant == ((ILineObject) object).getLineVariant();
        }
    }
}
