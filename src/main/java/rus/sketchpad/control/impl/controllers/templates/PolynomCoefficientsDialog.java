/*
 * Dialog that asks for four coefficients a, b, c, d in DoubleFields, built from the XML layout
 * named in @TypeDescription. buildGUI has to set the public fields before the constructor uses
 * them. OK, Cancel, Escape and the window close button all hide and dispose the dialog, but only
 * OK sets okPressed, which callers read through wasOkPressed. getData and setData exchange the
 * values as an array in the order a, b, c, d.
 */
package rus.sketchpad.control.impl.controllers.templates;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.gui.components.DoubleField;
import rus.sketchpad.gui.dialogs.SwixmlDialog;

@TypeDescription(description = "/rus/sketchpad/control/impl/controllers/templates/PolynomCoefficientsDialog.xml")
public class PolynomCoefficientsDialog extends SwixmlDialog {
  private static final Log log = LogFactory.getLog(PolynomCoefficientsDialog.class);
  public DoubleField txtA, txtB, txtC, txtD;
  /**
   * Set to true only by okAction; cancelAction sets it back to false, and closing the window
   * leaves it as it is.
   */
  public boolean okPressed = false;

  public JButton btnOK;

  /**
   * Selecting the whole text on focus lets a typed number overwrite the default 0 instead of
   * appending to it. The selection waits until the field has reformatted its text on focus, which
   * would drop it.
   */
  private final FocusListener selectAllOnFocus = new FocusAdapter() {
    @Override
    public void focusGained(final FocusEvent event) {
      if (event.getComponent() instanceof JTextField)
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            ((JTextField) event.getComponent()).selectAll();
          }
        });
    }
  };

  public final Action okAction = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      okPressed = true;
      closeDialog();
    }
  };

  public final Action cancelAction = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      okPressed = false;
      closeDialog();
    }
  };

  public PolynomCoefficientsDialog(final Frame parentFrame) {
    super(parentFrame, false);
    buildGUI();
    setTitle(swingEngine.getLocalizer().getString("polynom-coefficients.title"));
    swingEngine.find("btnHELP").setVisible(false);
    // The close button is routed through windowClosing to closeDialog without touching okPressed.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        closeDialog();
      }
    });

    ((JComponent) getContentPane()).registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Focus goes to the first coefficient each time the dialog is shown.
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent event) {
        txtA.requestFocusInWindow();
      }
    });

    // Pressing Enter triggers OK through the default button.
    getRootPane().setDefaultButton(btnOK);

    // Each field starts at 0.0, so getData has a Double to unbox in every field.
    txtA.setValue(0.0);
    txtB.setValue(0.0);
    txtC.setValue(0.0);
    txtD.setValue(0.0);

    txtA.addFocusListener(selectAllOnFocus);
    txtB.addFocusListener(selectAllOnFocus);
    txtC.addFocusListener(selectAllOnFocus);
    txtD.addFocusListener(selectAllOnFocus);
  }

  public Object getReturnValue() {
    return getData();
  }

  public boolean wasOkPressed() {
    return okPressed;
  }

  /**
   * Each value is cast to Double before unboxing into the array.
   */
  public double[] getData() {
    return new double[] { (Double) txtA.getValue(), (Double) txtB.getValue(), (Double) txtC.getValue(),
        (Double) txtD.getValue() };
  }

  /**
   * Only the first four elements are read, so the array needs at least four.
   */
  public void setData(double[] top) {
    txtA.setValue(top[0]);
    txtB.setValue(top[1]);
    txtC.setValue(top[2]);
    txtD.setValue(top[3]);
  }

  private void closeDialog() {
    setVisible(false);
    dispose();
  }

  /**
   * Shows the dialog with a null parent frame.
   */
  public static void main(String[] args) {
    new PolynomCoefficientsDialog((Frame) null).setVisible(true);
  }

}
