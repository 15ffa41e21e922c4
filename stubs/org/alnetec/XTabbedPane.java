// Stands in for the form engine's tabbed pane (org.alnetec XTabbedPane), the class of the
// "tabbedpane" tag; children of the tag become its tabs.
package org.alnetec;

import javax.swing.JTabbedPane;

public class XTabbedPane extends JTabbedPane {
}
