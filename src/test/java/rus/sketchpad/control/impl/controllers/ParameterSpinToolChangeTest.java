package rus.sketchpad.control.impl.controllers;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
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
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.ParameterObject;
import rus.sketchpad.view.ViewCanvas;

/** Job: a parameter spun on the sheet keeps its value, as one undo step, when another tool is picked. */
public class ParameterSpinToolChangeTest {
    @Test
    public void spunValueSurvivesPickingATool() throws Exception {
        ProgramFixture program = new ProgramFixture();
        SwingUtilities.invokeAndWait(() -> {
            program.mainFrame.setSize(1200, 900);
            program.mainFrame.setVisible(true);
            program.mainFrame.validate();
        });
        ISheet sheet = program.sheet();
        ViewCanvas view = program.application.getViewManager().getViewCanvas();
        JComponent canvas = view.getComponent();
        ParameterObject[] a = new ParameterObject[1];
        SwingUtilities.invokeAndWait(() -> {
            a[0] = SheetObjects.createParameter(sheet, Vector2D.ZERO, null, "a");
            a[0].setValue(1);
            a[0].setStepSize(1);
            Transaction2 tx = sheet.getUndoManager().beginTransaction();
            tx.execute(new CreateObjectsAction(sheet.getRootFrame(), a[0]));
            tx.commitWithDescription("add a");
            SheetObjects.positionByTemplate(view, sheet, a[0], new Rectangle(200, 200, 0, 0));
        });
        // Another tool, and the selection tool picked again while it is the tool.
        for (String next : new String[] {"component-expression", "default"}) {
            // The selection tool: a press on the spinner starts its inline editor, whose up arrow steps a to 2.
            SwingUtilities.invokeAndWait(() -> {
                assertTrue(program.application.getActionDispatcher().invokeActionController("default"));
                Point p = a[0].getSpinnerPosition();
                p.translate(5, 5);
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, p.x, p.y, 0, false, MouseEvent.BUTTON1));
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
                JSpinner editor = findSpinner(canvas);
                assertNotNull("the inline spinner is shown", editor);
                editor.setValue(editor.getNextValue());
            });
            assertEquals(2.0, a[0].getValue(), 0);

            String[] tool = new String[1];
            SwingUtilities.invokeAndWait(() -> {
                program.application.getActionDispatcher().invokeActionController(next);
                tool[0] = ((ActionController) program.application.getActionDispatcher().peekUserActionListener()).getTypeID();
            });
            assertEquals(next, tool[0]);
            assertEquals("the spun value is kept", 2.0, a[0].getValue(), 0);

            SwingUtilities.invokeAndWait(() -> sheet.getUndoManager().undo());
            assertEquals("one undo step takes the spin back", 1.0, a[0].getValue(), 0);
        }
        SwingUtilities.invokeAndWait(program.mainFrame::dispose);
    }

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
