/*
 * Builds the About dialog from its layout description and fills its labels with the product name,
 * the running Java version and vendor, the operating system and the current memory use; OK
 * disposes it.
 */
package rus.sketchpad.gui.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;

import app.UiUtils;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.TypeDescription;

/**
 * The "About" box: the program's name and the Java and system it runs on.
 */
@TypeDescription(description = "/rus/sketchpad/gui/dialogs/AboutDialog.xml")
public class AboutDialog extends SwixmlDialog {

    public JLabel lblProduct;
    public JLabel lblJava;
    public JLabel lblSystem;
    public JLabel lblMemory;
    public JButton btnOK;

    public final Action okAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    };

    public AboutDialog() {
        // built after the fields, so the layout can bind okAction
        super(UiUtils.getRootFrame(), false);
        buildGUI();
        setTitle(text("commands.about.text", "About"));
        setResizable(false);
        lblProduct.setText(text("about.product", "Sketchpad"));
        lblJava.setText("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        lblSystem.setText(System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
        Runtime rt = Runtime.getRuntime();
        long mb = 1024 * 1024;
        // Used memory is total minus free, in whole megabytes by integer division: 256 MB total
        // with 100 MB free and a 1024 MB limit shows "156 / 1024 MB".
        lblMemory.setText((rt.totalMemory() - rt.freeMemory()) / mb + " / " + rt.maxMemory() / mb + " MB");
        getRootPane().setDefaultButton(btnOK);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Uses the fallback when the lookup throws a runtime exception, returns null, or returns the
     * key itself.
     */
    private static String text(String key, String fallback) {
        try {
            String s = ResourceHelper.getString(key);
            return null == s || s.equals(key) ? fallback : s;
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
