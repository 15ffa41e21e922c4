/*
 * Builds the fixture construction, adds a quarter-turn rotation about point a, and adds a point
 * glued as the rotation's image of b. In one transaction it creates both objects, switches the
 * image's parent at index 0 to a and then back to b, and commits. The sheet's transform dictionary
 * must then hold a T1 entry for b and none for a.
 */
package app.transform;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import app.transform3.FixedRotationGlue;
import app.transform3.TransformationComponent;
import app.undo.CreateObjectsAction;
import app.undo.ReplaceParentChange;
import app.undo.Transaction2;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.equippedCanvasObjects.EquippedObject;
import rus.sketchpad.model.impl.equippedCanvasObjects.EquippedObjectIndex;

/** Job: a rotated point whose source is replaced (the substitute tool; the square tool's second corner). */
public class TransformedObjectGlueTest {
    @Test
    public void replacedSourceLeavesNoTrackerOfTheOldSource() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ISheet sheet = program.sheet();
        ProgramFixture.Construction c = program.build();
        TransformationComponent rotation = SheetObjects.createTransformation(sheet);
        // Math.PI / 2 is a quarter turn about a.
        rotation.setGlue(new FixedRotationGlue(Math.PI / 2, c.a));
        IPointObject image = SheetObjects.createEmptyPoint(sheet);
        image.setGlue(new TransformedObjectGlue(c.b, rotation));
        // All the steps go into one transaction that is committed once, so the index is checked
        // after the whole sequence.
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), Arrays.asList(rotation, image)));
        // The source goes to a and then back to b, so a was a source for a while and must not keep
        // an entry after it is replaced.
        tx.execute(new ReplaceParentChange(image, 0, c.a));
        tx.execute(new ReplaceParentChange(image, 0, c.b));
        tx.commit();

        EquippedObjectIndex index = sheet.getTransformDictionary();
        // find returns null when no entry exists for that object and type, which is what the test
        // expects for a.
        assertNull("the old source's T1 entry is released", index.find(c.a, EquippedObject.Type.T1));
        assertNotNull(index.find(c.b, EquippedObject.Type.T1));
    }
}
