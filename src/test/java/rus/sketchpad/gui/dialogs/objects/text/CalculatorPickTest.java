/*
 * Puts two expressions on the sheet: one measuring the distance between the fixture's points a and
 * b, and one empty. It opens the empty expression's properties dialog, finds the CalculatorPanel
 * inside it, and passes the measurement to the panel as a gathered object. The formula must then
 * read exactly the measurement's uid. The dialog is opened non-modal and disposed inside the same
 * invokeAndWait block.
 */
package rus.sketchpad.gui.dialogs.objects.text;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.util.Collections;

import javax.swing.SwingUtilities;

import org.junit.Test;

import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.gui.components.expression.CalculatorPanel;
import rus.sketchpad.gui.dialogs.PropertiesEditorDialogMulti;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextObject;

/** Job: a measurement clicked on the sheet while the expression's calculator is open goes into its formula. */
public class CalculatorPickTest {
    @Test
    public void clickedMeasurementIsInserted() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ProgramFixture.Construction c = program.build();
        ISheet sheet = program.sheet();
        TextObject distance = SheetObjects.createExpression(sheet);
        ((ExpressionGlue) distance.getGlue()).setScriptAndFormula(ScriptSource.ofExpression("dist( " + c.a.getUid() + " ; " + c.b.getUid() + " )"));
        TextObject sum = SheetObjects.createExpression(sheet);
        // Both expressions are created in one committed transaction, so both are on the sheet
        // before the dialog opens.
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), distance));
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), sum));
        tx.commit();
        String[] formula = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            // The expression tool opens the new expression's properties, whose page holds the calculator.
            PropertiesEditorDialogMulti dialog = new PropertiesEditorDialogMulti(sheet.getUndoManager().beginTransaction(),
                    sheet, program.application.getViewManager().getViewCanvas(), Collections.singletonList(sum), false);
            // Non-modal, so setVisible returns at once instead of blocking the event thread.
            dialog.setModal(false);
            dialog.setVisible(true);
            CalculatorPanel calculator = find(dialog);
            // What the dialog's gatherer hands on for a click on the measurement.
            calculator.objectGathered(distance);
            // The surrounding whitespace is trimmed so that only the inserted reference is
            // compared.
            formula[0] = calculator.getSource().getSource().trim();
            dialog.dispose();
        });
        assertEquals(distance.getUid(), formula[0]);
    }

    /**
     * Depth-first search that returns the first CalculatorPanel found under root, or null when
     * there is none.
     */
    private static CalculatorPanel find(Container root) {
        for (Component k : root.getComponents()) {
            if (k instanceof CalculatorPanel)
                return (CalculatorPanel) k;
            if (k instanceof Container && find((Container) k) != null)
                return find((Container) k);
        }
        return null;
    }
}
