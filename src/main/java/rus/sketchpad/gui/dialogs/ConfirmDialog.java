/*
 * Shows a small non-modal confirmation window whose layout comes from the XML file named in the
 * annotation and is rendered by the superclass. Callers build it, set the text with setMessage,
 * pick one of three button sets with setType, show it, and then read getReturnValue. Each button
 * action stores a JOptionPane result code in returnValue and then runs closeAction. Left and Right
 * arrow keys move focus between the buttons.
 */
package rus.sketchpad.gui.dialogs;

import app.ObjectViewLoader;
import app.UiUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.TypeDescription;

@TypeDescription(description = "/rus/sketchpad/gui/dialogs/ConfirmDialog.xml")
public class ConfirmDialog extends SwixmlDialog {
    /**
     * These public components are used directly after buildGUI in every constructor, so the
     * rendered layout must set all of them before that point.
     */
    public JLabel lblIcon;
    public JLabel lblMessage;
    public JPanel panelYesNo;
    public JPanel panelYesNoCancel;
    public JPanel panelOkCancel;
    
    /**
     * Starts as CLOSED_OPTION and changes only when one of the button actions runs, so a window
     * dismissed any other way reports CLOSED_OPTION.
     */
    private int returnValue = JOptionPane.CLOSED_OPTION;

    /**
     * All three constructors create a non-modal dialog and differ only in the owner. Each one
     * builds the layout, clears the message, and takes the question icon from the current look and
     * feel.
     */
    public ConfirmDialog() {
        super((Frame)null, false);
        buildGUI();
        setMessage("");
        lblIcon.setIcon((Icon)UIManager.get("OptionPane.questionIcon"));
    }

    public ConfirmDialog(Frame owner) {
        super(owner, false);
        buildGUI();
        setMessage("");
        lblIcon.setIcon((Icon)UIManager.get("OptionPane.questionIcon"));
    }

    public ConfirmDialog(Dialog owner) {
        super(owner, false);
        buildGUI();
        setMessage("");
        lblIcon.setIcon((Icon)UIManager.get("OptionPane.questionIcon"));
    }
    
    @Override
    protected void buildGUI() {
        // The bindings use WHEN_IN_FOCUSED_WINDOW, so Right and Left move focus wherever the focus
        // is inside the dialog. Focus is not limited to the button panel.
        super.buildGUI();
        ((JComponent) getContentPane()).registerKeyboardAction(focusNextListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        ((JComponent) getContentPane()).registerKeyboardAction(focusPreviousListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    
    public void setMessage(String message) {
        lblMessage.setText(message);
    }
    
    /**
     * Shows exactly one of the three button panels. It also rebinds Escape, and the newer binding
     * replaces the earlier one. With YES_NO_OPTION, Escape runs only closeAction, so returnValue
     * stays as it was. With the other two types, Escape goes through cancelAction and yields
     * CANCEL_OPTION. Any other type leaves the panels and bindings unchanged.
     */
    public void setType(int type) {
        switch(type) {
        case JOptionPane.YES_NO_OPTION:
            panelYesNo.setVisible(true);
            panelYesNoCancel.setVisible(false);
            panelOkCancel.setVisible(false);
            ((JComponent)getContentPane()).registerKeyboardAction(closeAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            break;
        case JOptionPane.YES_NO_CANCEL_OPTION:
            panelYesNo.setVisible(false);
            panelYesNoCancel.setVisible(true);
            panelOkCancel.setVisible(false);
            ((JComponent)getContentPane()).registerKeyboardAction(cancelAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            break;
        case JOptionPane.OK_CANCEL_OPTION:
            panelYesNo.setVisible(false);
            panelYesNoCancel.setVisible(false);
            panelOkCancel.setVisible(true);
            ((JComponent)getContentPane()).registerKeyboardAction(cancelAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            break;
        }
    }
    
    public int getReturnValue() {
        return returnValue;
    }
    
    /**
     * Stores YES_OPTION, which has the same value as JOptionPane.OK_OPTION, so OK and Yes cannot
     * be told apart by the result code.
     */
    public final Action okAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            returnValue = JOptionPane.YES_OPTION;
            closeAction.actionPerformed(e);
        }
    };
    
    public final Action yesAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            returnValue = JOptionPane.YES_OPTION;
            closeAction.actionPerformed(e);
        }
    };
    
    public final Action noAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            returnValue = JOptionPane.NO_OPTION;
            closeAction.actionPerformed(e);
        }
    };
    
    public final Action cancelAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            returnValue = JOptionPane.CANCEL_OPTION;
            closeAction.actionPerformed(e);
        }
    };
    
    /**
     * This listener is static and shared by every dialog. It ignores the event source and asks the
     * current keyboard focus manager to move focus forward.
     */
    private static final ActionListener focusNextListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            JComponent c = (JComponent)e.getSource();
            FocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
        }
    };

    private static final ActionListener focusPreviousListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            JComponent c = (JComponent)e.getSource();
            FocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
        }
    };
    

    /**
     * Sets up the look and feel, component registration and resource bundles before any dialog is
     * built. Because the dialog is non-modal, setVisible returns at once and the standard
     * JOptionPane appears beside it.
     */
    public static void main(String[] args) throws Exception {
        UiUtils.installLookAndFeel();
        ObjectViewLoader.registerComponents();
        ResourceHelper.loadBundles("resources/message_resources", "resources/cursors");
    
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setMessage("test message");
        dialog.setType(JOptionPane.YES_NO_CANCEL_OPTION);
        dialog.setVisible(true);
        
        JOptionPane.showConfirmDialog(null, "test message", "", JOptionPane.YES_NO_CANCEL_OPTION);
    }
}
