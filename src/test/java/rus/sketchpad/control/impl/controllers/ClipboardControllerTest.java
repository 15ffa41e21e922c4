/*
 * Checks that the "copy" command's enabled state follows the selection of whichever sheet the
 * workbook has active, across a switch to an empty new sheet and back.
 */
package rus.sketchpad.control.impl.controllers;

import static org.junit.Assert.*;

import javax.swing.SwingUtilities;

import org.junit.Test;

import org.valtenix.command.Command;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;

/** Job: copy is offered only while the sheet being shown has a selection. */
public class ClipboardControllerTest {
    @Test
    public void copyFollowsTheSelectionOfTheSheetBeingShown() throws Exception {
        ProgramFixture program = new ProgramFixture();
        // build() adds A, B, the segment and the circle to the active sheet in one transaction;
        // point A is then selected below.
        ProgramFixture.Construction c = program.build();
        Command copy = program.application.getViewManager().getCommandManager().findCommand("copy");
        // The selection change, the sheet switches and the isEnabled checks all run in one block
        // on the event thread, in this order, so each check sees the state the step before it
        // left.
        SwingUtilities.invokeAndWait(() -> {
            ISheet first = program.sheet();
            first.getSelection().add(c.a);
            assertTrue("a point is selected", copy.isEnabled());
            ISheet second = program.workbook.createSheet();
            program.workbook.addSheet(second);
            program.workbook.setActiveSheet(second);
            assertFalse("the new sheet has nothing selected", copy.isEnabled());
            program.workbook.setActiveSheet(first);
            assertTrue("back on the sheet with the selected point", copy.isEnabled());
        });
    }
}
