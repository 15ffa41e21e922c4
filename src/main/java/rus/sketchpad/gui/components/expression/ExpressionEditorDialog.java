package rus.sketchpad.gui.components.expression;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;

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
    private final JButton btnOK = new JButton(ResourceHelper.getString("gui.editor.dialog.okbutton"));
    private final JButton btnCancel = new JButton(ResourceHelper.getString("gui.editor.dialog.cancelbutton"));
    private boolean okPressed = false;

    public ExpressionEditorDialog(Frame owner) {
        super(owner, true);
        init();
    }

    public ExpressionEditorDialog(Dialog owner) {
        super(owner, true);
        init();
    }

    private void init() {
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(panel, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(btnOK);
        buttons.add(btnCancel);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        btnOK.addActionListener(new ExpressionEditorDialogClosure(this));
        btnCancel.addActionListener(new ExpressionEditorDialogClosure2(this));
        addWindowListener(new ExpressionEditorDialogClosure3(this));
        getRootPane().setDefaultButton(btnOK);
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

    public boolean wasOkPressed() {
        return okPressed;
    }

    void onOK() {
        okPressed = true;
        panel.releaseFocus();
        dispose();
    }

    void onCancel() {
        okPressed = false;
        panel.releaseFocus();
        dispose();
    }
}
