package rus.sketchpad.gui.components;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Panel that carries a type name (used by TabbedPaneEx to find and remember tabs) and loads its
 * content lazily: the binder runs once, when the panel is first visible in a displayable window
 * (so a dialog's pack() already sees the content of its visible pages, and hidden cards or tabs
 * load when they are first shown).
 */
public class PanelEx extends JPanel {

    private static final Log log = LogFactory.getLog(PanelEx.class);

    public interface PanelBinder {
        void bind(PanelEx panel) throws Exception;
    }

    private String panelType;
    private PanelBinder panelBinder;

    /**
     * Waits for the panel to become showing; runBinder removes it, so it fires the binder at most
     * once.
     */
    private final HierarchyListener showingListener = new HierarchyListener() {
        public void hierarchyChanged(HierarchyEvent e) {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                runBinder();
            }
        }
    };

    public PanelEx() {
        super();
    }

    public String getPanelType() {
        return panelType;
    }

    public void setPanelType(String panelType) {
        this.panelType = panelType;
    }

    public PanelBinder getPanelBinder() {
        return panelBinder;
    }

    public void setPanelBinder(PanelBinder binder) {
        // Any earlier registration is dropped first, so a new binder never leaves the listener
        // added twice.
        removeHierarchyListener(showingListener);
        this.panelBinder = binder;
        if (null == binder)
            return;
        // Visible in a displayable hierarchy: bind now. Otherwise bind on the first showing
        // change.
        if (isVisible() && isDisplayable()) {
            runBinder();
        } else {
            addHierarchyListener(showingListener);
        }
    }

    public void addNotify() {
        super.addNotify();
        // addNotify is where the panel becomes displayable, so a visible panel binds as soon as it
        // joins a window with a peer.
        if (isVisible())
            runBinder();
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible && isDisplayable())
            runBinder();
    }

    private void runBinder() {
        PanelBinder binder = panelBinder;
        if (null == binder)
            return;
        // Cleared before bind runs, so the binder runs once even if bind shows the panel again or
        // throws.
        panelBinder = null;
        removeHierarchyListener(showingListener);
        try {
            binder.bind(this);
        } catch (Exception e) {
            log.error("Error binding panel " + panelType, e);
        }
        // Content added after layout is only laid out and painted after these calls.
        revalidate();
        repaint();
    }
}
