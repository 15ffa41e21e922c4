package rus.sketchpad.gui.dialogs;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dialog that runs an "after close" task once each time it closes (hidden or disposed), so
 * non-modal dialogs can hand their result back. Modal unless set otherwise (callers read the
 * result right after setVisible(true)). Escape and the window's close button close it.
 */
public abstract class AbstractCallbackDialog extends JDialog {
    private static final Log log = LogFactory.getLog(AbstractCallbackDialog.class);

    private DialogCloseListener afterCloseTask;
    /**
     * Set on showing and cleared at the first close. The after-close task then runs once per
     * showing, even when hiding, dispose and windowClosed all report the same close.
     */
    private boolean open = false;

    /** Closes (disposes) the dialog. */
    protected final Action closeAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    };

    protected AbstractCallbackDialog() {
        // The Frame cast picks the Frame constructor for a null owner.
        super((Frame) null, true);
        init();
    }

    protected AbstractCallbackDialog(Frame owner) {
        super(owner, true);
        init();
    }

    protected AbstractCallbackDialog(Dialog owner) {
        super(owner, true);
        init();
    }

    private void init() {
        // The close button disposes the dialog, which leads to windowClosed and the after-close
        // task.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ((JComponent) getContentPane()).registerKeyboardAction(closeAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                closed();
            }
        });
    }

    public DialogCloseListener getAfterCloseTask() {
        return afterCloseTask;
    }

    public void setAfterCloseTask(DialogCloseListener task) {
        this.afterCloseTask = task;
    }

    public void setVisible(boolean visible) {
        if (visible) {
            open = true;
            // For a modal dialog this returns only after the dialog closes.
            super.setVisible(true);
        } else {
            boolean wasVisible = isVisible();
            super.setVisible(false);
            // Hiding a dialog that is not visible runs no task.
            if (wasVisible)
                closed();
        }
    }

    public void dispose() {
        boolean wasVisible = isVisible();
        super.dispose();
        if (wasVisible)
            closed();
    }

    private void closed() {
        if (!open)
            return;
        open = false;
        callback();
    }

    /** Runs the after-close task; subclasses add their own closing work. */
    protected void callback() {
        DialogCloseListener task = afterCloseTask;
        if (null != task) {
            try {
                task.closed(this);
            } catch (RuntimeException e) {
                log.error("Error in after-close task of " + getClass().getName(), e);
            }
        }
    }
}
