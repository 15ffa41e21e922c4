package rus.sketchpad.gui.dialogs.objects;

import javax.swing.JComponent;

/**
 * Page of areas filled by a locus: the area page with its filled-area section kept (the plain
 * area page removes it).
 */
public class FilledLocusAreaViewController extends AreaViewController {

    /**
     * Only hands the page to the area page controller.
     */
    public FilledLocusAreaViewController(JComponent page) {
        super(page);
    }
}
