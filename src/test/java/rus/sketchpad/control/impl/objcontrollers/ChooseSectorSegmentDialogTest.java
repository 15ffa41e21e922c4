package rus.sketchpad.control.impl.objcontrollers;

import static org.junit.Assert.*;

import java.util.Iterator;

import javax.swing.JButton;

import org.swixml.SwingEngine;
import org.junit.Test;

import rus.sketchpad.global.ProgramFixture;

/** Job: the form that Circle area shows for an arc is a modal choice bound to the sector and segment actions. */
public class ChooseSectorSegmentDialogTest {
    @Test
    public void formIsAModalChoiceOfSectorOrSegment() throws Exception {
        // The fixture is not kept; it is built only for the program initialization it performs
        // before the dialog is made.
        new ProgramFixture();
        ArcCircleAreaController.SimpleDialog dialog = new ArcCircleAreaController.SimpleDialog();
        SwingEngine engine = new SwingEngine(dialog);
        engine.insert("rus/sketchpad/control/impl/objcontrollers/ChooseSectorSegmentDialog.xml", dialog);
        assertTrue("the controller reads the choice when show() returns", dialog.isModal());
        // Every button bound to the segment action is clicked.
        for (Iterator i = engine.getAllComponentItertor(); i.hasNext();) {
            Object c = i.next();
            if (c instanceof JButton && ((JButton) c).getAction() == dialog.segmentAction)
                ((JButton) c).doClick();
        }
        // 2 is the value the segment choice leaves in res.
        assertEquals(2, dialog.res);
    }
}
