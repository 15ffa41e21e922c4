// Stands in for SwiXML's dialog (org.swixml.XDialog), the class of the "dialog" tag: owned
// by the engine's application frame and centred over its owner when first shown.
package org.swixml;

import java.awt.Frame;

import javax.swing.JDialog;

public class XDialog extends JDialog {
    private boolean placed = false;

    public XDialog() {
        this(SwingEngine.getAppFrame());
    }

    public XDialog(Frame owner) {
        super(owner);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible && !placed) {
            placed = true;
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(visible);
    }

    @Override
    @Deprecated
    public void show() {
        if (!placed) {
            placed = true;
            setLocationRelativeTo(getOwner());
        }
        super.show();
    }
}
