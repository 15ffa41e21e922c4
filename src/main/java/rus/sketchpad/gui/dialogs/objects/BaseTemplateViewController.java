/*
 * Sets up the page for editing templates. Its only job is to find the main tab pane, using the
 * same lookup as the object page, and repack the enclosing window after each tab switch. Unlike
 * the object page, it does not remember the last tab or change the initial selection.
 */
package rus.sketchpad.gui.dialogs.objects;

import java.awt.Component;
import java.awt.Window;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.components.DialogPageHelper;

public class BaseTemplateViewController extends DialogPageHelper {
    private static final Log log = LogFactory.getLog(BaseTemplateViewController.class);

    protected BaseTemplateViewController(final JComponent panel) {
        super(panel);
        configureTabPane(panel);
    }

    /**
     * The repack is deferred so it runs after the tab switch is laid out, and it is skipped while
     * the panel has no window ancestor.
     */
    protected void configureTabPane(final JComponent panel) {
        final JTabbedPane tabbedPane = findMainTabPane(panel);
        if ( null == tabbedPane ) return;
        model.getBean();
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                final Window window = SwingUtilities.getWindowAncestor(panel);
                if ( window != null ) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            window.pack();
                        }
                    });
                }
            }
        });
    }

    /**
     * Uses the component with id $tabbedPane if present, otherwise the first JTabbedPane found,
     * otherwise null.
     */
    protected JTabbedPane findMainTabPane(final JComponent panel) {
        final Component mainTabs = engine.find("$tabbedPane");
        if ( mainTabs != null ) {
            return (JTabbedPane) mainTabs;
        }
        for ( final Iterator ittr = engine.getAllComponentItertor(); ittr.hasNext(); ) {
            final Object component = ittr.next();
            if ( component instanceof JTabbedPane ) {
                return (JTabbedPane) component;
            }
        }
        return null;
    }
}
