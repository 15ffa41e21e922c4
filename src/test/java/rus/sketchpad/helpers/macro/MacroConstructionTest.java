/*
 * Builds a macro from the fixture's construction, runs it on two new points and checks that the
 * new circle and segment get fresh uids and follow their new parents. A second test gives a macro
 * the default name and description and opens EditMacroDialog on it. The dialog's tree must show
 * the library root, with the macro selected directly under it and named differently from both the
 * root and the macros menu.
 */
package rus.sketchpad.helpers.macro;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.EditMacroDialog;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;

/** Job: a macro made from a construction (as CreateMacroController does) rebuilds it on new points (as RunMacroController does). */
public class MacroConstructionTest {
    @Test
    public void macroFromAConstructionRebuildsItOnOtherPoints() throws Exception {
        ProgramFixture program = new ProgramFixture();
        // The macro library comes from the initializer as a bean; its system group is checked by
        // name before the macro is added.
        MacroLibrary library = (MacroLibrary) program.initializer.getBean("macro-library");
        assertEquals("System macros", library.getSystemGroup().getName());

        ProgramFixture.Construction c = program.build();
        // Given the whole construction, the builder must choose a and b, the points the segment
        // and circle are built from, as the arguments.
        MacroBuilder builder = new MacroBuilder(Arrays.asList(c.a, c.b, c.segment, c.circle));
        List arguments = new ArrayList();
        for (Iterator i = builder.getArgumentObjects().iterator(); i.hasNext();)
            arguments.add(i.next());
        assertEquals(Arrays.asList(c.a, c.b), arguments);
        IMacro macro = builder.build(program.globalFactory);
        library.getSystemGroup().addMacro(macro);
        assertEquals(2, macro.getArguments().length);

        ISheet sheet = program.sheet();
        // New points p at (-2,0) and q at (-2,3) stand in for a and b.
        IPointObject p = SheetObjects.createEmptyPoint(sheet);
        SheetObjects.glueToFreePosition(p, new Vector2D(-2, 0));
        IPointObject q = SheetObjects.createEmptyPoint(sheet);
        SheetObjects.glueToFreePosition(q, new Vector2D(-2, 3));
        List points = Arrays.asList(p, q);
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        // The argument points are created in the transaction before expand runs, so they already
        // belong to the sheet.
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), points));
        // The result also holds the argument points, so removeAll keeps only the new objects and
        // they are not created a second time.
        List made = macro.expand(points, program.globalFactory, program.workbook.getConstructionDefaults(),
                sheet.getScriptingContext(), sheet.getRootFrame().getSpace());
        made.removeAll(points);
        // New uids unique in the sheet, which the asserts in the loop below check against
        // getObjectByUid.
        ModelHelpers.updateUids(made, sheet);
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), made));
        tx.commit();

        ICircleObject circle = null;
        ILineObject segment = null;
        for (Iterator i = made.iterator(); i.hasNext();) {
            ICanvasObject o = (ICanvasObject) i.next();
            assertNotNull("new uid", o.getUid());
            assertSame(o, sheet.getObjectByUid(o.getUid()));
            if (o instanceof ICircleObject) circle = (ICircleObject) o;
            if (o instanceof ILineObject) segment = (ILineObject) o;
        }
        assertNotSame(c.circle, circle);
        // The circle is centred at p, and its radius is the distance from p to q: 3 - 0 = 3.
        assertEquals(new Vector2D(-2, 0), circle.getCenter());
        assertEquals(3.0, circle.getRadius(), 1e-9);
        assertEquals(points, segment.getParents());
        // Moving q by (4,0) puts it at (2,3); the distance from (-2,0) becomes sqrt(4*4 + 3*3) =
        // 5, so the radius follows q.
        q.move(new Vector2D(4, 0));
        assertEquals(5.0, circle.getRadius(), 1e-9);
    }
    @Test
    public void aNewMacroShowsUnderTheLibraryRootWithItsOwnName() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ProgramFixture.Construction c = program.build();
        IMacro macro = new MacroBuilder(Arrays.asList(c.a, c.b, c.segment)).build(program.globalFactory);
        // As CreateMacroController names a new macro and puts it in the library before its dialog.
        macro.setName(ResourceHelper.getString("macro.library.default.name"));
        macro.setDescription(ResourceHelper.getString("macro.library.default.description"));
        MacroLibrary2 library = program.workbook.getMacroLibrary();
        library.getSystemGroup().addMacro(macro);
        // Carries the tree's state out of the event-thread lambda for the asserts below.
        Object[] shown = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            try {
                EditMacroDialog dialog = new EditMacroDialog(library, macro, false);
                JTree tree = dialog.itemsTree;
                shown[0] = tree.isRootVisible();
                shown[1] = tree.getSelectionPath();
                dialog.dispose();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("the library's root folder is shown", Boolean.TRUE, shown[0]);
        TreePath path = (TreePath) shown[1];
        // A path of two nodes, root then macro, means the macro sits directly under the library's
        // root group.
        assertEquals(2, path.getPathCount());
        assertSame(macro, path.getLastPathComponent());
        MacroGroup2 root = (MacroGroup2) path.getPathComponent(0);
        assertNotEquals(root.getName(), macro.getName());
        assertNotEquals(ResourceHelper.getString("commands.menu-macros.text"), macro.getName());
        assertNotEquals(root.getDescription(), macro.getDescription());
    }
}
