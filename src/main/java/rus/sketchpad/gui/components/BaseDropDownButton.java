package rus.sketchpad.gui.components;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

import rus.sketchpad.gui.components.helpers.ArrowIcon;

/**
 * A button with a narrow arrow button beside it: the main button runs its own action (the "front"
 * command), the arrow opens the popup below the main button. Both go into a container together
 * through addToContainer.
 */
public abstract class BaseDropDownButton extends JButton {

    private final JButton arrowButton = new JButton(new ArrowIcon());

    protected BaseDropDownButton() {
        super();
        // Thin side margins keep the arrow button narrow.
        arrowButton.setMargin(new Insets(0, 1, 0, 1));
        // The arrow takes no keyboard focus.
        arrowButton.setFocusable(false);
        // A grey arrow shows while the arrow button is disabled.
        arrowButton.setDisabledIcon(new ArrowIcon(java.awt.Color.GRAY));
        arrowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showPopup();
            }
        });
    }

    /** The popup the arrow opens; null opens nothing. */
    protected abstract JPopupMenu getPopupMenu();

    public JButton getArrowButton() {
        return arrowButton;
    }

    public void showPopup() {
        JPopupMenu popup = getPopupMenu();
        // show needs the invoker on screen, so nothing opens while this button is hidden.
        if (null == popup || !isShowing())
            return;
        // y equal to the button's height opens the popup just below its left edge.
        popup.show(this, 0, getHeight());
    }

    /** Adds the main button and then its arrow button to the container. */
    public void addToContainer(Container container) {
        container.add(this);
        // The arrow is added second so it lands beside the main button in a flowing container.
        container.add(arrowButton);
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // The arrow hides and shows together with the main button.
        arrowButton.setVisible(visible);
    }
}
