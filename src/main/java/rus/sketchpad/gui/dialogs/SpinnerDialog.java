/*
 * Asks for one integer with a spinner from an XML form, bounded by minimum, maximum and step. OK
 * commits any typed text, stores the spinner's value and sets okPressed. Cancel, Escape and the
 * window close button all close without setting it. Callers check wasOkPressed and then
 * getReturnValue once the dialog has closed. Each show packs the dialog and centres it on screen.
 */
package rus.sketchpad.gui.dialogs;

import app.ObjectViewLoader;
import app.UiUtils;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

import rus.sketchpad.gui.components.IntegerSpinner;

public class SpinnerDialog extends SwixmlDialog {

    private final IntegerSpinner spinner;
    private final JLabel label;

    /**
     * Stays 0 until OK runs, so without OK it is not the initial spinner value.
     */
    private int value;
    private boolean okPressed = false;

    /**
     * The constructor makes this the default button, and nothing in this class assigns it, so it
     * has to be set while the form is built.
     */
    public JButton btnOK;

    // Actions ......................................................

    public final Action okAction = new AbstractAction() {

        public void actionPerformed(ActionEvent evt) {
            try {
                // The typed text counts even when the click comes before the field's focus loss.
                spinner.commitEdit();
            } catch (ParseException e) {
                // A text that does not parse leaves the last valid value.
            }
            // intValue drops any fraction if the spinner holds a non-integer Number.
            value = ((Number) (spinner.getValue())).intValue();
            okPressed = true;
            closeDialog();
        }
    };

    public final Action cancelAction = new AbstractAction() {

        public void actionPerformed(ActionEvent evt) {
            okPressed = false;
            closeDialog();
        }
    };

    // SpinnerDialog ......................................................

    protected SpinnerDialog(Frame aFrame, String xulPath, String title, String text, int initialValue, int maxValue, int minValue, int step) {
        // Passing false defers the build until after super() returns, so okAction and cancelAction
        // are already initialized when the form is loaded.
        super(aFrame, xulPath, false);

        setTitle(title);
        buildGUI();

        swingEngine.find("btnHELP").setVisible(false);

        //  Store component references ..................

        spinner = (IntegerSpinner) (swingEngine.find("$spinner"));
        label = (JLabel) (swingEngine.find("$label"));

        //  Initialize widgets ..................

        label.setText(text);
        spinner.setMinimum(minValue);
        spinner.setMaximum(maxValue);
        spinner.setStepSize(step);
        spinner.setValue(initialValue);

        //  Register listeners ..................

        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                closeDialog();
            }
        });

        JComponent contentPane = (JComponent) getContentPane();

        // Escape triggers cancel whichever component in the window has focus.
        contentPane.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // Runs on every show, so focus returns to the spinner each time the dialog
                // appears.
                spinner.requestFocusInWindow();
            }
        });
        getRootPane().setDefaultButton(btnOK);
    }

    public SpinnerDialog(Frame aFrame, String title, String text, int initialValue, int maxValue, int minValue, int step) {
        this(aFrame, "rus/sketchpad/gui/dialogs/SpinnerDialog.xml", title, text, initialValue, maxValue, minValue, step);
    }

    public SpinnerDialog(Frame aFrame, String title, String text, String okName, String cancelName, int initialValue, int maxValue, int minValue, int step) {
        this(aFrame, title, text, initialValue, maxValue, minValue, step);
        // Renaming the actions after the build changes the text of any button that uses them.
        okAction.putValue(Action.NAME, okName);
        cancelAction.putValue(Action.NAME, cancelName);
    }

    // Implementation ......................................................

    private void closeDialog() {
        // Hiding before dispose lets setVisible below see the close; disposing frees the native
        // window.
        setVisible(false);
        dispose();
    }

    // Reimplementations ......................................................

    public void setVisible(boolean b) {
        // Packing on each show sizes the dialog to the current label and button texts.
        if (b) {
            pack();
            UiUtils.centerDialogOnScreen(this);
        }
        super.setVisible(b);
    }

    // Public ......................................................

    public Object getReturnValue() {
        // The int is boxed to an Integer.
        return value;
    }

    public boolean wasOkPressed() {
        return okPressed;
    }

    // Manual test ......................................................

    public static void main(String[] args) throws Exception {
        ObjectViewLoader.registerComponents();
        UiUtils.installLookAndFeel();
        // Argument order is initial, max, min, step: here 10 within 1 to 100, moving by 1.
        new SpinnerDialog(null, "test", "value:", 10, 100, 1, 1).setVisible(true);
    }
}
