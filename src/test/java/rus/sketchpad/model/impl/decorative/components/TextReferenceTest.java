/*
 * Checks that a text referring to a distance measurement shows the measured value and follows it.
 * The distanceAndText helper builds the distance AB with the distance format and a text "d = "
 * that refers to it by uid. It adds both to the sheet in one transaction, distance first. The
 * tests read the shown reference through the text's names resolver and formatter. They check that
 * the value follows a moved point, that a longer format grows the text's box, and that removing
 * the text drops it from the measurement's dependents.
 */
package rus.sketchpad.model.impl.decorative.components;

import static org.junit.Assert.*;

import org.junit.Test;

import app.undo.CreateObjectsAction;
import app.undo.RemoveObjectsAction;
import app.undo.Transaction2;
import richtext.RichText;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.view.styles.ComponentStyle;

/** Job: a text that refers to a measurement shows the measured value and follows it, refitting its box. */
public class TextReferenceTest {
    /**
     * Set by distanceAndText and shared by each test and the shown helper.
     */
    private ISheet sheet;
    private TextObject distance, text;

    /**
     * The construction, the distance AB as the distance tool makes it, and a text "d = " with a
     * reference to it, as the text tool does.
     */
    private ProgramFixture.Construction distanceAndText() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ProgramFixture.Construction c = program.build();
        sheet = program.sheet();
        distance = SheetObjects.createExpression(sheet);
        ExpressionGlue glue = (ExpressionGlue) distance.getGlue();
        // The distance between a and b, named by their uids.
        glue.setScriptAndFormula(ScriptSource.ofExpression("dist( " + c.a.getUid() + " ; " + c.b.getUid() + " )"));
        glue.setResultFormatPattern(sheet.getWorkbook().getConstructionDefaults().getExpressionTemplate().getDistanceFormat());
        text = SheetObjects.createTextWithContent(sheet,
                RichText.fromTex("\\begin{document}d = \\ref{" + distance.getUid() + "}\\end{document}"));
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), distance));
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), text));
        tx.commit();
        return c;
    }

    @Test
    public void textShowsAndFollowsTheMeasuredValue() throws Exception {
        ProgramFixture.Construction c = distanceAndText();
        ExpressionGlue glue = (ExpressionGlue) distance.getGlue();
        // The distance from a (1, 1) to b (4, 5) is 5, shown as "5.0" by the distance format.
        assertEquals("5.0", shown(text, distance));
        c.b.move(new Vector2D(3, 0));
        // With b at (7, 5) the distance is √52 ≈ 7.21, shown to one decimal as "7.2".
        assertEquals("7.2", shown(text, distance));

        // The box height before the longer format is applied, kept for comparison.
        int height = ((ComponentStyle) text.getStyle()).getBounds().height;
        // Thirteen decimal places make the shown value long enough to wrap.
        glue.setResultFormatPattern("{0,number,0.0000000000000}");
        text.getTextRenderer(); // validates
        assertTrue("the longer value wraps and the box grows",
                ((ComponentStyle) text.getStyle()).getBounds().height > height);
    }

    @Test
    public void deletedTextLetsGoOfTheMeasurement() throws Exception {
        distanceAndText();
        text.getTextRenderer(); // validates
        // Once validated, the text is registered as a PARENT-type dependent of the measurement's
        // tracker.
        assertTrue(distance.getDependencyTracker().containsDependency(DependencyType.PARENT, text.getDependencyTracker()));

        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        // Removing the text goes through the undo manager, as a delete from the sheet would.
        tx.execute(new RemoveObjectsAction(text));
        tx.commit();
        assertFalse("the removed text is no longer a dependent of the measurement",
                distance.getDependencyTracker().containsDependency(DependencyType.PARENT, text.getDependencyTracker()));
    }

    /** The reference as the text's renderer writes it: through the text's resolver and formatter. */
    private static String shown(TextObject text, TextObject distance) {
        // Called for its effect of validating the text before the reference is resolved; its
        // return value is not used.
        text.getTextRenderer();
        return text.getNamesResolver().resolve(distance.getUid(), text.getObjectFormatter()).toPlainText();
    }
}
