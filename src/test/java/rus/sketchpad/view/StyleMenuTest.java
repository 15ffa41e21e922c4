/*
 * Drives the Style menu of a fixture program through Swing clicks, first with a segment selected
 * and then with a point. For each object it checks that exactly the item matching the object's
 * current style is selected, that clicking another item restyles the object and moves the check
 * mark, and that the item held as undo restores both. The helpers find submenus by their localized
 * text, compare the check state of every item, and validate all objects between steps so each
 * change gets reported.
 */
package rus.sketchpad.view;

import static org.junit.Assert.*;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.Test;

import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.styles.CurveStyle;
import rus.sketchpad.view.styles.PointStyle;

/**
 * Job: the Style menu's line and point styles (PenStyleController, CirclePointStyleController)
 * check the style of the selected objects, restyle them when chosen, and follow undo.
 */
public class StyleMenuTest {
    @Test
    public void styleItemsShowTheSelectionsStyleAndFollowChoiceAndUndo() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ProgramFixture.Construction c = program.build();
        JMenuBar bar = program.mainFrame.getJMenuBar();
        // Index 11 is fixed by position; if the Style menu moves, the text check on the next line
        // fails first.
        JMenu style = bar.getMenu(11);
        assertEquals(ResourceHelper.getString("commands.menu-style.text"), style.getText());
        // Submenus are matched by their localized text, so the lookups follow the resource strings
        // and not the item order inside the Style menu.
        JMenu pens = menu(style, "commands.pen-styles-group.text");
        JMenu points = menu(style, "commands.point-styles-group.text");
        // Taken by position as the undo item: the first item of the second menu. Its text is never
        // checked, so the undo assertions below are what fail if it moves.
        JMenuItem undo = bar.getMenu(1).getItem(0);

        program.sheet().getSelection().replaceWith(c.segment);
        // Each change is followed by flush; an object only reports a further change after it has
        // been validated, so without it the following restyle or undo could go unseen.
        flush(program);
        // Pen item positions are assumed to follow the order of LineType.getLineTypes(); for a
        // type missing from that list, indexOf gives -1 and assertChecked then expects no item
        // selected.
        assertChecked(pens, LineType.getLineTypes().indexOf(((CurveStyle) c.segment.getStyle()).getLineType()));
        int dotted = LineType.getLineTypes().indexOf(LineType.DOTTED);
        pens.getItem(dotted).doClick();
        flush(program);
        assertEquals(LineType.DOTTED, ((CurveStyle) c.segment.getStyle()).getLineType());
        assertChecked(pens, dotted);
        undo.doClick();
        flush(program);
        // NORMAL is expected after undo, so the test relies on the fixture's segment starting with
        // the normal line type.
        assertEquals(LineType.NORMAL, ((CurveStyle) c.segment.getStyle()).getLineType());
        assertChecked(pens, LineType.getLineTypes().indexOf(LineType.NORMAL));

        program.sheet().getSelection().replaceWith(c.a);
        flush(program);
        // The starting type is read rather than fixed, and next() names the item to choose, so the
        // check works for whatever type point a starts with, as long as next() differs from it.
        PointType before = ((PointStyle) c.a.getStyle()).getPointType();
        assertChecked(points, PointType.getPointTypes().indexOf(before));
        int other = PointType.getPointTypes().indexOf(before.next());
        points.getItem(other).doClick();
        flush(program);
        assertEquals(before.next(), ((PointStyle) c.a.getStyle()).getPointType());
        assertChecked(points, other);
        undo.doClick();
        flush(program);
        assertEquals(before, ((PointStyle) c.a.getStyle()).getPointType());
        assertChecked(points, PointType.getPointTypes().indexOf(before));
    }

    private static JMenu menu(JMenu parent, String textKey) {
        String text = ResourceHelper.getString(textKey);
        for (int i = 0; i < parent.getItemCount(); i++) {
            // Only submenus count, so a plain item with the same text is passed over;
            // JMenu.getItem gives null for a separator, which fails the instanceof test.
            if (parent.getItem(i) instanceof JMenu && text.equals(parent.getItem(i).getText())) return (JMenu) parent.getItem(i);
        }
        throw new AssertionError("no submenu " + text + " in " + parent.getText());
    }

    private static void assertChecked(JMenu menu, int index) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            // Every item is compared, not only the expected one, so a second selected item also
            // fails; the message names the menu and the item index.
            assertEquals(menu.getText() + " item " + i, i == index, menu.getItem(i).isSelected());
        }
    }

    /**
     * Validates the objects as the canvas does when it paints (the frame is not shown here):
     * an object tells of a further change only once it has been validated since the last one.
     */
    private static void flush(ProgramFixture program) {
        // The cast assumes every root-frame object is an ICanvasObject; the boolean from isValid
        // is discarded because only the validation itself is wanted.
        for (Object o : program.sheet().getRootFrame().getObjects()) ((ICanvasObject) o).isValid();
    }
}
