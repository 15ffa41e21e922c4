/*
 * Builds SpinnerDialog from its XML form and checks that the OK button is bound to its field,
 * carries the resource text and is the default button. The label shows the given text, the help
 * button is hidden, and the spinner starts at 2. Pressing OK records the spinner's value and
 * disposes the dialog. A second test types into the spinner's text field without committing and
 * expects OK to pick up the typed number.
 */
package rus.sketchpad.gui.dialogs;

import static org.junit.Assert.*;

import javax.swing.JLabel;
import javax.swing.JSpinner;

import org.junit.Test;

import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.gui.components.IntegerSpinner;
import rus.sketchpad.global.ResourceHelper;

/** Job: a dialog's XML form (SpinnerDialog.xml) renders through the form engine with its ids and actions bound. */
public class SpinnerDialogFormTest {
    @Test
    public void formRendersWithItsIdsAndActionsBound() throws Exception {
        ProgramFixture program = new ProgramFixture();
        SpinnerDialog dialog = new SpinnerDialog(program.mainFrame, "Divide", "Parts:", 2, 99, 2, 1);
        assertNotNull("btnOK is bound to its field", dialog.btnOK);
        assertEquals(ResourceHelper.getString("gui.editor.dialog.okbutton"), dialog.btnOK.getText());
        assertSame(dialog.btnOK, dialog.getRootPane().getDefaultButton());
        // Components with an id starting with $ are looked up through the dialog's SwingEngine
        // rather than through bound fields.
        assertEquals("Parts:", ((JLabel) dialog.getSwingEngine().find("$label")).getText());
        assertFalse(dialog.getSwingEngine().find("btnHELP").isVisible());
        IntegerSpinner spinner = (IntegerSpinner) dialog.getSwingEngine().find("$spinner");
        assertEquals(2, spinner.getValue());
        spinner.setValue(7);
        // doClick runs the OK action synchronously, so the asserts right after it can already see
        // the stored value and the disposed dialog.
        dialog.btnOK.doClick();
        assertTrue(dialog.wasOkPressed());
        assertEquals(7, dialog.getReturnValue());
        assertFalse(dialog.isDisplayable());
    }

    /** Job: a number typed into the spinner counts on OK, also when the click comes before the field's own commit. */
    @Test
    public void typedNumberCountsOnOk() throws Exception {
        ProgramFixture program = new ProgramFixture();
        SpinnerDialog dialog = new SpinnerDialog(program.mainFrame, "Regular polygon", "Sides:", 3, 99, 3, 1);
        IntegerSpinner spinner = (IntegerSpinner) dialog.getSwingEngine().find("$spinner");
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setText("5");
        dialog.btnOK.doClick();
        assertEquals(5, dialog.getReturnValue());
    }
}
