/*
 * Asks for a group name. The OK button is enabled only while the field is non-empty, which is
 * checked again on every caret move. OK stores the text as the return value and hides the dialog;
 * Cancel stores null. The dialog is hidden rather than disposed, so it can be shown again after
 * setValue.
 */
package rus.sketchpad.gui.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.gui.TypeDescription;

import app.UiUtils;

@TypeDescription(
    description = "/rus/sketchpad/gui/dialogs/GroupNameDialog.xml")
public final class GroupNameDialog extends SwixmlDialog implements
    ActionListener,
    CaretListener {

  public JTextField txtGroupName;
  public JButton btnOK;
  public JButton btnCANCEL;
  public JButton btnHELP;

  /**
   * Null until OK is pressed or setValue presets it; Cancel resets it, so a cancelled dialog
   * returns null even after setValue.
   */
  private String value = null;

  public GroupNameDialog(final JDialog owner, final String title) {
    super(owner);
    setTitle(title);
  }

  @Override
  protected void buildGUI() {
    super.buildGUI();

    btnOK.addActionListener(this);
    btnCANCEL.addActionListener(this);
    btnHELP.addActionListener(this);

    txtGroupName.addCaretListener(this);
    // Called with a null event to set OK's initial enabled state; the method never reads its
    // event.
    caretUpdate(null);
  }

  @Override
  public void setVisible(boolean b) {
    // With text already present, selects all of it so typing replaces it, and makes OK the default
    // button so Enter accepts.
    if (b && txtGroupName.getText().length() > 0) {
      txtGroupName.selectAll();
      this.getRootPane().setDefaultButton(btnOK);
      txtGroupName.requestFocusInWindow();
    }
    super.setVisible(b);
  }

  public void caretUpdate(CaretEvent e) {

    final boolean showOK = txtGroupName.getText().length() > 0;
    btnOK.setEnabled(showOK);

    if (showOK) {
      this.getRootPane().setDefaultButton(btnOK);
    }
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == btnOK) {
      value = txtGroupName.getText();
      setVisible(false);
    } else if (e.getSource() == btnCANCEL) {
      value = null;
      setVisible(false);
    } else if (e.getSource() == btnHELP) {
      final String helpId = UiUtils.findHelpId((JComponent) (getContentPane()));
      SketchpadApplication.getApplication().getHelpBroker().showHelp(helpId);
    }
  }

  public Object getReturnValue() {
    return (value);
  }

  /**
   * Sets both the result and the field, so pressing OK without edits returns the same text.
   */
  public void setValue(String value) {
    this.value = value;
    txtGroupName.setText(value);
  }
}
