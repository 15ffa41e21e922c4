/*
 * Wraps an ExpressionEditorPanel in a modal dialog with OK and Cancel buttons. OK, Cancel and
 * closing the window all end in onOK or onCancel, which set okPressed, release the panel's focus
 * and dispose the dialog. The caller reads wasOkPressed and getExpression afterwards.
 */
package rus.sketchpad.gui.components.expression;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import rus.sketchpad.global.ResourceHelper;

/**
 * Modal dialog around an ExpressionEditorPanel with OK and Cancel; closing the window cancels.
 */
public class ExpressionEditorDialog extends JDialog {

    private final ExpressionEditorPanel panel = new ExpressionEditorPanel();
    /**
     * Button texts come from the resource bundle keys.
     */
    private final JButton btnOK = new JButton(ResourceHelper.getString("gui.editor.dialog.okbutton"));
    private final JButton btnCancel = new JButton(ResourceHelper.getString("gui.editor.dialog.cancelbutton"));
    /**
     * Stays false unless OK ends the dialog, so a dialog closed any other way reads as cancelled.
     */
    private boolean okPressed = false;

    public ExpressionEditorDialog(Frame owner) {
        // true makes the dialog modal for both owner types.
        super(owner, true);
        init();
    }

    public ExpressionEditorDialog(Dialog owner) {
        super(owner, true);
        init();
    }

    private void init() {
        // The window does not close by itself; WindowCloseListener turns the close request into
        // onCancel so okPressed is reset and focus is released.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(panel, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(btnOK);
        buttons.add(btnCancel);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        btnOK.addActionListener(new OkButtonListener(this));
        btnCancel.addActionListener(new CancelButtonListener(this));
        addWindowListener(new WindowCloseListener(this));
        // Enter in the dialog presses OK.
        getRootPane().setDefaultButton(btnOK);
        // Packing first gives the dialog its size, so it can be centred on its owner.
        pack();
        setLocationRelativeTo(getOwner());
    }

    public ExpressionEditorPanel getEditorPanel() {
        return panel;
    }

    public String getExpression() {
        return panel.getExpression();
    }

    public void setExpression(String expression) {
        panel.setExpression(expression);
    }

    /**
     * Because the dialog is modal, setVisible(true) returns only after the dialog is disposed, and
     * this flag then tells OK from Cancel.
     */
    public boolean wasOkPressed() {
        return okPressed;
    }

    void onOK() {
        okPressed = true;
        // The panel releases its focus before the window is disposed; onCancel does the same.
        panel.releaseFocus();
        dispose();
    }

    void onCancel() {
        okPressed = false;
        panel.releaseFocus();
        dispose();
    }

    /**
     * Each listener holds its dialog and only forwards to onOK or onCancel.
     */
    private static class OkButtonListener implements ActionListener {

        private final ExpressionEditorDialog dialog;

        OkButtonListener(ExpressionEditorDialog dialog)
        {
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent e) {
            dialog.onOK();
        }

    }

    private static class CancelButtonListener implements ActionListener
    {

        private final ExpressionEditorDialog dialog;

        CancelButtonListener(ExpressionEditorDialog dialog)
        {
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent e) {
            dialog.onCancel();
        }

    }

    private static class WindowCloseListener extends WindowAdapter {

        private final ExpressionEditorDialog dialog;

        WindowCloseListener(ExpressionEditorDialog dialog)
        {
            this.dialog = dialog;
        }

        public void windowClosing(WindowEvent e) {
            dialog.onCancel();
        }

    }
}
