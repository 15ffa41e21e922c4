/*
 * Builds dialog pages for a selection of objects; SimpleDescriptor hands the grouping to the
 * PageGrouper it is given at construction and returns its result.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.PageGrouper;

import java.util.List;

public interface ObjectViewControllerDescriptor {
    List createPages(List selection);

    final class SimpleDescriptor implements ObjectViewControllerDescriptor {
        private final PageGrouper paginator;

        public SimpleDescriptor(final PageGrouper paginator) {
            this.paginator = paginator;
        }

        public List createPages(List selection) {
            return paginator.groupIntoPages(selection);
        }
    }
}
