/*
 * Creates a two-variable function and binds two formatted fields named variableName[0] and
 * variableName[1] through ComponentBinder to an UndoableBeanModel over that function, running in
 * an open transaction. The fields must first show the default names x and y. An edit to the second
 * field must rename the variable at once, and undoing the committed transaction must bring back
 * the old name. Everything runs on the event thread through invokeAndWait.
 */
package rus.sketchpad.gui.dialogs;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import app.ComponentBinder;
import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.helpers.binding.ObjectListTarget;
import rus.sketchpad.helpers.binding.UndoableBeanModel;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.decorative.components.functions.TwoVariableScalarFunction;

/**
 * Job: the variable-name fields of the two-variable function's page (ids "variableName[0]",
 * "variableName[1]" in FunctionObject2.xml) bind to the indexed property getVariableName(int) /
 * setVariableName(int, String) beside the plain getVariableName(); an edit renames the variable
 * in the page's transaction, and undo brings the old name back.
 */
public class IndexedBindingTest {
    @Test
    public void variableNameFieldsBindToTheIndexedPropertyWithUndo() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ISheet sheet = program.sheet();
        SwingUtilities.invokeAndWait(() -> {
            // The function is created and committed in its own transaction so that the later undo
            // takes back only the rename, not the function's creation.
            TwoVariableScalarFunction f = (TwoVariableScalarFunction) SheetObjects.createScalarFunction(sheet, SheetObjects.TWO_VARIABLE);
            Transaction2 create = sheet.getUndoManager().beginTransaction();
            create.execute(new CreateObjectsAction(sheet.getRootFrame(), Collections.singletonList(f)));
            create.commitWithDescription("function");

            Transaction2 tx = sheet.getUndoManager().beginTransaction();
            Map<String, JFormattedTextField> page = new LinkedHashMap<String, JFormattedTextField>();
            page.put("variableName[0]", new JFormattedTextField());
            page.put("variableName[1]", new JFormattedTextField());
            // The bracketed index in each key picks the variable; the two values checked next come
            // from getVariableName(int).
            ComponentBinder.bindComponents(page, new UndoableBeanModel(tx, new ObjectListTarget(Collections.singletonList(f))), null);
            assertEquals("x", page.get("variableName[0]").getValue());
            assertEquals("y", page.get("variableName[1]").getValue());

            // Setting the value writes through straight away: the combined name reads "x, t"
            // before the transaction is committed.
            page.get("variableName[1]").setValue("t");
            assertEquals("x, t", f.getVariableName());
            tx.commitWithDescription("rename");

            // Undo reverts the last committed transaction, the rename, so index 1 returns to y
            // while index 0 stays x.
            sheet.getUndoManager().undo();
            assertEquals("y", f.getVariableName(1));
            assertEquals("x", f.getVariableName(0));
        });
    }
}
