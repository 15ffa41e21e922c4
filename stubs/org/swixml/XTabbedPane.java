// Stands in for SwiXML's tabbed pane (org.swixml.XTabbedPane), the class of the
// "tabbedpane" tag; children of the tag become its tabs.
package org.swixml;

import javax.swing.JTabbedPane;

public class XTabbedPane extends JTabbedPane {
}
