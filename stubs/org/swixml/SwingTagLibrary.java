// Stands in for SwiXML's tag library (org.swixml.SwingTagLibrary):
// maps the element names of XML layouts to the Swing classes the engine instantiates.
package org.swixml;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;

/**
 * Keeps one shared map from lower-cased tag names to the Swing classes built for them, filled by
 * the private constructor through registerTag. Both registerTag and getTagClass lower-case the
 * name, so lookups ignore case. A later registration of the same name replaces the earlier one. An
 * unknown name gives null.
 */
public class SwingTagLibrary {
    private static final SwingTagLibrary INSTANCE = new SwingTagLibrary();

    private final Map<String, Class> tags = new HashMap<String, Class>();

    private SwingTagLibrary() {
        registerTag("panel", JPanel.class);
        registerTag("label", JLabel.class);
        registerTag("button", JButton.class);
        registerTag("checkbox", JCheckBox.class);
        registerTag("radiobutton", JRadioButton.class);
        registerTag("togglebutton", JToggleButton.class);
        registerTag("textfield", JTextField.class);
        registerTag("formattedtextfield", JFormattedTextField.class);
        registerTag("passwordfield", JPasswordField.class);
        registerTag("textarea", JTextArea.class);
        registerTag("textpane", JTextPane.class);
        registerTag("editorpane", JEditorPane.class);
        registerTag("combobox", JComboBox.class);
        registerTag("list", JList.class);
        registerTag("tree", JTree.class);
        registerTag("table", JTable.class);
        registerTag("scrollpane", JScrollPane.class);
        registerTag("splitpane", JSplitPane.class);
        registerTag("tabbedpane", XTabbedPane.class);
        registerTag("spinner", JSpinner.class);
        registerTag("slider", JSlider.class);
        registerTag("progressbar", JProgressBar.class);
        registerTag("separator", JSeparator.class);
        registerTag("toolbar", JToolBar.class);
        registerTag("menubar", JMenuBar.class);
        registerTag("menu", JMenu.class);
        registerTag("menuitem", JMenuItem.class);
        registerTag("checkboxmenuitem", JCheckBoxMenuItem.class);
        registerTag("radiobuttonmenuitem", JRadioButtonMenuItem.class);
        registerTag("popupmenu", JPopupMenu.class);
        registerTag("filechooser", JFileChooser.class);
        registerTag("colorchooser", JColorChooser.class);
        registerTag("desktoppane", JDesktopPane.class);
        registerTag("layeredpane", JLayeredPane.class);
        registerTag("internalframe", JInternalFrame.class);
        registerTag("frame", JFrame.class);
        registerTag("dialog", XDialog.class);
    }

    public static SwingTagLibrary getInstance() {
        return INSTANCE;
    }

    /** Registers (or replaces) the class built for a tag; tag names are not case sensitive. */
    public synchronized void registerTag(String name, Class template) {
        tags.put(name.toLowerCase(), template);
    }

    /** The class registered for a tag, or null. */
    synchronized Class getTagClass(String name) {
        return tags.get(name.toLowerCase());
    }
}
