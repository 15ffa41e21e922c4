/*
 * Opens PropertiesEditorDialogMulti without modality on the event thread for one object and an
 * open transaction, works its buttons found by their text, presses OK through okAction and
 * commits. Clicking Visible must hide point a. OK on an untouched segment page must record nothing
 * and keep the same label object. On a frame, turning "The sheet can be scrolled" off and on again
 * must leave scrolling by arrows on. find searches the component tree depth first for a button
 * with the given text.
 */
package rus.sketchpad.gui.dialogs;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.geom.Rectangle2D;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import frame.EmptyGlue;
import frame.FrameComponent;
import frame.SketchFrameObject;
import richtext.RichText;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.view.TextMode;

/** Job: the properties dialog of an object loads its page (PointObject.xml) with the fields bound to the object. */
public class PropertiesDialogTest {
    @Test
    public void pointPageShowsAndCommitsTheBoundVisibility() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ProgramFixture.Construction c = program.build();
        // Precondition: a starts visible, so one click on the box has to hide it.
        assertEquals(Visibility.VISIBLE, c.a.getVisibility());
        SwingUtilities.invokeAndWait(() -> {
            Transaction2 tx = program.sheet().getUndoManager().beginTransaction();
            // The dialog records its edits into tx, which the test commits itself after OK.
            PropertiesEditorDialogMulti dialog = new PropertiesEditorDialogMulti(tx, program.sheet(),
                    program.application.getViewManager().getViewCanvas(), Collections.singletonList(c.a), false);
            // Without modality setVisible returns at once instead of blocking the event thread
            // inside invokeAndWait.
            dialog.setModal(false);
            dialog.setVisible(true);
            // The box is found by its displayed English text, so the lookup depends on the page's
            // strings.
            AbstractButton visible = (AbstractButton) find(dialog, "Visible");
            assertNotNull("the page's Visible box ($visibility)", visible);
            assertTrue("bound to the point's visibility", visible.isSelected());
            // The click unticks the box; the visibility change is checked only after the commit,
            // outside the event thread.
            visible.doClick();
            dialog.okAction.actionPerformed(null);
            // After OK the dialog is disposed, so it is no longer displayable.
            assertFalse(dialog.isDisplayable());
            tx.commitWithDescription("properties");
        });
        assertEquals(Visibility.HIDDEN, c.a.getVisibility());
    }

    @Test
    public void okOnAnUntouchedSegmentPageLeavesThePlainLabelAndRecordsNoChange() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ProgramFixture.Construction c = program.build();
        RichText label = c.segment.getLabel();
        // Precondition: the segment's label is in simple mode before the page is opened.
        assertEquals(TextMode.SIMPLE, label.getMode());
        SwingUtilities.invokeAndWait(() -> {
            Transaction2 tx = program.sheet().getUndoManager().beginTransaction();
            PropertiesEditorDialogMulti dialog = new PropertiesEditorDialogMulti(tx, program.sheet(),
                    program.application.getViewManager().getViewCanvas(), Collections.singletonList(c.segment), false);
            dialog.setModal(false);
            dialog.setVisible(true);
            dialog.okAction.actionPerformed(null);
            // isEmpty is checked before the commit, while tx still holds whatever OK recorded.
            assertTrue("OK on an untouched page records no change", tx.isEmpty());
            tx.commitWithDescription("properties");
        });
        // assertSame checks identity, so writing back even an equal new RichText would fail.
        assertSame("the label field (tex-field \"label\") writes nothing back", label, c.segment.getLabel());
    }

    @Test
    public void tickingScrollableOnAFramePageTurnsScrollingByArrowsBackOn() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ISheet sheet = program.sheet();
        // The frame factory is looked up by its id and cast to get at its uid counter.
        FrameComponent factory = (FrameComponent) program.globalFactory.getFactory("component-frame");
        // The frame is a 10 × 10 rectangle centred on the origin, in the root frame's space and
        // scripting context.
        SketchFrameObject frame = new SketchFrameObject(factory, factory.createNextObjectUid(sheet), "",
                new Rectangle2D.Double(-5, -5, 10, 10), sheet.getRootFrame().getSpace(), sheet.getScriptingContext(), null, null);
        frame.setGlue(new EmptyGlue());
        Transaction2 create = sheet.getUndoManager().beginTransaction();
        create.execute(new CreateObjectsAction(sheet.getRootFrame(), Collections.singletonList(frame)));
        create.commitWithDescription("frame");
        // The frame template is applied after creation; it turns on both scrolling and scrolling
        // by arrows, as the next check requires.
        program.application.getConstructionDefaults().getFrameTemplate().setup(frame);
        assertTrue(frame.isScrollable() && frame.isMayScrollByArrows());
        SwingUtilities.invokeAndWait(() -> {
            Transaction2 tx = sheet.getUndoManager().beginTransaction();
            PropertiesEditorDialogMulti dialog = new PropertiesEditorDialogMulti(tx, sheet,
                    program.application.getViewManager().getViewCanvas(), Collections.singletonList(frame), false);
            dialog.setModal(false);
            dialog.setVisible(true);
            AbstractButton scrollable = (AbstractButton) find(dialog, "The sheet can be scrolled");
            // Two clicks untick and then tick the box, so it ends where it started; the arrow
            // setting must come back on with it and not stay off.
            scrollable.doClick();
            scrollable.doClick();
            dialog.okAction.actionPerformed(null);
            tx.commitWithDescription("properties");
        });
        assertTrue(frame.isScrollable());
        assertTrue("scrolling by arrows follows the ticked box", frame.isMayScrollByArrows());
    }

    /**
     * Returns the first match in child order. A matching button is returned before it is searched
     * as a container, and null means no button anywhere under root has that text.
     */
    private static Component find(Container root, String name) {
        for (Component k : root.getComponents()) {
            if (k instanceof AbstractButton && name.equals(((AbstractButton) k).getText()))
                return k;
            if (k instanceof Container) {
                Component found = find((Container) k, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
