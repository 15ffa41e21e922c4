/*
 * Builds the polynomial coefficients dialog on the fixture's main frame and checks that its size
 * right after construction is at least its preferred size in width and in height.
 */
package rus.sketchpad.control.impl.controllers.templates;

import static org.junit.Assert.assertTrue;

import java.awt.Dimension;

import org.junit.Test;

import rus.sketchpad.global.ProgramFixture;

/** Job: the polynomial tool's coefficients dialog (PolynomCoefficientsDialog.xml) opens large enough to show its form. */
public class PolynomCoefficientsDialogTest {
    @Test
    public void dialogOpensLargeEnoughForItsForm() throws Exception {
        ProgramFixture program = new ProgramFixture();
        PolynomCoefficientsDialog dialog = new PolynomCoefficientsDialog(program.mainFrame);
        Dimension size = dialog.getSize();
        Dimension form = dialog.getPreferredSize();
        assertTrue(size + " shows " + form, size.width >= form.width && size.height >= form.height);
        dialog.dispose();
    }
}
