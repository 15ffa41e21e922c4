/*
 * Drives the selection tool on a shown main frame to spin a parameter's inline spinner, then picks
 * another tool and checks that the spun value stays and that one undo brings back the value from
 * before the spin. The constructor builds the fixture and one parameter a for each test method
 * (JUnit 4 makes a new instance per test), with value 1 and step 1, created in its own undo
 * transaction. pressSpinner sends mouse events at a's spinner, findSpinner searches the canvas's
 * component tree for the inline editor, and pickToolKeepsValueAndUndoes does the tool switch and
 * the undo check.
 */
package rus.sketchpad.control.impl.controllers;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import rus.sketchpad.control.ActionController;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.gui.dialogs.PropertiesEditorDialogMulti;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.ParameterObject;
import rus.sketchpad.view.ViewCanvas;

/** Job: a parameter spun on the sheet keeps its value, as one undo step, when another tool is picked. */
public class ParameterSpinToolChangeTest {
    private final ProgramFixture program;
    private final ISheet sheet;
    private final JComponent canvas;
    private final ParameterObject a;

    public ParameterSpinToolChangeTest() throws Exception {
        program = new ProgramFixture();
        SwingUtilities.invokeAndWait(() -> {
            // The frame is sized, shown and validated on the event thread before any mouse event
            // is sent to the canvas.
            program.mainFrame.setSize(1200, 900);
            program.mainFrame.setVisible(true);
            program.mainFrame.validate();
        });
        sheet = program.sheet();
        ViewCanvas view = program.application.getViewManager().getViewCanvas();
        canvas = view.getComponent();
        // A one-element array carries the parameter out of the lambda, which cannot assign the
        // final field a itself.
        ParameterObject[] made = new ParameterObject[1];
        SwingUtilities.invokeAndWait(() -> {
            made[0] = SheetObjects.createParameter(sheet, Vector2D.ZERO, null, "a");
            made[0].setValue(1);
            made[0].setStepSize(1);
            // The creation is its own committed step, "add a", so the single undo in
            // pickToolKeepsValueAndUndoes reaches the spin first and leaves a on the sheet.
            Transaction2 tx = sheet.getUndoManager().beginTransaction();
            tx.execute(new CreateObjectsAction(sheet.getRootFrame(), made[0]));
            tx.commitWithDescription("add a");
            SheetObjects.positionByTemplate(view, sheet, made[0], new Rectangle(200, 200, 0, 0));
        });
        a = made[0];
    }

    @Test
    public void spunValueSurvivesPickingATool() throws Exception {
        // Another tool, and the selection tool picked again while it is the tool.
        for (String next : new String[] {"component-expression", "default"}) {
            // The selection tool: a press on the spinner starts its inline editor, whose up arrow steps a to 2.
            SwingUtilities.invokeAndWait(() -> {
                // Picking "default" at the start of each pass also leaves the expression tool
                // picked in the first pass.
                assertTrue(program.application.getActionDispatcher().invokeActionController("default"));
                pressSpinner(1);
                JSpinner editor = findSpinner(canvas);
                assertNotNull("the inline spinner is shown", editor);
                // getNextValue is the current value plus the step, 1 + 1 = 2, the same step the up
                // arrow gives.
                editor.setValue(editor.getNextValue());
            });
            // Read after invokeAndWait has returned, once the spin on the event thread is done.
            assertEquals(2.0, a.getValue(), 0);
            pickToolKeepsValueAndUndoes(next, 2.0, 1.0);
        }
        SwingUtilities.invokeAndWait(program.mainFrame::dispose);
    }

    /** Job: after its properties dialog (double-click, OK), the parameter still spins and the next tool opens. */
    @Test
    public void spinsAfterItsPropertiesDialog() throws Exception {
        PropertiesEditorDialogMulti[] dialog = new PropertiesEditorDialogMulti[1];
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(program.application.getActionDispatcher().invokeActionController("default"));
            // A press with click count 1 and then one with click count 2 make the double-click on
            // the spinner.
            pressSpinner(1);
            pressSpinner(2);
            // Every window is scanned for a showing PropertiesEditorDialogMulti; if several are
            // found, the last one wins.
            for (Window w : Window.getWindows())
                if (w instanceof PropertiesEditorDialogMulti && w.isShowing())
                    dialog[0] = (PropertiesEditorDialogMulti) w;
            assertNotNull("the double-click opens the properties dialog", dialog[0]);
            // The OK action is fired directly, with a null event.
            dialog[0].okAction.actionPerformed(null);
        });
        // The dialog ended an undo step of the transaction that the selection tool had handed to a: a spins 1 -> 2 -> 3 in it.
        SwingUtilities.invokeAndWait(() -> {
            pressSpinner(1);
            JSpinner editor = findSpinner(canvas);
            // Two steps from 1 give 1 + 1 + 1 = 3, and the undo below must return straight to 1,
            // so both steps have to fall in one undo step.
            editor.setValue(editor.getNextValue());
            editor.setValue(editor.getNextValue());
        });
        assertEquals(3.0, a.getValue(), 0);
        pickToolKeepsValueAndUndoes("component-expression", 3.0, 1.0);
        SwingUtilities.invokeAndWait(program.mainFrame::dispose);
    }

    /** A press of the given click count on a's spinner, as the mouse gives it. */
    private void pressSpinner(int clicks) {
        Point p = a.getSpinnerPosition();
        p.translate(5, 5);
        // The mouse is moved over the spot before the press, and the press carries
        // BUTTON1_DOWN_MASK while the release carries none; unlike ProgramFixture.click, no
        // MOUSE_CLICKED is sent.
        ProgramFixture.mouse(canvas, MouseEvent.MOUSE_MOVED, p.x, p.y, 0, 0);
        ProgramFixture.mouse(canvas, MouseEvent.MOUSE_PRESSED, p.x, p.y, clicks, InputEvent.BUTTON1_DOWN_MASK);
        ProgramFixture.mouse(canvas, MouseEvent.MOUSE_RELEASED, p.x, p.y, clicks, 0);
    }

    /**
     * Switches tools and reads the active listener's type id on the event thread, then checks
     * outside it that the id is next, that a still holds spun, and that one undo gives before.
     */
    private void pickToolKeepsValueAndUndoes(String next, double spun, double before) throws Exception {
        String[] tool = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            program.application.getActionDispatcher().invokeActionController(next);
            tool[0] = ((ActionController) program.application.getActionDispatcher().peekUserActionListener()).getTypeID();
        });
        assertEquals(next, tool[0]);
        assertEquals("the spun value is kept", spun, a.getValue(), 0);

        SwingUtilities.invokeAndWait(() -> sheet.getUndoManager().undo());
        assertEquals("one undo step takes the spin back", before, a.getValue(), 0);
    }

    /**
     * Depth-first over the component tree, returning the first JSpinner found or null when there
     * is none; a JSpinner's own children are not searched, since it is returned first.
     */
    private static JSpinner findSpinner(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JSpinner)
                return (JSpinner) child;
            if (child instanceof Container) {
                JSpinner found = findSpinner((Container) child);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
