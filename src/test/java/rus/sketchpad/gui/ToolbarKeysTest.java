/*
 * Shows the main frame, waits until the main-panel bean holds keyboard focus, and clicks the
 * second drop-down button of the left tool bar with a synthetic press and release. That click must
 * make component-point the active tool. Escape is then sent to whatever component owns focus after
 * the click, and the tool must fall back to default. All Swing work runs on the event thread
 * through invokeAndWait, and the active tool is read from the action dispatcher's top user action
 * listener.
 */
package rus.sketchpad.gui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import rus.sketchpad.control.ActionController;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.gui.components.BaseDropDownButton;

/** Job: the sheet's keys (keybindings.xml) reach the tools after a click on a button of the left tool bar. */
public class ToolbarKeysTest {
    @Test
    public void escapeAfterAToolBarClickResetsTheTool() throws Exception {
        ProgramFixture program = new ProgramFixture();
        SwingUtilities.invokeAndWait(() -> {
            program.mainFrame.setSize(1200, 900);
            program.mainFrame.setVisible(true);
        });
        Component panel = (Component) program.initializer.getBean("main-panel");
        // Key bindings act on the focus owner, so the sheet panel has to hold focus before the
        // click; the wait polls for up to 100 x 50 ms = 5 s.
        waitForFocusOwner(panel);

        List<BaseDropDownButton> tools = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> collect(program.mainFrame, tools));
        // Index 1 is the second button in component order, which the assertion below expects to be
        // the points tool.
        BaseDropDownButton points = tools.get(1);
        SwingUtilities.invokeAndWait(() -> {
            // A press with BUTTON1_DOWN_MASK and a release without it, both at (5,5) inside the
            // button, make up one ordinary left click.
            points.dispatchEvent(new MouseEvent(points, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
            points.dispatchEvent(new MouseEvent(points, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals("component-point", activeTool(program));
        // a focusable button would take the focus now (the request is answered asynchronously)
        Thread.sleep(500);

        SwingUtilities.invokeAndWait(() -> {
            // Escape goes to the current focus owner, whichever component that is after the click,
            // so the test fails if the keys cannot reach the tools from there.
            Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            owner.dispatchEvent(new KeyEvent(owner, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        });
        assertEquals("the selection tool", "default", activeTool(program));
        SwingUtilities.invokeAndWait(program.mainFrame::dispose);
    }

    private static String activeTool(ProgramFixture program) throws Exception {
        String[] id = new String[1];
        // The one-element array carries the tool id back out of the lambda that runs on the event
        // thread.
        SwingUtilities.invokeAndWait(() -> id[0] = ((ActionController) program.application.getActionDispatcher().peekUserActionListener()).getTypeID());
        return id[0];
    }

    /** The drop down buttons of the left tool bar, top to bottom. */
    private static void collect(Component c, List<BaseDropDownButton> tools) {
        // Only buttons whose direct parent is named toolbar-tools count; the depth-first walk adds
        // them in the containers' component order.
        if (c instanceof BaseDropDownButton && "toolbar-tools".equals(c.getParent().getName()))
            tools.add((BaseDropDownButton) c);
        if (c instanceof java.awt.Container)
            for (Component child : ((java.awt.Container) c).getComponents())
                collect(child, tools);
    }

    private static void waitForFocusOwner(Component c) throws Exception {
        // Polls the focus owner every 50 ms, at most 100 times, then asserts so that a timeout
        // fails with both components shown.
        for (int i = 0; i < 100 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != c; i++)
            Thread.sleep(50);
        assertSame(c, KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
    }
}
